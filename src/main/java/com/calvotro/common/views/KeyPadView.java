/*
 * Currency keypad that keeps the amount as a formatted string shown in a TextView. Each digit key,
 * the 00 key and the back key pass the currently shown text to
 * CurrencyUtils.formatAmountForEditText. setNewAmount then stores and displays the result and
 * picks its colour. After that, the listener gets the new string together with the value that
 * getAmount parses back into minor units. The currency starts as USD, and setCurrency re-displays
 * the current minor-unit value in another currency.
 */
package com.calvotro.common.views;

import android.content.Context;
import android.graphics.Color;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.calvotro.common.R;
import com.calvotro.common.util.CurrencyUtils;

import java.util.Currency;

/**
 * Binding of Keypad with TextView to enter a currency amount.
 */
public class KeyPadView extends LinearLayout {

  private static final String TAG = KeyPadView.class.getSimpleName();
  /**
   * The currency used until setCurrency replaces it; initView formats the starting zero with it.
   */
  private Currency mCurrency = Currency.getInstance("USD");
  private Button b1;
  private Button b2;
  private Button b3;
  private Button b4;
  private Button b5;
  private Button b6;
  private Button b7;
  private Button b8;
  private Button b9;
  private Button b0;
  private Button b00;
  private Button bBack;
  /**
   * Assigned only outside edit mode; setEnabled iterates over it.
   */
  private Button[] mEntryButtons;
  private TextView mAmountTextView;
  private String mAmount;
  private boolean mAllowZeroValue;
  private OnValueChangeListener mOnValueChangeListener;

  public interface OnValueChangeListener {
    public void onValueChange(String newAmount, long value);
  }

  private View.OnClickListener keyboardAmountListener = new View.OnClickListener() {
    @Override
    public void onClick(View v) {
      // The key's own label, such as "7" or "00", is the text that gets appended.
      String toAdd = ((TextView) v).getText().toString();
      // The new string is built from the text already on screen, not from mAmount, so anything
      // else that sets the TextView's text becomes the base for the next key.
      String newAmt = CurrencyUtils.formatAmountForEditText(mCurrency, mAmountTextView.getText().toString(), b00, false, toAdd, false);
      setNewAmount(newAmt);

      if (mOnValueChangeListener != null)
        mOnValueChangeListener.onValueChange(newAmt, getAmount());
    }
  };

  private View.OnClickListener keyboardDeleteListener = new View.OnClickListener() {
    @Override
    public void onClick(View v) {
      // Same call as the digit path, but with the fourth argument true and nothing to add.
      String newAmt = CurrencyUtils.formatAmountForEditText(mCurrency, mAmountTextView.getText().toString(), b00, true, null, false);
      setNewAmount(newAmt);

      if (mOnValueChangeListener != null)
        mOnValueChangeListener.onValueChange(newAmt, getAmount());
    }
  };

  public KeyPadView(Context context) {
    super(context);
    initView();
  }

  public KeyPadView(Context context, AttributeSet attrs) {
    super(context, attrs);
    initView();
  }

  public KeyPadView(Context context, AttributeSet attrs, int defStyle) {
    super(context, attrs, defStyle);
    initView();
  }

