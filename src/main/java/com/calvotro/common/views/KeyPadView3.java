/*
 * Keypad with three modes that keeps its value in a long. CURRENCY holds minor units formatted
 * through CurrencyUtils, QUANTITY holds a whole count capped by a maximum, and TEXT holds a digit
 * string in a StringBuilder. The constructor reads optional header and numpad layouts and colours
 * from XML attributes. initView then inflates a template, fills its two ViewStubs and wires every
 * digit key to one shared click listener and the back key to the delete listener. Each key press
 * dispatches on keypadMode to a perform method. That method computes the new value and passes it
 * to setNewAmount, or edits the builder in text mode. setNewAmount refreshes the amount view and
 * notifies the value listener. setShowCurrency, setShowQuantity and setTextMode switch between
 * modes.
 */
package com.calvotro.common.views;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Typeface;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewStub;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.calvotro.common.R;
import com.calvotro.common.util.CurrencyUtils;

import java.util.Currency;

public class KeyPadView3 extends LinearLayout implements KeyPadViewInterface {

  public interface QuantityListener {
    public void onMaxQuantityExceeded(long input, long max);
  }

  public enum KeypadMode {
    CURRENCY,
    QUANTITY,
    TEXT,
  }

  private TextView mAmountTextView;
  private int mTextColorAmountNormal;
  private int mTextColorAmountZero;
  private Currency mCurrency;
  /**
   * Holds minor units in currency mode and the count in quantity mode. Text mode keeps its input
   * in strAmountBuilder instead.
   */
  private long mAmount = 0;
  private boolean mNegativeMode;
  private View.OnClickListener keyboardDeleteListener;
  private OnValueChangeListener mOnValueChangeListener;
  private View[] mEntryButtons;
  private ImageButton bBack;
  private StringBuilder strAmountBuilder;
  /**
   * In text mode, digits stop being appended once the builder reaches this length.
   */
  private int maxTextLength = Integer.MAX_VALUE;
  /**
   * Starts in CURRENCY mode but with no currency, so setNewAmount falls to its last branch and
   * hides the amount until a currency is set.
   */
  private KeypadMode keypadMode = KeypadMode.CURRENCY;
  private int mMaxQuantity;
  private QuantityListener mQuantityListener;
  private int numpadLayoutId;
  /**
   * 0 selects the default header. A negative value means no header is inflated and the count is
   * hidden in quantity mode.
   */
  private int headerLayoutId;

  private KeyPadView3.KeyPadViewClickListener keyboardAmountListener = new KeyPadViewClickListener();
  private View b00;

  public KeyPadView3(Context context) {
    this(context, null);
  }

  public KeyPadView3(Context context, AttributeSet attrs) {
    this(context, attrs, 0);
  }

  public KeyPadView3(Context context, AttributeSet attrs, int defStyle) {
    super(context, attrs, defStyle);
    init(attrs);
  }

  protected void init(AttributeSet attrs) {
    if (attrs != null) {
      TypedArray typedArray = getContext().getTheme().obtainStyledAttributes(attrs, R.styleable.KeyPadView, 0, 0);

      try {
        headerLayoutId = typedArray.getResourceId(R.styleable.KeyPadView_keypad_view_header, 0);

        // To handle a case where a constant was supplied instead of a resource Id
        if (headerLayoutId == 0) {
          // getInteger returns 0 on fail (the provided defVal)
          headerLayoutId = typedArray.getInteger(R.styleable.KeyPadView_keypad_view_header, 0);
        }

        // A value of 0 here falls back to the default numpad in getNumPadLayout.
        numpadLayoutId = typedArray.getResourceId(R.styleable.KeyPadView_keypad_view_numpad, 0);
        // The attributes hold colour resource ids and are resolved to colours here; gray_70 and
        // gray_30 are the defaults.
        mTextColorAmountNormal = getResources().getColor(typedArray.getResourceId(R.styleable.KeyPadView_keypad_view_header_text_color, R.color.gray_70));
        mTextColorAmountZero = getResources().getColor(typedArray.getResourceId(R.styleable.KeyPadView_keypad_view_header_text_color_zero, R.color.gray_30));
      } finally {
        typedArray.recycle();
      }
    } else {
      mTextColorAmountNormal = getResources().getColor(R.color.gray_70);
      mTextColorAmountZero = getResources().getColor(R.color.gray_30);
    }

    mNegativeMode = false;

    initView();
  }

