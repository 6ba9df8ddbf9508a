/*
 * Shows the current order's line items in a list and refreshes it whenever the order loads or
 * update() is called. Line items are grouped, using the "overrideGroupLineItems" argument if
 * present and the merchant setting otherwise, then turned into entries. One adapter is created on
 * the first refresh and cleared and refilled on later ones. A flash can be requested for a line
 * item; if the item is not in the list yet, the request is kept and retried at the end of the next
 * refresh. A scroll listener tracks whether the list is at the bottom, so new data keeps the list
 * pinned there only if it already was.
 */
package com.calvotro.common2.orders;

import android.animation.Animator;
import android.animation.ArgbEvaluator;
import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.calvotro.common2.R;
import com.calvotro.common2.clover.Clover;
import com.calvotro.common2.orders.v3.LineItemEntry;
import com.calvotro.common2.orders.v3.LineItemGroup;
import com.calvotro.common2.orders.v3.LineItemUtils;
import com.calvotro.sdk.v3.order.LineItem;
import com.calvotro.sdk.v3.order.Order;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class OrderListFragment extends BaseListFragment {
    /**
     * Returned by the adapter's isEnabled for every row, so false makes all rows unclickable; set
     * from the "isEnabled" argument or setEnabled.
     */
    private boolean enabled = true;
    public boolean isRedesign() {
        return false;
    }

    public ArrayAdapter<LineItemEntry> adapter;
    /**
     * Adapter position of the row to flash on its next getView, or -1 for none; reset to -1 when
     * the flash animation ends.
     */
    private int viewPosToAnimate = -1;
    /**
     * Line item whose flash was requested before it appeared in the adapter; the end of each
     * updateInternal retries it.
     */
    private LineItem animateLineItem = null;
    private ValueAnimator colorAnimation = null;
    private boolean autoScrollToBottom;
    private boolean currentScrolledToBottom = true;
    /**
     * Boxed so null can mean no override; only set when the argument key is present, otherwise the
     * merchant setting decides grouping.
     */
    private Boolean overrideGroupLineItems;
    protected View.OnClickListener qtyClickListener;

    private AbsListView.OnScrollListener onScrollListener = new AbsListView.OnScrollListener() {
        @Override
        public void onScrollStateChanged(AbsListView view, int scrollState) {
        }

        @Override
        public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
            // For example, first 10, visible 5 and total 15 give 15 == 15, so the list counts as
            // at the bottom; an empty list (0 + 0 == 0) also counts.
            int lastVisibleItem = firstVisibleItem + visibleItemCount;
            currentScrolledToBottom = lastVisibleItem == totalItemCount;
        }
    };

    @Override
    public void onCreate(Bundle icicle) {
        super.onCreate(icicle);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle icicle) {
        if (getArguments() != null) {
          // Missing arguments or keys leave rows enabled and auto-scroll off.
          enabled = getArguments().getBoolean("isEnabled", true);
          autoScrollToBottom = getArguments().getBoolean("autoScrollToBottom", false);
          if (getArguments().containsKey("overrideGroupLineItems")) {
              overrideGroupLineItems = getArguments().getBoolean("overrideGroupLineItems", false);
          }
        }
        return inflater.inflate(R.layout.order_fragment, container, false);
    }

    @Override
    protected void onOrderLoaded() {
        updateInternal();
    }

    public void update() {
        // Waits until the base class reports setup complete and an employee is known;
        // onOrderLoaded goes straight to updateInternal without this check.
        if(!isSetupComplete() || employee == null) {
            return;
        }
        updateInternal();
    }

    private void updateInternal() {
        Order order = getOrder();
        if(order == null) {
            return;
        }
        else if(getActivity() == null) {
            return;
        }

        List<LineItemGroup> uniqueLineItems = getGroupedLineItems();
        List<LineItemEntry> addedEntries = LineItemEntry.convertLineItemGroups(uniqueLineItems, isShowBins());
        // The adapter is built once; later refreshes clear and refill it, which keeps its id map
        // and the list's state.
        if(adapter == null) {
            adapter = new LineItemEntryAdapter(getActivity(), R.id.totalText, addedEntries, true, merchant.getCurrency(), isShowBins(), isRedesign(), qtyClickListener) {

                // Gives each line item id or bin name a sequential number so getItemId returns the
                // same id for the same entry across refills; entries are only ever added.
                private final Map<String, Integer> ids = new HashMap<String, Integer>();
                private int lastId = 0;

                @Override
                public boolean isEnabled(int position) {
                    return enabled;
                }
                @Override
                public View getView(final int pos, View convertView, ViewGroup parent) {

                    final View view = super.getView(pos, convertView, parent);

                    // Only the row at viewPosToAnimate flashes: its background fades from the
                    // highlight colour to the same colour with zero alpha over 500 ms.
                    if(pos == viewPosToAnimate) {
                        int col = getResources().getColor(R.color.green_highlight);
                        // Stops any earlier flash before a new one starts, so at most one runs at
                        // a time.
                        if(colorAnimation != null) {
                            colorAnimation.cancel();
                        }
                        colorAnimation = ObjectAnimator.ofInt(view, "backgroundColor", col,
                                Color.argb(0, Color.red(col), Color.green(col), Color.blue(col)));
                        colorAnimation.setDuration(500);
                        // ArgbEvaluator blends each colour channel separately instead of treating
                        // the packed int as one number.
                        colorAnimation.setEvaluator(new ArgbEvaluator());

                        // The animation replaces the background with a plain colour, so the
                        // original drawable is kept here and put back when the animation ends.
                        final Drawable bg = view.getBackground();
                        colorAnimation.addListener(new Animator.AnimatorListener() {
                            @Override
                            public void onAnimationStart(Animator animation) {
                            }

                            @Override
                            public void onAnimationEnd(Animator animation) {
                                view.setBackground(bg);
                                viewPosToAnimate = -1;
                                colorAnimation = null;
                            }

                            @Override
                            public void onAnimationCancel(Animator animation) {
                            }

                            @Override
                            public void onAnimationRepeat(Animator animation) {
                            }
                        });
                        colorAnimation.start();
                    }
                    return view;
                }

                // Ids stay stable per line item id or bin name across data changes
                @Override
                public boolean hasStableIds() {
                    return true;
                }

                @Override
                public long getItemId(int position) {
                    String id;
                    // Positions past the end of the data get id 0.
                    if (position >= getCount()) {
                        return 0;
                    }

                    LineItemEntry entry = getItem(position);
                    // Group entries are keyed by one of their line items' ids; any other entry is
                    // treated as a bin entry keyed by its bin name.
                    if (entry instanceof LineItemEntry.LineItemGroupEntry) {
                        LineItemEntry.LineItemGroupEntry groupEntry = (LineItemEntry.LineItemGroupEntry) entry;
                        id = groupEntry.getLineItemGroup().aLineItem().getId();
                    } else {
                        LineItemEntry.LineItemBinEntry binEntry = (LineItemEntry.LineItemBinEntry) entry;
                        id = binEntry.getBinName();
                    }

                    // The first time a key is seen it gets the next number: keys "A" then "B" get
                    // 0 and 1, and "A" seen again later still gets 0.
                    if (!ids.containsKey(id)) {
                        ids.put(id, lastId++);
                    }

                    return ids.get(id);
                }
            };
            setListAdapter(adapter);
            final ListView scrollList = this.getListView();
            scrollList.setOnScrollListener(onScrollListener);
            // A freshly built list starts out counted as scrolled to the bottom.
            currentScrolledToBottom = true;
        } else {
            adapter.clear();
            adapter.addAll(addedEntries);
        }


        ListView list;
        // In customer mode rows take no clicks and show no selection highlight.
        if (getOrderActivity().isCustomerMode()) {
          list = getListView();
          list.setOnItemClickListener(null);
          list.setSelector(android.R.color.transparent);
          // Keep the scrollbar visible when not auto-scrolling to the bottom.
          if (!autoScrollToBottom) {
            list.setScrollbarFadingEnabled(false);
            list.setScrollBarFadeDuration(0);
          }
        } else {
          list = getListView();
          list.setOnItemClickListener(mOnClickListener);
          list.setSelector(R.drawable.abs__list_selector_holo_light);
        }
        // Retries a pending flash now that the adapter holds the latest entries.
        if (animateLineItem != null) {
            animateLineItem(animateLineItem);
        }
        // Scrolls only if the user was already at the bottom; posted so it runs after the list has
        // taken in the new data.
        if (autoScrollToBottom && currentScrolledToBottom) {
            final ListView scrollList = this.getListView();
            handler.post(new Runnable() {
                @Override
                public void run() {
                    if (!adapter.isEmpty()) {
                        scrollList.setSelection(adapter.getCount() - 1);
                    }
                }
            });
        }
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
        if (adapter != null) adapter.notifyDataSetChanged();
    }

  public void animateLineItem(LineItem li) {
        // Looks for the first group entry that contains a line item with the same id.
        int posToAnimate = -1;
        String lineItemId = li.getId();
        outer:
        for(int i = 0; i < adapter.getCount(); ++i) {
            LineItemEntry itemEntry = adapter.getItem(i);
            if(itemEntry instanceof LineItemEntry.LineItemGroupEntry) {
                LineItemGroup lineItemGroup = ((LineItemEntry.LineItemGroupEntry)itemEntry).getLineItemGroup();
                if(lineItemGroup.getLineItem(lineItemId) != null) {
                    posToAnimate = i;
                    break outer;
                }
            }
        }
        // When found, the pending request is cleared, the position is marked and the adapter is
        // notified so getView redraws that row and starts the flash.
        if(posToAnimate != -1) {
            animateLineItem = null;
            viewPosToAnimate = posToAnimate;
            adapter.notifyDataSetChanged();
            getListView().post(new Runnable() {
                @Override
                public void run() {
                    // Runs after layout and scrolls to the row only if it lies outside the visible
                    // range.
                    if(viewPosToAnimate != -1 &&
                            (viewPosToAnimate < getListView().getFirstVisiblePosition() ||
                                    viewPosToAnimate >  getListView().getLastVisiblePosition())) {
                        getListView().setSelection(viewPosToAnimate);
                    }
                }
            });
        }
        else {
            // Not in the list yet, so the request is kept for the next updateInternal.
            animateLineItem = li;
        }
    }

    @Override
    public void onCloverChanged(Clover clover) {
        super.onCloverChanged(clover);

        update();
    }

    protected List<LineItemGroup> getGroupedLineItems() {
        // An override from the arguments wins over the merchant's grouping setting.
        return LineItemUtils.getGroupedLineItems(overrideGroupLineItems != null ? overrideGroupLineItems : clover.isGroupLineItems(), getOrder().getLineItems());
    }

    protected boolean isShowBins() {
        return true;
    }

    public boolean isEnabled() {
        return enabled;
    }
}
