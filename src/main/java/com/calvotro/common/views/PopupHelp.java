/*
 * Collapsible help panel that inflates a layout with one text view, fills it from the android:text
 * attribute, and starts hidden. Each toggle call flips a shown flag and runs a 250 ms animation.
 * The animation either grows the panel from zero to its measured height, or shrinks it to zero and
 * then hides it.
 */
package com.calvotro.common.views;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.Transformation;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.calvotro.common.R;

public class PopupHelp extends FrameLayout {
    public PopupHelp(Context context) {
        super(context);
        setVisibility(GONE);
        init(context, null);
    }

    public PopupHelp(Context context, AttributeSet attrs) {
        super(context, attrs);
        setVisibility(GONE);
        init(context, attrs);
    }

    public PopupHelp(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        setVisibility(GONE);
        init(context, attrs);
    }

    private TextView textView;

    private void init(Context context, AttributeSet attrs) {
        LayoutInflater li = LayoutInflater.from(context);
        li.inflate(R.layout.popup_help, this, true);
        // Text is only looked up and applied outside the layout editor; in edit mode textView
        // stays null, and -1 marks an absent text attribute.
        TypedArray a = getContext().obtainStyledAttributes(attrs, R.styleable.PopupHelp);
        if (!isInEditMode()) {
            textView = (TextView) findViewById(R.id.help_text);
            int txtId = a.getResourceId(R.styleable.PopupHelp_android_text, -1);
            if (txtId != -1) {
                setText(context.getString(txtId));
            }
        }
        a.recycle();
    }

    public void setText(CharSequence text) {
        textView.setText(text);
    }

    public TextView getTextView() {
        return textView;
    }

    /**
     * Tracks the last requested state rather than the animation's progress, so repeated toggles
     * simply alternate.
     */
    private boolean shown = false;

    public void toggle() {
        shown = !shown;
        toggle(shown);
    }

    private void toggle(boolean show) {
        if (!show) {
            collapse();
        } else {
            expand();
        }
    }

    private void expand() {
        // Measures at the parent's exact width with unbounded height to learn the full content
        // height, so the parent must already be laid out.
        measure(View.MeasureSpec.makeMeasureSpec(((View) getParent()).getWidth(), View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
        final int targetHeight = getMeasuredHeight();

        // Height is zeroed before the view becomes visible, so it grows from nothing instead of
        // first appearing at full size.
        getLayoutParams().height = 0;
        setVisibility(View.VISIBLE);

        Animation a = new Animation() {
            @Override
            protected void applyTransformation(float interpolatedTime, Transformation t) {
                // For example, a 200 px target gives 100 px at time 0.5; the last frame switches
                // to WRAP_CONTENT so later text changes can still resize the panel.
                getLayoutParams().height = interpolatedTime == 1
                        ? FrameLayout.LayoutParams.WRAP_CONTENT
                        : (int)(targetHeight * interpolatedTime);
                requestLayout();
            }

            @Override
            public boolean willChangeBounds() {
                return true;
            }
        };
        a.setDuration(250);
        startAnimation(a);
    }

    private void collapse() {
        final int initialHeight = getMeasuredHeight();

        Animation a = new Animation() {
            @Override
            protected void applyTransformation(float interpolatedTime, Transformation t) {
                // For example, starting from 200 px, time 0.25 gives 150 px. The final frame only
                // hides the view, and the next expand resets the height.
                if (interpolatedTime == 1){
                    setVisibility(View.GONE);
                }else{
                    getLayoutParams().height = initialHeight - (int)(initialHeight * interpolatedTime);
                    requestLayout();
                }
            }

            @Override
            public boolean willChangeBounds() {
                return true;
            }
        };

        a.setDuration(250);
        startAnimation(a);
    }
}
