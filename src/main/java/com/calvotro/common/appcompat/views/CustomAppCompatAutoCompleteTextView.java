/*
 * Routes touches on the right compound drawable to a listener set through
 * setRightDrawableOnClickListener; the text field handles every other touch.
 */
package com.calvotro.common.appcompat.views;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.support.v7.widget.AppCompatAutoCompleteTextView;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

/**
 * Auto-complete field whose right compound drawable (such as a clear icon) can be tapped: a touch
 * released over it goes to the listener instead of the text.
 */
public class CustomAppCompatAutoCompleteTextView extends AppCompatAutoCompleteTextView {

  private View.OnClickListener rightDrawableOnClickListener;

  public CustomAppCompatAutoCompleteTextView(Context context) {
    super(context);
  }

  public CustomAppCompatAutoCompleteTextView(Context context, AttributeSet attrs) {
    super(context, attrs);
  }

  public CustomAppCompatAutoCompleteTextView(Context context, AttributeSet attrs, int defStyleAttr) {
    super(context, attrs, defStyleAttr);
  }

  public void setRightDrawableOnClickListener(View.OnClickListener listener) {
    this.rightDrawableOnClickListener = listener;
  }

  @Override
  public boolean onTouchEvent(MotionEvent event) {
    // Index 2 of getCompoundDrawables is the right drawable, in left, top, right, bottom order.
    Drawable right = getCompoundDrawables()[2];
    // The hit zone is a strip as wide as the drawable, just inside the right padding; e.g. width
    // 300, padding 10 and icon 40 give x >= 250.
    if (rightDrawableOnClickListener != null && right != null
        && event.getX() >= getWidth() - getPaddingRight() - right.getBounds().width()) {
      if (event.getAction() == MotionEvent.ACTION_UP) {
        rightDrawableOnClickListener.onClick(this);
      }
      // Every event in the zone is consumed, so down and move never reach the text and only UP
      // fires the click.
      return true;
    }
    return super.onTouchEvent(event);
  }
}
