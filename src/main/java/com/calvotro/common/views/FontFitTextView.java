package com.calvotro.common.views;

import android.graphics.Paint;
import android.util.TypedValue;
import android.widget.TextView;

/**
 * Shrinks a text view's font so its text fits on one line in a given width.
 */
public class FontFitTextView {
	/** Smallest size, in px, the text is ever shrunk to. */
	private static final float MIN_TEXT_SIZE = 2f;
	/** The search stops once the bounds are this close, in px. */
	private static final float THRESHOLD = 0.5f;

	/**
	 * Sets on view the largest text size, up to maxTextSize (px), at which text measured with
	 * testPaint fits in textWidth less the view's left and right padding. A width of 0 or less
	 * (not laid out yet) changes nothing. testPaint's text size is changed while measuring.
	 */
	public static void refitText(TextView view, Paint testPaint, String text, float maxTextSize, int textWidth) {
		if (textWidth <= 0 || text == null) {
			return;
		}
		int targetWidth = textWidth - view.getPaddingLeft() - view.getPaddingRight();
		float size = maxTextSize;
		testPaint.setTextSize(maxTextSize);
		if (testPaint.measureText(text) > targetWidth) {
			float lo = MIN_TEXT_SIZE;
			float hi = maxTextSize;
			while (hi - lo > THRESHOLD) {
				float mid = (hi + lo) / 2;
				testPaint.setTextSize(mid);
				if (testPaint.measureText(text) > targetWidth) {
					hi = mid;
				} else {
					lo = mid;
				}
			}
			size = lo;
		}
		// Setting the same size again would request another layout for nothing.
		if (view.getTextSize() != size) {
			view.setTextSize(TypedValue.COMPLEX_UNIT_PX, size);
		}
	}
}
