package com.calvotro.common.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.SoundEffectConstants;
import android.view.View;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;

/**
 * Alternate to ExpandableListView which ignores the fact that one item in a group has no children. In that case, the
 * tap implies the choice of the single child, no need to echo it.
 */
public class ExpandableGroupListView extends ExpandableListView {

	// because the setOnGroupClickListener hooks into the underlying ExpandableListView's OnGroupClickListener
	// we replace the user's listener with our own listener to intercept it. This is used so we can
	// tell if it's a regular child or an 'empty group'
	private OnChildClickListener mOnChildClickListener;

	public ExpandableGroupListView(Context context) {
		super(context);
	}

	public ExpandableGroupListView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public ExpandableGroupListView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	@Override
	public void setOnGroupClickListener(final OnGroupClickListener onGroupClickListener) {
		// intercept the regular listener and check if there are any child views
		if (onGroupClickListener != null) {
			final OnGroupClickListener newListener = new OnGroupClickListener() {
				@Override
				public boolean onGroupClick(final ExpandableListView parent, final View v, final int groupPosition, final long id) {
					// A child-only group row (type 0) acts as its own single child. The click is
					// sent to the child listener as child 0 with a click sound, so no expansion
					// happens.
					final ExpandableListAdapter listAdapter = parent.getExpandableListAdapter();
					if (listAdapter instanceof GroupCursorTreeAdapter) {
						final GroupCursorTreeAdapter adapter = (GroupCursorTreeAdapter) listAdapter;
						final int groupType = adapter.getGroupType(groupPosition);
						if (groupType == 0) {
							if (mOnChildClickListener != null) {
								playSoundEffect(SoundEffectConstants.CLICK);
								return mOnChildClickListener.onChildClick(parent, v, groupPosition, 0, id);
							}
							else {
								// Returning false lets the list apply its default group handling.
								return false;
							}
						}
					}
					// Adapters other than GroupCursorTreeAdapter, and real groups, reach the
					// caller's listener unchanged.
					return onGroupClickListener.onGroupClick(parent, v, groupPosition, id);
				}
			};
			super.setOnGroupClickListener(newListener);
		}
		else {
			// Passing null clears the listener without wrapping.
			super.setOnGroupClickListener(onGroupClickListener);
		}
	}

	@Override
	public void setOnChildClickListener(final OnChildClickListener onChildClickListener) {
		super.setOnChildClickListener(onChildClickListener);
		// The wrapper reads this field at click time, so the two listeners can be set in either
		// order.
		mOnChildClickListener = onChildClickListener;
	}
}
