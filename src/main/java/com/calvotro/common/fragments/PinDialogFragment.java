/*
 * Shows a fixed-length numeric PIN pad in a dialog that back or an outside touch won't close, and
 * reports the entry to subclasses through protected hooks. onCreateView inflates the layout and
 * builds one display cell per PIN position. onActivityCreated then looks up the error text, the
 * colors and the keypad buttons, and wires the digit and back listeners. Both listeners edit the
 * shared mCurrentValue and hand it to fillDots, which repaints the cells and calls onPinEntered
 * once the value reaches mMaxLength. onActivityCreated must run after onCreateView, since it reads
 * getView() and paints the cells built there.
 */
package com.calvotro.common.fragments;

import android.app.Dialog;
import android.app.DialogFragment;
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

@Deprecated
public abstract class PinDialogFragment extends DialogFragment {

    private static final String TAG = PinDialogFragment.class.getSimpleName();
    /**
     * Digits typed so far; the digit listener checks the length before appending, so it never
     * grows past mMaxLength.
     */
    private String mCurrentValue = "";
    /**
     * Display cells in left-to-right order, one per PIN position, rebuilt by addValueTextViews.
     */
    private List<TextView> mPinTextViewList = new ArrayList<TextView>();
    /**
     * PIN length; it sets both the number of cells built and the length at which onPinEntered
     * fires.
     */
    private int mMaxLength = 6;
    private int mGrayColor;
    private int mGreenColor;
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
     * When true, filled cells show the typed digit instead of the placeholder; onViewCreated
     * resets it to false each time the view is created.
     */
    private boolean mShowNumbers;

    /**
     * Hides the customTitle view, searching the given view, or the activity's views when v is
     * null; if no such view exists nothing happens.
     */
    protected void showDialogTitle(String title, View v) {
        TextView customTitle;

        if (v != null) {
            customTitle = (TextView) v.findViewById(R.id.customTitle);
        } else {
            customTitle = (TextView) getActivity().findViewById(R.id.customTitle);
        }
        if (customTitle != null) {
            customTitle.setVisibility(View.GONE);
        }
    }

    private OnPinEntryListener mOnPinEntryListener;
    public interface OnPinEntryListener {
         void onPinEntered(String pin);
    }

    private OnPinBackspaceListener mOnPinBackspaceListener;
    public interface OnPinBackspaceListener {
        void onPinBackspaced();
    }

    /**
     * All ten digit buttons share this listener, which appends the tapped button's label, so each
     * button's text must be its digit.
     */
    private View.OnClickListener keyboardAmountListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Taps after the PIN is full are ignored: with a 6-digit limit, a seventh tap leaves
            // "123456" unchanged.
            if (mCurrentValue.length() < mMaxLength) {
                mCurrentValue += ((TextView) v).getText().toString();
                fillDots(mCurrentValue);
            }

            evaluateBackButtonVisibility();
        }
    };

     /**
      * Removes the last digit, repaints, then notifies the backspace hook; on an empty value it
      * only refreshes the back button.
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
     * INVISIBLE keeps the back button's space in the layout while nothing is typed, so the keypad
     * doesn't shift.
     */
    private void evaluateBackButtonVisibility() {
    	if (mCurrentValue.length() > 0) {
    		backButton.setVisibility(View.VISIBLE);
    	} else {
    		backButton.setVisibility(View.INVISIBLE);
    	}
	}

	@Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Back presses and outside touches won't close this dialog.
        this.setCancelable(false);
        this.setStyle(DialogFragment.STYLE_NORMAL, R.style.DialogTheme);
    }

    @Override
    public final View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		final View v = inflater.inflate(R.layout.pin_dialog_fragment, container, false);
        v.setTag(TAG);
        addValueTextViews(v);
        // Subclass hook that runs after the cells exist; the base version turns off digit display.
        onViewCreated(v);
        return v;
    }

    public void onViewCreated(View v) {
        mShowNumbers = false;
    }


    public void setTitle(String title) {
        Dialog d = getDialog();
        if (d != null)
            d.setTitle(title);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        
        View v = getView();
        mErrorText = (TextView) v.findViewById(R.id.errorText);
        mGrayColor = getResources().getColor(R.color.lightGray2);
        mGreenColor = getResources().getColor(R.color.station_green);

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

        // Repaints all cells with the colors loaded above, because addValueTextViews ran before
        // mGrayColor and mGreenColor were read.
        fillDots("");
    }

    /**
     * Stores pin as the current value and repaints every cell: positions below the PIN length turn
     * green (showing the digit only if mShowNumbers is set), and the rest go back to the gray
     * placeholder.
     */
    private void fillDots(String pin) {
        mCurrentValue = pin;

        int pinLength;

        // Caps the painted length at the cell count so charAt and the loop stay in range.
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
                textView.setTextColor(mGreenColor);
            } else {
                textView.setText(mBullet);
                textView.setTextColor(mGrayColor);

            }
        }

        // Fires on each repaint whose length equals mMaxLength, e.g. on the sixth digit of a
        // 6-digit PIN; clearing with fillDots("") gives length 0 and does not fire it.
        if (pinLength == mMaxLength){
            onPinEntered(mCurrentValue);
        }
    }


    /**
     * Empties the container and the cell list before inflating mMaxLength new cells, so recreating
     * the view doesn't duplicate them; it also resets the typed value.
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
                tv.setTextColor(mGrayColor);
            }
            textViewContainer.addView(tv);
            mPinTextViewList.add(tv);
        }
    }

    public void clearPin() {
        fillDots("");
    }

    /**
     * Shows the error text from a string resource; mErrorText is only set once onActivityCreated
     * has run.
     */
    public void showError(int errorStringResourceId) {
        mErrorText.setVisibility(View.VISIBLE);
        mErrorText.setText(errorStringResourceId);
    }

    /**
     * Called from fillDots with the complete PIN; subclasses may override it, and the base version
     * forwards to mOnPinEntryListener when one is set.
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
