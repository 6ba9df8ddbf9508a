package com.calvotro.common.views;

import android.widget.BaseExpandableListAdapter;

/**
 * Class with functionality to work with the custom GroupCursor implementation.
 * @see {@link com.calvotro.common.views.GroupCursor}.
 */
public abstract class GroupCursorTreeAdapter extends BaseExpandableListAdapter {
	private GroupCursor mCursor;

	public GroupCursor getCursor() {
		return mCursor;
	}

	public void changeCursor(final GroupCursor cursor) {
		mCursor = cursor;
		notifyDataSetChanged();
	}

	public int getGroupType(final int groupPosition) {
		// 0 marks a child-only group row, which ExpandableGroupListView treats as a direct child
		// click. This call moves the cursor.
		return GroupCursor.unwrapGroupCursor(getCursor()).isChildOnlyPosition(groupPosition) ? 0 : 1;
	}
}
