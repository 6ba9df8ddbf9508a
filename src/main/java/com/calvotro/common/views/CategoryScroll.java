/*
 * Reports horizontal scroll position to a registered PositionListener so a host can show, hide and
 * enable arrows on either side of the scrolled content. Each scroll change fires all three arrow
 * callbacks and measures the content view that the listener supplies.
 */
package com.calvotro.common.views;

import android.content.Context;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.View;
import android.widget.HorizontalScrollView;

public class CategoryScroll extends HorizontalScrollView {
	public interface PositionListener {
		void onArrowsRequired(boolean req);

		void onLeftArrowEnabled(boolean enabled);

		void onRightArrowEnabled(boolean enabled);

		View implementScrolledView();
	}

	/**
	 * Must be set before the first scroll change, because onScrollChanged calls it without a null
	 * check.
	 */
	private PositionListener listener;

	public void setPositionListener(PositionListener listener) {
		this.listener = listener;
	}

	public CategoryScroll(Context context) {
		super(context);
	}

	public CategoryScroll(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	public CategoryScroll(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	protected void onScrollChanged(int l, int t, int oldl, int oldt) {
		super.onScrollChanged(l, t, oldl, oldt);

		// The left arrow is disabled only at offset 0.
		if (l == 0) {
			listener.onLeftArrowEnabled(false);
		}
		else {
			listener.onLeftArrowEnabled(true);
		}

		final View v = listener.implementScrolledView();
		if (v == null) {
			return;
		}
		final Rect r = new Rect();
		v.getDrawingRect(r);

		if (r.width() == getWidth()) {
			listener.onArrowsRequired(false);
		}
		else {
			listener.onArrowsRequired(true);
		}

		// The right edge is reached when the content width minus the offset equals the viewport
		// width. For example, 1000 - 600 == 400 for a 400 px wide scroller.
		if (r.width() - l == getWidth()) {
			listener.onRightArrowEnabled(false);
		}
		else {
			listener.onRightArrowEnabled(true);
		}
	}
}
