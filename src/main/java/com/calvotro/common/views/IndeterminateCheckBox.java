/*
 * Three-state check box drawn as an ImageView, with state 1 for checked, -1 for unchecked and 0
 * for indeterminate. Every change goes through setState, which checks the value, swaps the
 * background drawable, refreshes the drawable state and notifies the optional listener. Clicks
 * reach setState through toggle.
 */
package com.calvotro.common.views;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.Checkable;
import android.widget.ImageView;

import com.calvotro.common.R;

public class IndeterminateCheckBox extends ImageView implements Checkable {

  private static final int[] CHECKED_STATE_SET = new int[] {
      android.R.attr.state_checked
  };

  /**
   * Starts unchecked; setState accepts only -1, 0 and 1.
   */
  private int state = -1;

  public interface StateChangeListener {
    public void onStateChanged(int state);
  }

  private StateChangeListener listener;

  public IndeterminateCheckBox(Context context) {
    this(context, null);
  }

  public IndeterminateCheckBox(Context context, AttributeSet attrs) {
    this(context, attrs, 0);
  }

  public IndeterminateCheckBox(Context context, AttributeSet attrs, int defStyle) {
    super(context, attrs, defStyle);
    // Sets the unchecked background at construction, before any state change has happened.
    refreshDrawableInternal();
  }

  @Override
  public boolean performClick() {
    // The state changes before super.performClick runs, so click listeners already see the new
    // state.
    toggle();
    return super.performClick();
  }

  @Override
  public int[] onCreateDrawableState(int extraSpace) {
    // Reserves one extra slot so that mergeDrawableStates has room to add state_checked.
    final int[] drawableState = super.onCreateDrawableState(extraSpace + 1);
    if (isChecked()) {
      mergeDrawableStates(drawableState, CHECKED_STATE_SET);
    }
    return drawableState;
  }

  public void setState(int newState) {
    // Setting the current state again does nothing and does not notify the listener, even when the
    // value would otherwise be rejected.
    if (state != newState) {
      if (newState == 1 || newState == -1 || newState == 0) {
        this.state = newState;
        refreshDrawableInternal();
        if (listener != null) {
          listener.onStateChanged(state);
        }
      } else {
        throw new IllegalArgumentException("unsupported state");
      }
    }
  }
  
  private void refreshDrawableInternal() {
    // Only the indeterminate state has its own drawable; checked and unchecked share one and are
    // told apart by the state_checked flag.
    if (state == 0) {
      setBackground(getContext().getResources().getDrawable(R.drawable.btn_check_indeterminate));
    } else {
      setBackground(getContext().getResources().getDrawable(R.drawable.btn_check_holo_light));
    }
    refreshDrawableState();
  }

  public void setListener(StateChangeListener listener) {
    this.listener = listener;
  }

  @Override
  public void setChecked(boolean checked) {
    setState(checked ? 1 : -1);
  }

  @Override
  public boolean isChecked() {
    return state == 1;
  }

  @Override
  public void toggle() {
    // The cycle is indeterminate to checked, then checked and unchecked alternate, so toggle never
    // returns to indeterminate.
    if (isIndeterminate()) {
      setState(1);
    } else {
      setState(isChecked() ? -1: 1);
    }
  }

  public boolean isIndeterminate() {
    return state == 0;
  }

  public int getState() {
    return state;
  }
}
