/*
 * Declares the contract for a keypad view that holds an amount as a long. Callers can set its
 * currency, title, colors, zero and negative modes and enabled state, attach text views, and
 * receive each value change through a single listener.
 */
package com.calvotro.common.views;

import android.widget.TextView;

import java.util.Currency;

public interface KeyPadViewInterface {

  public long getAmount();

  public void setAmount(long amount);

  public void setCurrency(Currency currency);

  public void setTitle(String title);

  public void setAmountTextColor(int color);

  public void setDeleteButtonBackground(int resId);

  public void setAllowZeroValue(boolean allowZeroValue);

  public void setNegativeMode(boolean negativeMode);

  public void registerTextView(TextView view);

  public void setOnValueChangeListener(OnValueChangeListener onValueChangeListener);

  public void setEnabled(boolean enabled);

  public interface OnValueChangeListener
  {
    public void onValueChange(String val, long amount);
  }

}