  protected void initView() {
    setOrientation(VERTICAL);
    // Views are looked up only after both stubs are inflated, so the keys and the amount view can
    // come from either the header or the numpad layout.
    View v = LayoutInflater.from(getContext()).inflate(getLayout(), this, true);
    ViewStub viewStubHeader = (ViewStub) findViewById(R.id.header_viewstub);
    int headerLayout = getHeaderLayout();
    // A negative header layout skips the header stub. No amount view exists then unless
    // registerTextView supplies one.
    if (headerLayout >= 0) {
      viewStubHeader.setLayoutResource(headerLayout);
      viewStubHeader.inflate();
    }
    ViewStub viewStubNumpad = (ViewStub) findViewById(R.id.numpad_viewstub);
    viewStubNumpad.setLayoutResource(getNumPadLayout());
    viewStubNumpad.inflate();
    // The amount view is optional; every later use checks it for null.
    if (v.findViewById(R.id.amount) != null) {
      mAmountTextView = (TextView) v.findViewById(R.id.amount);
    }
    View b1 = v.findViewById(R.id.button1);
    View b2 = v.findViewById(R.id.button2);
    View b3 = v.findViewById(R.id.button3);
    View b4 = v.findViewById(R.id.button4);
    View b5 = v.findViewById(R.id.button5);
    View b6 = v.findViewById(R.id.button6);
    View b7 = v.findViewById(R.id.button7);
    View b8 = v.findViewById(R.id.button8);
    View b9 = v.findViewById(R.id.button9);
    View b0 = v.findViewById(R.id.button0);
    b00 = v.findViewById(R.id.button00);
    if (keypadMode == KeypadMode.TEXT) {
      b00.setVisibility(View.GONE);
    }
    bBack = (ImageButton) v.findViewById(R.id.buttonBack);
    mEntryButtons = new View[]{b1, b2, b3, b4, b5, b6, b7, b8, b9, b00, b0};
    for (View b : mEntryButtons) {
      b.setOnClickListener(keyboardAmountListener);
    }
    bBack.setOnClickListener(keyboardDeleteListener);
    // No currency is set yet, so this only hides the amount view and leaves mAmount at 0.
    setNewAmount(0);
  }

  protected int getLayout() {
    return R.layout.keypad_view3_template;
  }

  protected int getNumPadLayout() {
    // Zero or a negative id falls back to the default numpad.
    return numpadLayoutId <= 0 ? R.layout.keypad_view3_numpad : numpadLayoutId;
  }

  protected int getHeaderLayout() {
    // Only 0 selects the default header. A negative id is passed through, and initView treats it
    // as "no header".
    return headerLayoutId == 0 ? R.layout.keypad_view3_header : headerLayoutId;
  }

  private void performDelete(long inputAmount) {
    // Backspace drops the last digit by integer division, for example 1234 becomes 123 (12.34
    // becomes 1.23 in a two-decimal currency).
    long amt = inputAmount / 10;
    setNewAmount(amt);
  }

  private void performDeleteString() {
    // An empty builder, or one never created, is left alone and no listener is notified.
    if (strAmountBuilder != null && strAmountBuilder.length() > 0) {
      strAmountBuilder.deleteCharAt(strAmountBuilder.length() - 1);

      if (mOnValueChangeListener != null) {
        // Text mode always reports 0 as the numeric value.
        mOnValueChangeListener.onValueChange(strAmountBuilder.toString(), 0);
      }
    }
  }

  private void performAddString(String toAdd) {
    if (strAmountBuilder == null) {
      strAmountBuilder = new StringBuilder();
    }

    // A maxLength of 0 or below blocks all input, but the listener below still fires with the
    // unchanged text.
    if (maxTextLength > 0 && strAmountBuilder.length() < maxTextLength) {
      strAmountBuilder.append(toAdd);
    }

    if (mOnValueChangeListener != null) {
      mOnValueChangeListener.onValueChange(strAmountBuilder.toString(), 0);
    }
  }

  private void performAddQuantity(long inputAmount, long toAdd) {
    // For example, 12 followed by 5 gives 125. Above the maximum, the QuantityListener is told and
    // the value stays as it was. mMaxQuantity is 0 until setShowQuantity sets it.
    long amount = inputAmount * 10 + toAdd;
    if (amount > mMaxQuantity) {
      if (mQuantityListener != null) {
        mQuantityListener.onMaxQuantityExceeded(amount, mMaxQuantity);
      }
    } else {
      setNewAmount(amount);
    }
  }

  private void performAdd(long inputAmount, long toAdd) {
    long amount = inputAmount * 10 + toAdd;
    // The cap is 9,999,999 minor units, which is 99,999.99 in a two-decimal currency. Presses that
    // would exceed it are ignored without notice.
    if (amount <= 9999999L) {
      setNewAmount(amount);
    }
  }

