/*
 * Lays out every row of a ListAdapter as a direct child of a LinearLayout, with no scrolling and
 * no view recycling. setAdapter moves the data-set observer to the new adapter and calls build.
 * build clears all children, then recreates the rows with one-pixel gray dividers between them, or
 * adds the empty view when there are no rows. Row clicks are forwarded to an
 * AdapterView.OnItemClickListener with a null parent.
 */
package com.calvotro.common.views;

import android.content.Context;
import android.database.DataSetObserver;
import android.util.AttributeSet;
import android.view.View;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListAdapter;

import com.calvotro.common.R;

public class LinearListView extends LinearLayout {

  public LinearListView(Context context) {
    super(context);
  }
  public LinearListView(Context context, AttributeSet attrs) {
    super(context, attrs);
  }
  public LinearListView(Context context, AttributeSet attrs, int defStyle) {
    super(context, attrs, defStyle);
  }

  protected ListAdapter adapter = null;
  protected View emptyView = null;
  public void setOnItemClickListener(AdapterView.OnItemClickListener onItemClickListener) {
    this.onItemClickListener = onItemClickListener;
  }
  protected AdapterView.OnItemClickListener onItemClickListener = null;

  protected boolean showDividers = true;

  /**
   * Any data change or invalidation rebuilds every child from scratch, so each
   * notifyDataSetChanged re-inflates all rows.
   */
  private final DataSetObserver observer = new DataSetObserver() {
    @Override
    public void onChanged() {
      build();
    }

    @Override
    public void onInvalidated() {
      build();
    }
  };

  public void setAdapter(ListAdapter adapter) {
    // The old adapter is unregistered first so it stops rebuilding this view; a null adapter is
    // allowed and shows only the empty view.
    if (this.adapter != null) {
      this.adapter.unregisterDataSetObserver(observer);
    }
    this.adapter = adapter;
    removeAllViews();
    build();
    if (adapter != null) {
      adapter.registerDataSetObserver(observer);
    }
  }

  /**
   * @param v - the view to display when the adapter is empty
   */
  public void setEmptyView(View v) {
    // v must be non-null; it is not shown here, only when build next runs with no rows.
    v.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
    this.emptyView = v;
  }

  public void setShowDividers(boolean showDividers) {
    this.showDividers = showDividers;
  }

  protected void build() {
    removeAllViews();
    if (adapter == null || adapter.getCount() == 0) {
      if (emptyView != null) {
        addView(emptyView);
      }
    } else {
      int l = adapter.getCount();
      for (int i = 0; i < l; i++) {
        final int position = i;
        // No convert view is passed, so the adapter must create a fresh row every time.
        final View v = adapter.getView(i, null, null);
        v.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        // Only rows enabled at build time get a listener; the check is repeated on click, and the
        // row's view id is reported as the item id.
        if (adapter.isEnabled(position)) {
          v.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
              if (adapter.isEnabled(position)) {
                if (null != onItemClickListener) {
                  onItemClickListener.onItemClick(null, v, position, v.getId());
                }
              }
            }
          });
        }
        addView(v);
        // Dividers go only between rows: three rows give two dividers, five children in all.
        if (showDividers && i < l-1) {
          View dividerView = new View(getContext());
          dividerView.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, 1));
          dividerView.setBackgroundColor(getResources().getColor(R.color.gray));
          addView(dividerView);
        }
      }
    }
    requestLayout();
  }

}
