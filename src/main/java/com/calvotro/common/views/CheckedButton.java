/*
 * Makes a compound button that only goes from unchecked to checked, so in a radio-style group a
 * click on the checked item leaves it checked. It can also shrink its font to fit its width.
 * Measure, text change and width change each trigger a refit through FontFitTextView.refitText.
 * Each refit is passed a copy of the text paint and the text size captured at construction.
 */
package com.calvotro.common.views;

import android.content.Context;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;
import android.view.accessibility.AccessibilityEvent;
import android.view.accessibility.AccessibilityNodeInfo;
import android.widget.CompoundButton;

import com.calvotro.common.R;

/**
 * Button for use in radio button groups where only one item can be checked at a time. Clicking it when it is checked
 * does nothing.
 */
public class CheckedButton extends CompoundButton {
	/**
	 * Scratch paint copied from the view's own paint and passed to refitText, so the view's paint
	 * is not handed over directly.
	 */
	private Paint mTestPaint;
	/**
	 * Text size captured at construction and passed to every refit as the starting size.
	 */
	private float mInitialTextSize;
	private boolean mIsResizeFontToFit;

	public CheckedButton(final Context context) {
		this(context, null);
		initialize();
	}

	public CheckedButton(final Context context, final AttributeSet attrs) {
		this(context, attrs, R.attr.checkedButtonStyle);
		initialize();
	}

	public CheckedButton(final Context context, final AttributeSet attrs, final int defStyle) {
		super(context, attrs, defStyle);
		initialize();
	}

	private void initialize() {
		mTestPaint = new Paint();
		mTestPaint.set(this.getPaint());
		mInitialTextSize = getTextSize();
	}

	@Override
	public void toggle() {
		if (!isChecked()) {
			super.toggle();
		}
	}

	@Override
	public void onInitializeAccessibilityEvent(final AccessibilityEvent event) {
		super.onInitializeAccessibilityEvent(event);
		// Reports this class name to accessibility services in place of the superclass name.
		event.setClassName(CheckedButton.class.getName());
	}

	@Override
	public void onInitializeAccessibilityNodeInfo(final AccessibilityNodeInfo info) {
		super.onInitializeAccessibilityNodeInfo(info);
		info.setClassName(CheckedButton.class.getName());
	}

	/**
	 * Off by default. Once it is on, the next measure, text change or width change refits the
	 * font.
	 */
	public void setResizeFontToFit(boolean isResizeFontToFit) {
		mIsResizeFontToFit = isResizeFontToFit;
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);

		if (mIsResizeFontToFit) {
			// Uses the width the parent offers in the measure spec, not the width already
			// measured.
			int parentWidth = View.MeasureSpec.getSize(widthMeasureSpec);
			FontFitTextView.refitText(this, mTestPaint, getText().toString(), mInitialTextSize, parentWidth);
		}
	}

	@Override
	protected void onTextChanged(CharSequence text, int start, int before, int after) {
		if (mIsResizeFontToFit) {
			FontFitTextView.refitText(this, mTestPaint, getText().toString(), mInitialTextSize, getWidth());
		}
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		// Refits only when the width changed, so a change in height alone leaves the font as it
		// is.
		if (w != oldw && mIsResizeFontToFit) {
			FontFitTextView.refitText(this, mTestPaint, getText().toString(), mInitialTextSize, w);
		}
	}
}
