/*
 * KeyPadView3 with fixed numpad and header layouts. It keeps an older listener type by wrapping it
 * in KeyPadViewInterface.OnValueChangeListener.
 */
package com.calvotro.common.views;

import android.content.Context;
import android.util.AttributeSet;

import com.calvotro.common.R;

public class KeyPadView2 extends KeyPadView3 {
  public KeyPadView2(Context context) {
    super(context);
  }

  public KeyPadView2(Context context, AttributeSet attrs) {
    super(context, attrs);
  }

  public KeyPadView2(Context context, AttributeSet attrs, int defStyleAttr) {
    super(context, attrs, defStyleAttr);
  }

  @Deprecated
  public interface OnValueChangeListener {
    public void onValueChange(String newAmount, long value);
  }

  @Override
  protected int getNumPadLayout() {
    return R.layout.numpad;
  }

  @Override
  protected int getHeaderLayout() {
    return R.layout.keypad_view2_header;
  }

  @Deprecated
  public void setOnValueChangeListener(final OnValueChangeListener onValueChangeListener) {
    // The adapter forwards the string and the minor-unit value unchanged to the older listener.
    setOnValueChangeListener(new KeyPadViewInterface.OnValueChangeListener() {
      @Override
      public void onValueChange(String amountStr, long amount) {
        onValueChangeListener.onValueChange(amountStr, amount);
      }
    });

  }

  public void setDeleteKeyBlack(boolean isBlack) {
    // true selects the black delete drawable and false the red one.
    setDeleteButtonBackground(isBlack ? R.drawable.keypad_selector_delete : R.drawable.keypad_selector_delete_red);
  }
}
