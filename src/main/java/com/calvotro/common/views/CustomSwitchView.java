/*
 * Builds an on/off switch from two buttons inside this LinearLayout: an off button followed by an
 * on button, each setting the checked state when clicked. The state lives in a single field.
 * setChecked restyles both buttons and notifies the listener only when the state actually changes.
 * Measuring gives both buttons the same width.
 */
package com.calvotro.common.views;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;
import android.widget.Button;
import android.widget.Checkable;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.calvotro.common.R;

public class CustomSwitchView extends LinearLayout implements Checkable {

	private TextView btnOn, btnOff;
	/**
	 * Starts unchecked, so at first the off button shows the primary background.
	 */
	private boolean isChecked = false;
	private CompoundButton.OnCheckedChangeListener onCheckedChangeListener;

	public CustomSwitchView(Context context) {
		super(context);
		init(context);
	}

	public CustomSwitchView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}

	public CustomSwitchView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init(context);
	}

	private void init(Context context) {

		btnOn = new Button(context);
		btnOff = new Button(context);
		addView(btnOff);
		LayoutParams params = new LayoutParams(LayoutParams.WRAP_CONTENT,
				LayoutParams.WRAP_CONTENT);
		// Converts 10 dp to pixels for this display. A negative left margin of that size makes the
		// on button overlap the off button by 10 dp.
		int px = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
				10, context.getResources().getDisplayMetrics());
		params.setMargins(-px, 0, 0, 0);
		addView(btnOn, params);

		btnOff.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				setChecked(false);
			}
		});

		btnOn.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				setChecked(true);
			}
		});

		// Applies the unchecked styling before any click happens.
		updateDrawablesInternal();

	}

	public void setTextOn(String textOn) {
		btnOn.setText(textOn);
		// Clearing the minimum width lets onMeasure recompute the shared width from the new text.
		btnOn.setMinWidth(0);
	}

	public void setTextOff(String textOff) {
		btnOff.setText(textOff);
		btnOff.setMinWidth(0);
	}

	@Override
	public void setChecked(boolean checked) {
		// Repeated sets with the same value are skipped, so the listener hears only real changes.
		if (isChecked() != checked) {
			isChecked = checked;
			updateDrawablesInternal();
			if (onCheckedChangeListener != null) {
				// The listener receives null as its button argument, since this view has no
				// CompoundButton to pass.
				onCheckedChangeListener.onCheckedChanged(null, isChecked);
			}
		}
	}

	private void updateDrawablesInternal() {
		Drawable backgroundTrue = getContext().getResources().getDrawable(R.drawable.btn_primary_holo_light);
		Drawable backgroundFalse = getContext().getResources().getDrawable(R.drawable.btn_default_holo_light);
		// The selected side gets the primary background with white text, and the other side gets
		// the default background with black text.
		btnOn.setBackground(isChecked ? backgroundTrue : backgroundFalse);
		btnOff.setBackground(isChecked ? backgroundFalse : backgroundTrue);
		btnOn.setTextColor(isChecked ? Color.WHITE : Color.BLACK);
		btnOff.setTextColor(!isChecked ? Color.WHITE : Color.BLACK);
		// Requests layout so onMeasure can equalize the widths again after the style change.
		requestLayout();
	}

	@Override
	public boolean isChecked() {
		return isChecked;
	}

	@Override
	public void toggle() {
		setChecked(!isChecked());
	}

	public void setOnCheckedChangeListener(CompoundButton.OnCheckedChangeListener listener) {
		onCheckedChangeListener = listener;
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		if (btnOn != null && btnOff != null) {
			if (btnOn.getMeasuredWidth() != btnOff.getMeasuredWidth()
					|| btnOn.getWidth() != btnOff.getWidth()) {
				// Both buttons get the larger measured width as their minimum; for example, 80 and
				// 120 px give both 120. The layout is then measured again so the new minimums take
				// effect.
				int newWidth = Math.max(btnOn.getMeasuredWidth(),
						btnOff.getMeasuredWidth());
				btnOn.setMinWidth(newWidth);
				btnOff.setMinWidth(newWidth);
				super.onMeasure(widthMeasureSpec, heightMeasureSpec);
			}
		}

	}
}
