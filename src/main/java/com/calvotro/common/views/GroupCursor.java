package com.calvotro.common.views;

import android.database.Cursor;
import android.database.CursorIndexOutOfBoundsException;
import android.database.CursorWrapper;
import android.util.SparseArray;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Similar to a {@link com.calvotro.common.views.FilteredCursor} but groups the rows based on the value of a specific
 * column. There are two types of rows: group rows and child-only rows. A group row carries the value of its group,
 * while the group value of a child-only row is null. A row whose group value is not null but whose empty-group column
 * is null forms a group without children.
 */
public class GroupCursor extends FilteredCursor {

	/**
	 * Used to denote how rows with a <code>null</code> group value are handled.
	 *
	 */
	public static enum NullHandling {
		/**
		 * each row with a <code>null</code> group value stands on its own, without a group.
		 */
		DISTINCT,
		/**
		 * rows with a <code>null</code> group value are gathered in a single group.
		 */
		NOT_DISTINCT;
	}

	private final SparseArray<FilteredCursor> mChildrenCursors;

	private final SparseArray<String> mGroupByColumnValues;

	/**
	 * filterMapping holds the raw row of each group. Both sparse arrays are keyed by filtered
	 * (group) position.
	 */
	private GroupCursor(final Cursor cursor, final int[] filterMapping, final SparseArray<String> groupByColumnValues,
			final SparseArray<FilteredCursor> childrenCursors) {
		super(cursor, filterMapping);
		this.mGroupByColumnValues = groupByColumnValues;
		this.mChildrenCursors = childrenCursors;
	}

	/**
	 * Returns null for a null cursor and throws if either column is missing. Child cursors share
	 * originalCursor. Example with DISTINCT and values A, null, A, B gives groups at raw rows 0
	 * (A, children 0 and 2), 1 (child-only) and 3 (B, child 3).
	 */
	public static GroupCursor create(final Cursor originalCursor, final String groupByColumnName,
			final NullHandling nullHandling, final String nullsAllowedIfTrueColName,
			final boolean allowEmptyGroupsToShowEmptySections) {
		GroupCursor c = null;
		if (originalCursor != null) {

			final HashMap<String, ArrayList<Integer>> groupValueToPositionListMap = new HashMap<String, ArrayList<Integer>>();
			// the remaining fields are keyed by the group position, i.e. the index within groupPositions
			final SparseArray<ArrayList<Integer>> childrenPositionLists = new SparseArray<ArrayList<Integer>>();
			final SparseArray<String> groupValues = new SparseArray<String>();
			final ArrayList<Integer> groupPositions = new ArrayList<Integer>();
			final int groupByColumnIndex = originalCursor.getColumnIndexOrThrow(groupByColumnName);
			final int allowNullIfTrueIndex = originalCursor.getColumnIndexOrThrow(nullsAllowedIfTrueColName);

			if (originalCursor.moveToFirst()) {
				do {
					final String groupByColumnValue = originalCursor.getString(groupByColumnIndex);
					boolean zeroChildrenGroup = false;
					if (groupByColumnValue != null) {
						// A row forms an empty group only when its group value is set and the flag
						// column is null.
						zeroChildrenGroup = originalCursor.isNull(allowNullIfTrueIndex);
					}
					final int rawPosition = originalCursor.getPosition();
					final int groupPosition = groupPositions.size();
					if (zeroChildrenGroup) {
						// Kept empty groups get a group value but no children cursor, so
						// getChildrenCount returns 0. Otherwise the row is dropped.
						if (allowEmptyGroupsToShowEmptySections) {
							groupPositions.add(rawPosition);
							groupValues.put(groupPosition, groupByColumnValue);
						}
						continue;
					}
					// Under NOT_DISTINCT, null values share one HashMap entry keyed by null,
					// forming one group whose value is null. isChildOnlyPosition therefore reports
					// it as child-only.
					if (nullHandling == NullHandling.NOT_DISTINCT || groupByColumnValue != null) {
						ArrayList<Integer> childrenPositions = groupValueToPositionListMap.get(groupByColumnValue);
						// The first row of each value becomes the group row, and every row,
						// including the first, is added as a child.
						if (childrenPositions == null) {
							childrenPositions = new ArrayList<Integer>();
							groupValueToPositionListMap.put(groupByColumnValue, childrenPositions);
							// all these corresponds to the number of distinct groups, which is consistently incremented
							// with groupPositions.size() above
							childrenPositionLists.put(groupPosition, childrenPositions);
							groupValues.put(groupPosition, groupByColumnValue);
							groupPositions.add(rawPosition);
						}
						childrenPositions.add(rawPosition);
					}
					else {
						// Under DISTINCT, each null-valued row is its own entry, with no group
						// value and no children.
						groupPositions.add(rawPosition);
					}

				} while (originalCursor.moveToNext());
			}

			final SparseArray<FilteredCursor> childrenCursors = new SparseArray<FilteredCursor>();
			final int numChild = childrenPositionLists.size();
			for (int i = 0; i < numChild; i++) {
				final int position = childrenPositionLists.keyAt(i);
				final ArrayList<Integer> childrenPositionList = childrenPositionLists.get(position);
				final FilteredCursor childrenCursor = new FilteredCursor(originalCursor,
						FilteredCursorFactory.toIntArray(childrenPositionList));
				childrenCursors.put(position, childrenCursor);
			}

			c = new GroupCursor(originalCursor, FilteredCursorFactory.toIntArray(groupPositions),
					groupValues, childrenCursors);
		}
		return c;
	}

	/**
	 * Reads the group at the current position, so move the cursor first.
	 */
	public int getChildrenCount() {
		final Cursor childrenCursor = getChildrenCursor();
		return childrenCursor == null ? 0 : childrenCursor.getCount();
	}

	public String getChildrenGroupValue() {
		return mGroupByColumnValues.get(getPosition());
	}

	public Cursor getChildrenCursor() {
		return mChildrenCursors.get(getPosition());
	}

	/**
	 * Moves this cursor to the given position as a side effect. Throws when the position is out of
	 * range.
	 */
	public boolean isChildOnlyPosition(final int unfiltredPosition) {
		if (moveToPosition(unfiltredPosition)) {
			return getChildrenGroupValue() == null;
		}
		throw new CursorIndexOutOfBoundsException(unfiltredPosition, getCount());
	}

	public static GroupCursor unwrapGroupCursor(Cursor cursor) {
		// Follows CursorWrapper layers. Returns null when none of them is a GroupCursor.
		while (!(cursor instanceof GroupCursor)) {
			if (cursor instanceof CursorWrapper) {
				cursor = ((CursorWrapper) cursor).getWrappedCursor();
			}
			else {
				return null;
			}
		}
		return (GroupCursor) cursor;
	}

	@Override
	public void close() {
		// Closes every children cursor before this cursor.
		final int len = mChildrenCursors.size();
		for (int i = 0; i < len; i++) {
			final FilteredCursor value = mChildrenCursors.valueAt(i);
			value.close();
		}
		super.close();
	}
}
