/*
 * Formats a card number as it is typed. After each edit the digits are regrouped with spaces
 * according to the card type. Once the digit count reaches that type's length, the text is cut to
 * the formatted length and a length filter blocks further input. The text watcher drives
 * editCardNumber, which uses formatCC for grouping and hasReachedCardNumberEnd, ccLength and
 * ccLengthWithSpaces for the per-type limits.
 */
package com.calvotro.common.views;

import android.content.Context;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.widget.EditText;

import com.calvotro.core.CardType;
import com.calvotro.core.api.payments.PaymentCardHelper;

public class EnterCreditCardView extends EditText {
	/**
	 * Formatted lengths by type: AMEX has 15 digits plus 2 spaces, giving 17. DINERS_CLUB and JCB
	 * get no spaces, so they equal their digit counts. Other types have 16 digits plus 3 spaces,
	 * giving 19.
	 */
	private int ccLengthWithSpaces(final String ccNumber) {
		final CardType type = PaymentCardHelper.getCardType(ccNumber);
		if (type == CardType.AMEX) {
			return 17;
		}
		else if (type == CardType.DINERS_CLUB) {
			return 14;
		}
		else if (type == CardType.JCB) {
			return 15;
		}
		return 19;
	}

	private int ccLength(final String ccNumber) {
		final CardType type = PaymentCardHelper.getCardType(ccNumber);
		if (type == CardType.AMEX) {
			return 15;
		}
		else if (type == CardType.DINERS_CLUB) {
			return 14;
		}
		else if (type == CardType.JCB) {
			return 15;
		}
		return 16;
	}

	public EnterCreditCardView(final Context context, final AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	private void init() {
		this.addTextChangedListener(textWatcher);
	}

	private TextWatcher textWatcher = new TextWatcher() {
		public void afterTextChanged(final Editable s) {
			// The watcher is detached while editCardNumber calls setText, so that change does not
			// re-enter afterTextChanged.
			EnterCreditCardView.this.removeTextChangedListener(textWatcher);
			editCardNumber();
			EnterCreditCardView.this.addTextChangedListener(textWatcher);
		}

		public void beforeTextChanged(final CharSequence s, final int start, final int count, final int after) {
		}

		public void onTextChanged(final CharSequence s, final int start, final int before, final int count) {
		}
	};

	private void editCardNumber() {
		String creditCardNumber = this.getText().toString();
		if (creditCardNumber != null) {
			creditCardNumber = formatCC(creditCardNumber);
			final boolean isEnded = hasReachedCardNumberEnd();
			final InputFilter[] FilterArray = new InputFilter[1];
			final InputFilter[] SecurityFilterArray = new InputFilter[1];
			if (!isEnded) {
				this.setText(creditCardNumber);
				// Until the end is reached, a 19-character cap fits the default 4-4-4-4 layout.
				FilterArray[0] = new InputFilter.LengthFilter(19);
				SecurityFilterArray[0] = new InputFilter.LengthFilter(4);
			}
			else {
				this.setText(creditCardNumber.substring(0, ccLengthWithSpaces(this.getText().toString())));
				FilterArray[0] = new InputFilter.LengthFilter(ccLengthWithSpaces(this.getText().toString()));
			}
			this.setFilters(FilterArray);
			// setText resets the cursor, so it is moved back to the end of the text.
			this.setSelection(this.getText().toString().length());
		}
	}

	private String formatCC(final String cc) {
		String ccWithNoSpace = cc.replace(" ", "");

		String newCC = "";
		final CardType type = PaymentCardHelper.getCardType(ccWithNoSpace);
		// For AMEX, spaces go before indexes 4 and 10 (a 4-6-5 layout); for other types outside
		// the two unspaced ones, before 4, 8 and 12. For example, 1234567890123456 becomes 1234
		// 5678 9012 3456.
		for (int i = 0; i < ccWithNoSpace.length(); i++) {
			if (type == CardType.AMEX) {
				if (i == 4 || i == 10) {
					newCC += " ";
				}
			}
			else if (type == CardType.DINERS_CLUB) {
				// dont add anything
			}
			else if (type == CardType.JCB) {
				// dont add anything
			}
			else {
				if (i == 4 || i == 8 || i == 12) {
					newCC += " ";
				}
			}
			newCC += ccWithNoSpace.charAt(i);
		}
		return newCC;
	}

	private boolean hasReachedCardNumberEnd() {
		final String ccNumber = this.getText().toString().replace(" ", "");
		// Spaces are stripped so that only digits count toward the type's length.
		return ccNumber.length() == ccLength(ccNumber);
	}
}
