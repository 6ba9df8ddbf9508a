package com.calvotro.common.views;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ViewFlipper;

/**
 * ViewFlipper that shows a spinner, content or blank child.  Assumes the
 * child views are arranged in this order and will not be changed.
 */
public class SpinFlipper extends ViewFlipper {

    public SpinFlipper(Context context) {
        super(context);
    }

    public SpinFlipper(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void showSpinner() {
        setDisplayedChild(0);
    }

    public void showContent() {
        setDisplayedChild(1);
    }

    public void showBlank() {
        setDisplayedChild(2);
    }

    @Override
    public void setDisplayedChild(int whichChild) {
        // Selecting the child already shown neither restarts the flip nor notifies the listener.
        if (getDisplayedChild() != whichChild) {
            super.setDisplayedChild(whichChild);
            if (mOnFlipped != null) {
                // Reports the index, where 0 is spinner, 1 is content and 2 is blank.
                mOnFlipped.onFlipped(whichChild);
            }
        }
    }

    public void setOnFlipped(OnFlipped onFlipped) {
        mOnFlipped = onFlipped;
    }

    private OnFlipped mOnFlipped;

    public interface OnFlipped {
        void onFlipped(int whichChild);
    }
}