  public void initView() {
    setOrientation(LinearLayout.VERTICAL);
    View v = LayoutInflater.from(getContext()).inflate(R.layout.keypad, this, true);
    mAmountTextView = (TextView) v.findViewById(R.id.amount);
    b1 = (Button) v.findViewById(R.id.button1);
    b2 = (Button) v.findViewById(R.id.button2);
    b3 = (Button) v.findViewById(R.id.button3);
    b4 = (Button) v.findViewById(R.id.button4);
    b5 = (Button) v.findViewById(R.id.button5);
    b6 = (Button) v.findViewById(R.id.button6);
    b7 = (Button) v.findViewById(R.id.button7);
    b8 = (Button) v.findViewById(R.id.button8);
    b9 = (Button) v.findViewById(R.id.button9);
    b00 = (Button) v.findViewById(R.id.button00);
    b0 = (Button) v.findViewById(R.id.button0);
    bBack = (Button) v.findViewById(R.id.buttonBack);
    // In a layout preview no listeners are attached and no amount is set, so mEntryButtons and
    // mAmount stay null.
    if (!isInEditMode()) {
      mEntryButtons = new Button[] { b1, b2, b3, b4, b5, b6, b7, b8, b9, b00, b0 };
      for (Button b : mEntryButtons) {
        b.setOnClickListener(keyboardAmountListener);
      }
      bBack.setOnClickListener(keyboardDeleteListener);

      // The keypad starts with zero formatted in the default currency.
      String zeroStr = CurrencyUtils.longToAmountString(mCurrency, 0L);
      setNewAmount(zeroStr);
    }
  }

  private void setNewAmount(String amountStr) {
    // An empty result keeps the previous amount and text, but the colour is still re-evaluated
    // below.
    if (!TextUtils.isEmpty(amountStr)) {
      mAmount = amountStr;
      mAmountTextView.setText(amountStr);
    }

    // The text is grey only when it exactly equals the currency symbol followed by "0.00" and zero
    // is not allowed; any other formatting of zero is drawn black.
    if (mAmountTextView.getText().toString().equals(CurrencyUtils.currencySymbol(mCurrency) + "0.00") && !mAllowZeroValue) {
      mAmountTextView.setTextColor(getResources().getColor(R.color.gray));
    } else {
      mAmountTextView.setTextColor(Color.BLACK);
    }
  }

  public long getAmount() {
    Long value = 0L;
    try {
      // Removes the symbol and commas, then parses the string into minor units. Any exception,
      // whatever its cause, makes the method return 0.
      value = CurrencyUtils.amountStringToLong(CurrencyUtils.stripDollarAndComma(mCurrency, mAmount), mCurrency);
    } catch (Exception ex) {
    }
    return value;
  }

  public String getAmountString() {
    return mAmount;
  }

  /**
   * Sets current value, in the currency's minor units.
   *
   * @param amount
   */
  public void setAmount(long amount) {
    String amountStr = CurrencyUtils.longToAmountString(mCurrency, amount);
    setNewAmount(amountStr);

    // The 00 key stays enabled only below 100 minor units: an amount of 99 enables it and 100
    // disables it.
    b00.setEnabled(amount < 100.0);
  }

  /**
   * Sets the currency to show. The current amount in minor units is kept and re-displayed in the new currency.
   *
   * @param currency
   */
  public void setCurrency(Currency currency) {
    // Passing the current currency again changes nothing.
    if (mCurrency != currency) {
      long amount = 0;
      if (mCurrency != null) {
        // The old currency's minor units are reused as they are, so 150 (1.50 USD) becomes 150
        // minor units of the new currency.
        amount = getAmount();
      }

      // A null currency leaves the currency and the displayed text unchanged.
      if (currency != null) {
        mCurrency = currency;

        setNewAmount(CurrencyUtils.longToAmountString(mCurrency, amount));
      }
    }
  }

  public void setTitle(String titleStr) {
    TextView title = (TextView) findViewById(R.id.title);
    if (TextUtils.isEmpty(titleStr)) {
      title.setVisibility(View.GONE);
    } else {
      title.setText(titleStr);
      title.setVisibility(View.VISIBLE);
    }
  }

  public void setOnValueChangeListener(OnValueChangeListener onValueChangeListener) {
    mOnValueChangeListener = onValueChangeListener;
  }

  @Override
  public void setEnabled(boolean enabled) {
    super.setEnabled(enabled);
    for (Button b : mEntryButtons)
      b.setEnabled(enabled);
    bBack.setEnabled(enabled);
  }

  public void setAllowZeroValue(boolean allowZeroValue) {
    // Takes effect at the next setNewAmount; the current text colour is not updated here.
    mAllowZeroValue = allowZeroValue;
  }
}
