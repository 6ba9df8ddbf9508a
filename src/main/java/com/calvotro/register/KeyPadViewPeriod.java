/*
 * A keypad view for decimal amounts that keeps the typed text in a StringBuilder and relabels the
 * double-zero key as a decimal point. After each accepted key or delete, it reports the whole text
 * to the listener, with 0 as the second argument. The builder stays null until setAmount or the
 * first accepted key creates it. setMaxDecimal changes the cap on digits after the point.
 */
package com.calvotro.register;

import android.content.Context;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.calvotro.common.views.KeyPadView3;
import com.calvotro.common.views.KeyPadViewInterface;

public class KeyPadViewPeriod extends KeyPadView3  {
  private KeyPadViewInterface.OnValueChangeListener mOnValueChangeListener;
  private StringBuilder strAmountBuilder;
    private View[] mEntryButtons;
    private View   bBack;
    /**
     * The maximum number of digits after the point. The check counts the point itself: with a
     * value of 2, "1.12" has the tail ".12" of length 3, so further digits are refused. A value of
     * zero disables the point key.
     */
    private int maxDecimal = 10;
    /**
     * With no point typed, digits are accepted only while the length is below this value. At 6
     * digits only "." is still accepted.
     */
    private int maxDigits = 6;


  public KeyPadViewPeriod(Context context) {
        super(context);
  }

  public KeyPadViewPeriod(Context context, AttributeSet attrs) {
        super(context, attrs);
  }

  public KeyPadViewPeriod(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
  }


  @Override
  protected void initView() {
    // The parent inflates the keypad and keeps its buttons for setEnabled; the listeners below
    // replace its own.
    super.initView();
    // findViewById on this view searches the inflated keypad's children.
    View v = this;

    final View b1 = v.findViewById(R.id.button1);
    final View b2 = v.findViewById(R.id.button2);
    final View b3 = v.findViewById(R.id.button3);
    final View b4 = v.findViewById(R.id.button4);
    final View b5 = v.findViewById(R.id.button5);
    final View b6 = v.findViewById(R.id.button6);
    final View b7 = v.findViewById(R.id.button7);
    final View b8 = v.findViewById(R.id.button8);
    final View b9 = v.findViewById(R.id.button9);
    final View b0 = v.findViewById(R.id.button0);
    final Button b00 = (Button) v.findViewById(R.id.button00);
    b00.setText(".");
    b00.setTypeface(Typeface.DEFAULT_BOLD);
    bBack = v.findViewById(R.id.buttonBack);

    // b00 shares the amount listener, which tells it apart by identity and appends "." for it.
    mEntryButtons = new View[] { b1, b2, b3, b4, b5, b6, b7, b8, b9, b00, b0 };

    View.OnClickListener keyboardAmountListener = new OnClickListener() {
      @Override
      public void onClick(View v) {
        String currentAmount = "";
        if(strAmountBuilder != null)  {
          currentAmount = strAmountBuilder.toString();
        }
        // This check runs before the key is known. Once the decimal cap is reached, every entry
        // key is ignored, the point included, and only delete can shorten the text.
        if(currentAmount.contains(".")) {
          String endStr = currentAmount.substring(currentAmount.indexOf("."));
          if (endStr.length() > maxDecimal){
            return; //There are already the applicable number of digits after the decimal
          }
        }
        String toAdd;
        if(v == b00) {

          toAdd = ".";
          if (currentAmount.contains(".") || maxDecimal == 0) return; //There is already a decimal, or decimals are not allowed
        } else {
          TextView b = (TextView) v;
          toAdd = b.getText().toString();
        }
        // With a point present there is no overall length cap. "123456" refuses "7" but accepts
        // ".", and digits can then follow up to maxDecimal.
        if (currentAmount.contains(".") || currentAmount.length() < maxDigits || toAdd.equals(".")) {
          if (strAmountBuilder == null) {
            strAmountBuilder = new StringBuilder();
          }
          // A lone "0" is replaced, not extended. "0" then "5" gives "5", and "0" then "0" stays
          // "0", while "." after "0" gives "0.".
          if(strAmountBuilder.length() == 1 && strAmountBuilder.toString().startsWith("0") && !".".equals(toAdd)) {
            // If a new digit is entered to replace the initial 0, strip the 0 from the string builder
            strAmountBuilder = new StringBuilder(toAdd);
          } else {
            strAmountBuilder.append(toAdd);
          }
          if (mOnValueChangeListener != null) {
            mOnValueChangeListener.onValueChange(strAmountBuilder.toString(), 0);
          }

        }
      }
    };
      for (View b : mEntryButtons) {
            b.setOnClickListener(keyboardAmountListener);
        }

    View.OnClickListener keyboardDeleteListener = new OnClickListener(){
      @Override
      public void onClick(View v) {
        if(strAmountBuilder != null && strAmountBuilder.length() > 0) {
          // Deleting the last character leaves "0" rather than an empty string, so this listener
          // never reports empty text.
          strAmountBuilder.deleteCharAt(strAmountBuilder.length() - 1);
          if(strAmountBuilder.length() == 0) {
            strAmountBuilder.append("0");
          }
          if (mOnValueChangeListener != null) {
            mOnValueChangeListener.onValueChange(strAmountBuilder.toString(), 0);
          }

        }
      }
    };
    bBack.setOnClickListener(keyboardDeleteListener);
  }

  @Override
  public String getAmountString() {
    // Throws NullPointerException if called before setAmount or any accepted key, because the
    // builder starts as null.
    return strAmountBuilder.toString();
  }

  @Override
  public void setOnValueChangeListener(KeyPadViewInterface.OnValueChangeListener onValueChangeListener) {
      mOnValueChangeListener = onValueChangeListener;
  }

    /**
     * Replaces the text without calling the listener. Later keys append to it, and a value of "0"
     * is replaced by the next digit.
     */
    public void setAmount(String amount) {
      strAmountBuilder = new StringBuilder(amount);

    }
  public void setMaxDecimal(int decimal) {
        maxDecimal = decimal;
  }

}
