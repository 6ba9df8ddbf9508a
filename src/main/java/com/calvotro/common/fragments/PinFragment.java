/*
 * Embeds a fixed-length numeric PIN pad as a regular fragment and reports the entry through
 * protected hooks. onCreateView inflates the PIN layout and builds one display cell per position.
 * onActivityCreated then reads the error view and two gray shades, and wires the ten digit buttons
 * and the back button. Digit and back taps edit the shared mCurrentValue and pass it to fillDots,
 * which repaints every cell and calls onPinEntered when the value reaches mMaxLength.
 * onActivityCreated depends on the view that onCreateView built.
 */
package com.calvotro.common.fragments;

import android.app.Fragment;
import android.os.Bundle;
import android.text.Html;
import android.text.Spanned;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.calvotro.common.R;

import java.util.ArrayList;
import java.util.List;

public abstract class PinFragment extends Fragment {

    private static final String TAG = PinFragment.class.getSimpleName();
    /**
     * Digits entered so far, shared by both keypad listeners and by fillDots.
     */
    private String mCurrentValue = "";
    private List<TextView> mPinTextViewList = new ArrayList<TextView>();
    /**
     * Number of cells built, and the length that triggers onPinEntered.
     */
    private int mMaxLength = 6;
    /**
     * Color of empty cells, while mEnabledColor marks filled ones; both stay 0 until
     * onActivityCreated loads them.
     */
    private int mDisabledColor;
    private int mEnabledColor;
    private TextView mErrorText;
    private Button digitButton1;
    private Button digitButton2;
    private Button digitButton3;
    private Button digitButton4;
    private Button digitButton5;
    private Button digitButton6;
    private Button digitButton7;
    private Button digitButton8;
    private Button digitButton9;
    private Button digitButton0;
    private View backButton;
    private static final Spanned mBullet = Html.fromHtml("&#9679;");
    /**
     * Chooses between showing each typed digit in filled cells and keeping the placeholder there;
     * onViewCreated resets it to false.
     */
    private boolean mShowNumbers;

    private OnPinEntryListener mOnPinEntryListener;
    public interface OnPinEntryListener {
         void onPinEntered(String pin);
    }

    private OnPinBackspaceListener mOnPinBackspaceListener;
    public interface OnPinBackspaceListener {
        void onPinBackspaced();
    }

    /**
     * Each digit button appends its own label text; once the value holds mMaxLength digits,
     * further taps do nothing.
     */
    private View.OnClickListener keyboardAmountListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (mCurrentValue.length() < mMaxLength) {
                mCurrentValue += ((TextView) v).getText().toString();
                fillDots(mCurrentValue);
            }

