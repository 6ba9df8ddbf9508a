/*
 * List variant that reuses its existing row views as convert views when rebuilding. Old children
 * are hidden, then taken from the front for each new row, while new rows and fresh dividers are
 * appended at the end. Old rows that are never reused stay at the front, hidden.
 */
package com.calvotro.common.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ListAdapter;

import com.calvotro.common.R;

public class RecyclableLinearListView extends LinearListView {
  public RecyclableLinearListView(Context context, AttributeSet attrs) {
    super(context, attrs);
  }

  public RecyclableLinearListView(Context context, AttributeSet attrs, int defStyle) {
    super(context, attrs, defStyle);
  }

  public RecyclableLinearListView(Context context) {
    super(context);
  }

  @Override
  protected void build() {
    // With no rows every child is dropped, so the next non-empty build has no views to reuse.
    if (adapter == null || adapter.getCount() == 0) {
      removeAllViews();
      if (emptyView != null) {
        addView(emptyView);
      }
    } else {
      int childCount = getChildCount();
      for (int i = 0; i < childCount; i++) {
        getChildAt(i).setVisibility(GONE);
      }

      int l = adapter.getCount();
      for (int i = 0; i < l; i++) {
        final int position = i;

        // reuse the next existing non-divider child as the convert view, dropping old dividers
        View convertView = null;
        // childCount counts only old children still at the front, so rows appended in this pass
        // are never reused; old dividers and the empty view are removed rather than reused.
        while (childCount > 0 && convertView == null) {
          if ("divider".equals(getChildAt(0).getTag()) || getChildAt(0) == emptyView) {
            removeViewAt(0);
          } else {
            convertView = getChildAt(0);
            convertView.setVisibility(VISIBLE);
            removeViewAt(0);
          }
          childCount--;
        }

        final View v = adapter.getView(i, convertView, null);
        v.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        // Unlike LinearListView, every row gets a listener, and enablement is checked only at
        // click time.
        v.setOnClickListener(new OnClickListener() {
          @Override
          public void onClick(View view) {
            if (adapter.isEnabled(position)) {
              if (null != onItemClickListener) {
                onItemClickListener.onItemClick(null, v, position, v.getId());
              }
            }
          }
        });
        addView(v);
        if (showDividers && i < l - 1) {
          View dividerView = new View(getContext());
          dividerView.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, 1));
          dividerView.setBackgroundColor(getResources().getColor(R.color.gray));
          // The tag lets the next build tell dividers apart from rows.
          dividerView.setTag("divider");
          addView(dividerView);
        }
      }
    }
    requestLayout();
  }

  public ListAdapter getAdapter() {
    return adapter;
  }
}