  private void perform100(long inputAmount) {
    // The 00 key multiplies by 100, for example 12 becomes 1200. Quantity mode checks this against
    // the maximum; otherwise the currency cap applies.
    long amount = inputAmount * 100;
    if (keypadMode == KeypadMode.QUANTITY) {
      if (amount > mMaxQuantity) {
        if (mQuantityListener != null) {
          mQuantityListener.onMaxQuantityExceeded(amount, mMaxQuantity);
        }
        return;
      } else {
        setNewAmount(amount);
        return;
      }
    }
    if (amount <= 9999999L) {
      setNewAmount(amount);
    }
  }


  protected void setNewAmount(long amount) {
    // The branch depends on whether a currency is set, not on keypadMode.
    if (mCurrency != null) { // Currency Mode
      mAmount = amount;
      long amountToFormat = amount;
      String currencySymbol = mCurrency.getSymbol();
      if (mNegativeMode) {
        // Negative mode changes only the displayed sign; mAmount stays non-negative.
        amountToFormat = -1 * amount;
      }
      String amountStr = CurrencyUtils.longToAmountString(mCurrency, amountToFormat);
      if (mAmountTextView != null) {
        mAmountTextView.setVisibility(VISIBLE);
        int currencyStart = amountStr.indexOf(currencySymbol);
        // Plain text is used when the symbol is absent or nothing follows it.
        if (currencyStart < 0 || currencySymbol.length() + currencyStart >= amountStr.length()) {
          mAmountTextView.setText(amountStr);
        } else {
          SpannableString spannableString = new SpannableString(amountStr);
          String numStr = amountStr.replaceAll("[^0-9.,]+", "");
          int amountLength = numStr.trim().length();
          int start = currencyStart + currencySymbol.length();
          // The span covers as many characters as the string has digits, dots and commas, starting
          // right after the symbol. For "$12.34" the symbol is at 0, so the span runs from 1 to 6.
          int end = start + amountLength;
          spannableString.setSpan(new CustomTypefaceSpan("sans-serif-light", Typeface.DEFAULT_BOLD), start, end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
          mAmountTextView.setText(spannableString);
        }
        // Zero is judged on mAmount, so a negative-mode zero still uses the zero colour.
        if (mAmount == 0) {
          mAmountTextView.setTextColor(mTextColorAmountZero);
        } else {
          mAmountTextView.setTextColor(mTextColorAmountNormal);
        }
      }
      if (mOnValueChangeListener != null) {
        // The listener gets the unsigned string from getAmountString, not the negated text on
        // screen.
        mOnValueChangeListener.onValueChange(getAmountString(), mAmount);
      }

    } else if (keypadMode == KeypadMode.QUANTITY) { // Quantity Mode
      if (mAmountTextView != null) {
        if (headerLayoutId >= 0) {
          mAmountTextView.setVisibility(VISIBLE);
          mAmountTextView.setText(String.valueOf(amount));
        } else {
          mAmountTextView.setVisibility(GONE);
        }
      }
      if (mOnValueChangeListener != null) {
        // mAmount is assigned only after this call, so getAmountString still returns the previous
        // count. Going from 12 to 125 passes "12" and 125.
        mOnValueChangeListener.onValueChange(getAmountString(), amount);
      }
      mAmount = amount;
    } else {
      // Text mode, or currency mode before any currency is set, hides the amount view without
      // changing mAmount.
      if (mAmountTextView != null) {
        mAmountTextView.setVisibility(INVISIBLE);
      }
    }
  }

  @Override
  public void setOnValueChangeListener(OnValueChangeListener onValueChangeListener) {
    mOnValueChangeListener = onValueChangeListener;
  }

  @Override
  public long getAmount() {
    return mAmount;
  }

  public String getAmountString() {
    // Quantity and text modes return mAmount as plain decimal digits.
    return mCurrency != null ? CurrencyUtils.longToAmountString(mCurrency, mAmount) : String.valueOf(mAmount);
  }

  /**
   * Sets current value, which must not be negative.
   *
   * @param amount
   */
  @Override
  public void setAmount(long amount) {
    // Only negative mode displays a sign; stored amounts are never negative.
    if (amount < 0) {
      throw new IllegalStateException("programmer error, must enter an amount >= 0");
    }
    setNewAmount(amount);
  }

  @Override
  public void setCurrency(Currency currency) {
    // Keeps the current listener and sets no initial amount.
    setShowCurrency(null, currency, null);
  }

  /**
   * Shows a single currency. Maintains the amount if already entered.
   */
  public void setShowCurrency(String initialAmount, Currency currency, OnValueChangeListener valueChangeListener) {
    // The mode switch, the 00 key and the cleared QuantityListener take effect even when the
    // currency does not change.
    keypadMode = KeypadMode.CURRENCY;
    if (b00 != null) {
      b00.setVisibility(View.VISIBLE);
    }
    mQuantityListener = null;
    // When the currency is unchanged, valueChangeListener and initialAmount are ignored and
    // nothing is redrawn.
    if (mCurrency != currency) {
      long amount = 0;
      // Coming from another currency, the minor units are kept as they are. Coming from quantity
      // or text mode (no currency), the amount starts at 0.
      if (mCurrency != null) {
        amount = getAmount();
      }

      if (currency != null) {
        mCurrency = currency;
      }
      if (valueChangeListener != null) {
        mOnValueChangeListener = valueChangeListener;
      }
      // initialAmount replaces the kept amount and is parsed in the new currency after the symbol
      // and grouping are removed.
      if (initialAmount != null) {
        String strippedAmount = CurrencyUtils.stripCurrencyAndGrouping(mCurrency, initialAmount);
        amount = CurrencyUtils.amountStringToLong(strippedAmount, mCurrency);
      }
      setNewAmount(amount);
    }
  }

  public void setShowQuantity(int initialQuantity, int maxQuantity, QuantityListener quantityListener) {
    if (b00 != null) {
      b00.setVisibility(View.VISIBLE);
    }
    keypadMode = KeypadMode.QUANTITY;
    // With no currency, setNewAmount takes the quantity branch.
    mCurrency = null;
    mMaxQuantity = maxQuantity;
    mQuantityListener = quantityListener;
    // The count is stored without redrawing. The value listener is cleared, so one must be set
    // after this call to receive changes.
    mAmount = initialQuantity;

    mOnValueChangeListener = null;
  }

  public void setTextMode(String initialText, int maxLength, OnValueChangeListener valueChangeListener) {
    keypadMode = KeypadMode.TEXT;
    if (b00 != null) {
      // INVISIBLE keeps the key's space in the layout, unlike the GONE used in initView.
      b00.setVisibility(View.INVISIBLE);
    }
    mCurrency = null;
    maxTextLength = maxLength;
    if (initialText != null) {
      // A null initialText keeps whatever the builder already held.
      strAmountBuilder = new StringBuilder(initialText);
    }
    // Nothing is redrawn or reported until the next key press.
    mOnValueChangeListener = valueChangeListener;
  }

  @Override
  public void setTitle(String titleStr) {
    TextView title = (TextView) findViewById(R.id.title);
    if (title != null) {
      if (TextUtils.isEmpty(titleStr)) {
        title.setVisibility(GONE);
      } else {
        title.setVisibility(View.VISIBLE);
        title.setText(titleStr);
      }
    }
  }

  @Override
  public void setEnabled(boolean enabled) {
    super.setEnabled(enabled);
    for (View b : mEntryButtons)
      b.setEnabled(enabled);
    bBack.setEnabled(enabled);
  }

  @Override
  public void setAllowZeroValue(boolean allowZeroValue) {

  }

  @Override
  public void setNegativeMode(boolean negativeMode) {
    this.mNegativeMode = negativeMode;
  }

  @Override
  public void setAmountTextColor(int color) {
    // Used from the next setNewAmount onward.
    mTextColorAmountNormal = color;
  }

  @Override
  public void setDeleteButtonBackground(int drawableResId) {
    bBack.setImageResource(drawableResId);
  }

  private class KeyPadViewClickListener implements OnClickListener {

    @Override
    public void onClick(View v) {
      // The 00 key is recognised by identity. Every other key's label is parsed as a number, and
      // Long.valueOf throws if a label is not numeric.
      if (v == b00) {
        perform100(mAmount);
      } else {
        String toAdd = ((TextView) v).getText().toString();
        long amountToAdd = Long.valueOf(toAdd);
        if (keypadMode == KeypadMode.QUANTITY) {
          performAddQuantity(mAmount, amountToAdd);
        } else if (keypadMode == KeypadMode.CURRENCY) {
          performAdd(mAmount, amountToAdd);
        } else if (keypadMode == KeypadMode.TEXT) {
          // Text mode appends the label string, even though it was parsed as a number above.
          performAddString(toAdd);
        }
      }
    }
  }

  ;

  { // Instance initializer.
    keyboardDeleteListener = new OnClickListener() {
      @Override
      public void onClick(View v) {
        // Both numeric modes delete by integer division; text mode removes the last character.
        if (keypadMode == KeypadMode.QUANTITY || keypadMode == KeypadMode.CURRENCY) {
          performDelete(mAmount);
        } else if (keypadMode == KeypadMode.TEXT) {
          performDeleteString();
        }


      }
    };
  }

  @Override
  public void registerTextView(TextView containerTextView) {
    // Replaces the amount view. Its current text is left as it is until the next setNewAmount
    // writes to it.
    mAmountTextView = containerTextView;
  }
}