            evaluateBackButtonVisibility();
        }
    };

     /**
      * Drops one digit, e.g. "1234" becomes "123", then repaints and calls onPinBackspaced; an
      * empty value is left alone.
      */
     private View.OnClickListener keyboardDeleteListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (!mCurrentValue.equals("")) {
                mCurrentValue = mCurrentValue.substring(0, mCurrentValue.length() - 1);
                fillDots(mCurrentValue);
                onPinBackspaced();
            }
            
            evaluateBackButtonVisibility();
        }
    };

    /**
     * INVISIBLE rather than GONE keeps the back button's space reserved while no digits are
     * entered.
     */
    private void evaluateBackButtonVisibility() {
    	if (mCurrentValue.length() > 0) {
    		backButton.setVisibility(View.VISIBLE);
    	} else {
    		backButton.setVisibility(View.INVISIBLE);
    	}
	}

    @Override
    public final View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		final View v = inflater.inflate(R.layout.pin_dialog_fragment, container, false);
        v.setTag(TAG);
        addValueTextViews(v);
        onViewCreated(v);
        return v;
    }

    public void onViewCreated(View v) {
        mShowNumbers = false;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        
        View v = getView();
        mErrorText = (TextView) v.findViewById(R.id.errorText);
        mDisabledColor = getResources().getColor(R.color.gray_30);
        mEnabledColor = getResources().getColor(R.color.gray_70);

        digitButton1 = (Button) v.findViewById(R.id.button1);
        digitButton2 = (Button) v.findViewById(R.id.button2);
        digitButton3 = (Button) v.findViewById(R.id.button3);
        digitButton4 = (Button) v.findViewById(R.id.button4);
        digitButton5 = (Button) v.findViewById(R.id.button5);
        digitButton6 = (Button) v.findViewById(R.id.button6);
        digitButton7 = (Button) v.findViewById(R.id.button7);
        digitButton8 = (Button) v.findViewById(R.id.button8);
        digitButton9 = (Button) v.findViewById(R.id.button9);
        digitButton0 = (Button) v.findViewById(R.id.button0);
        backButton = (View) v.findViewById(R.id.buttonBack);
        
        Button[] buttons = new Button[]{digitButton1, digitButton2, digitButton3, digitButton4, digitButton5, digitButton6, digitButton7, digitButton8, digitButton9, digitButton0};
        
        for (Button b: buttons) {
        	b.setOnClickListener(keyboardAmountListener);
        }
        backButton.setOnClickListener(keyboardDeleteListener);
    	evaluateBackButtonVisibility();

        // Starts from an empty PIN and repaints the cells with the colors just loaded.
        fillDots("");
    }

    /**
     * Stores pin as the current value and repaints: for "12" with six cells, cells 0 and 1 take
     * mEnabledColor, and cells 2 to 5 show the placeholder in mDisabledColor.
     */
    private void fillDots(String pin) {
        mCurrentValue = pin;

        int pinLength;

        // Limits painting to the existing cells so an overlong value can't index past the list.
        if (pin.length() > mPinTextViewList.size()) {
            pinLength = mPinTextViewList.size();
        } else {
            pinLength = pin.length();
        }

        for (int i = 0; i < mPinTextViewList.size(); i++) {
            TextView textView = mPinTextViewList.get(i);
            if (i < pinLength) {
                if (mShowNumbers) {
                    textView.setText(""+pin.charAt(i));
                }
                textView.setTextColor(mEnabledColor);
            } else {
                textView.setText(mBullet);
                textView.setTextColor(mDisabledColor);

            }
        }

        // Notifies only when the painted length equals mMaxLength, so backspacing below it or
        // clearing does not notify.
        if (pinLength == mMaxLength){
            onPinEntered(mCurrentValue);
        }
    }


    /**
     * Rebuilds the cells from scratch and empties the typed value, so afterwards the list and the
     * container hold exactly mMaxLength cells.
     */
    private void addValueTextViews(View v) {
        LinearLayout textViewContainer = (LinearLayout) v.findViewById(R.id.textViewContainer);
        textViewContainer.removeAllViews();
        mPinTextViewList.clear();

        mCurrentValue = "";

        LayoutInflater layoutInflater = LayoutInflater.from(getActivity());
        for (int i = 0; i < mMaxLength; i++) {
            TextView tv = (TextView) layoutInflater.inflate(R.layout.pin_dialog_text_view, textViewContainer, false);
            if (!mShowNumbers) {
                tv.setText(mBullet);
                tv.setTextColor(mDisabledColor);
            }
            textViewContainer.addView(tv);
            mPinTextViewList.add(tv);
        }
    }

    /**
     * Forwards the completed PIN to mOnPinEntryListener if one is set; subclasses can override
     * this to handle the PIN directly.
     */
    protected void onPinEntered(String pin) {
        if (mOnPinEntryListener != null) {
            mOnPinEntryListener.onPinEntered(pin);
        }
    }

    protected void onPinBackspaced() {
        if (mOnPinBackspaceListener != null) {
            mOnPinBackspaceListener.onPinBackspaced();
        }
    }
}
