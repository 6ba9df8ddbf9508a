/*
 * Shows the header of the current order: a title built from the order type and order title, an
 * optional note, a print button and an overflow popup menu of order actions. Menu entries are
 * OverflowItem objects kept in overflowItemList, which the popup's adapter also shows.
 * initPopupAdapter builds the list once on the first updateInternal, and updatePopupAdapter then
 * rebuilds labels, adds and removes items through its handle steps, and sorts them by Action
 * ordinal. A cursor loader for enabled service charges fills mServiceCharge, and a background
 * query sets showServiceChargeItem; both end in updatePopupAdapter. Chosen actions go to the
 * OnActionListener, except the summary, service charge and tax toggles, which are handled here.
 * onCreateView reads the arguments and finds the views, and onActivityCreated creates
 * taxChargesUtil; both must run before any menu work.
 */
package com.calvotro.common2.orders;

import android.app.LoaderManager;
import android.content.Context;
import android.content.Loader;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListPopupWindow;
import android.widget.TextView;

import com.calvotro.common.analytics.ALog;
import com.calvotro.common.base.ServiceCharges;
import com.calvotro.common.merchant.ServicePlanFeatures;
import com.calvotro.common2.R;
import com.calvotro.common2.TaxChargesUtil;
import com.calvotro.common2.UnstableCursorLoader;
import com.calvotro.common2.orders.v3.ServiceChargeUtils;
import com.calvotro.core.api.order_types.OrderType;
import com.calvotro.provider.MerchantsContract;
import com.calvotro.sdk.ReceiptProperties;
import com.calvotro.sdk.util.CustomerMode;
import com.calvotro.sdk.v3.base.ServiceCharge;
import com.calvotro.sdk.v3.order.Order;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;

public class OrderHeaderFragment extends BaseOrderFragment implements LoaderManager.LoaderCallbacks<Cursor> {

    /**
     * Makes the popup and its adapter get built only once, on the first updateInternal that finds
     * an overflow button; later updates only refresh the existing list.
     */
    boolean initPopupWindow = true;
    private boolean isPaying;
    private boolean isRedesign;
    private boolean hideEditType;
    private boolean hideDiscount;
    private boolean hideDeleteOrder;
    boolean showSummaryItem = false;
    boolean showServiceChargeItem = false;
    
    TextView sectionTitle;
    TextView noItems;
    TextView noteTextView;
    ImageView overflowMenuView;
    ImageView printView;
    ListPopupWindow overflowPopupWindow;
    OverflowMenuAdapter overflowAdapter;
    /**
     * First enabled service charge returned by the loader, or null when none is enabled; used for
     * the "add" label when the order has no service charge of its own.
     */
    ServiceCharge mServiceCharge;
    /**
     * Id passed to restartLoader; onCreateLoader and onLoadFinished handle only this one loader.
     */
    final int SERVICE_CHARGE_LOADER_ID = 0;

    private TaxChargesUtil taxChargesUtil;
    private List<OverflowItem> overflowItemList;

    /**
     * Stores each flag under the key that onCreateView reads back; a missing argument bundle or
     * key reads as false there.
     */
    public static OrderHeaderFragment newInstance(boolean isPaying, boolean isRedesign,
            boolean hideDiscount, boolean hideEditType, boolean hideDeleteOrder) {
        OrderHeaderFragment orderHeaderFragment = new OrderHeaderFragment();
        Bundle args = new Bundle();
        args.putBoolean("isPaying",isPaying);
        args.putBoolean("isRedesign", isRedesign);
        args.putBoolean("hideDiscount", hideDiscount);
        args.putBoolean("hideEditType", hideEditType);
        args.putBoolean("hideDeleteOrder", hideDeleteOrder);
        orderHeaderFragment.setArguments(args);
        return orderHeaderFragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Flags are read on every view creation, so a recreated view keeps the flags from the
        // arguments; setHideDeleteOrder changes hideDeleteOrder only until the next onCreateView.
        hideEditType = getArguments() != null && getArguments().getBoolean("hideEditType", false);
        hideDiscount = getArguments() != null && getArguments().getBoolean("hideDiscount", false);
        hideDeleteOrder = getArguments() != null && getArguments().getBoolean("hideDeleteOrder", false);
        isRedesign = getArguments()!=null && getArguments().getBoolean("isRedesign", false);

        View v;
        // Customer mode wins over the redesign flag; the layouts may lack some views, which is why
        // the print and overflow views are null-checked before use.
        if (getOrderActivity().isCustomerMode()) {
            v = inflater.inflate(R.layout.customer_order_header_fragment, container,false);
        } else if (isRedesign) {
            v = inflater.inflate(R.layout.order_header_fragment_redesign, container,false);
        } else {
            v = inflater.inflate(R.layout.order_header_fragment, container,false);
        }
        // A new empty list is made with each view, but initPopupWindow fills it only while the
        // initPopupWindow flag is still true.
        overflowItemList = new ArrayList<OverflowItem>();
        sectionTitle = (TextView)v.findViewById(R.id.orderListTitle);
        noItems = (TextView)v.findViewById(R.id.emptyOrderInstructions);
        printView = (ImageView)v.findViewById(R.id.orderHeaderPrint);
        overflowMenuView = (ImageView)v.findViewById(R.id.orderHeaderOverflowMenu);
        noteTextView = (TextView)v.findViewById(R.id.orderHeaderNote);
        if (getArguments() != null) {
            isPaying = getArguments().getBoolean("isPaying",false);
        }
        return v;
    }

    @Override
    public void onStop() {
        super.onStop();
        // Closes a showing popup when the fragment stops; nothing reopens it afterwards.
        if (overflowPopupWindow != null && overflowPopupWindow.isShowing()) {
            overflowPopupWindow.dismiss();
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        sectionTitle.setText(R.string.currentOrderTitle);
        // taxChargesUtil must exist before initPopupAdapter and handleRemoveTax run, since both
        // call it without a null check.
        taxChargesUtil = new TaxChargesUtil(getOrderActivity());
    }
    
    @Override
    protected void onSetupComplete() {
        super.onSetupComplete();
        // Decides in the background whether the service charge toggle belongs in the menu.
        determineShowServiceCharge();
    }

    @Override
    protected void onOrderLoaded() {
        updateInternal();
    }

    /**
     * Does nothing until setup is complete; after that it refreshes title, menu, note and print
     * button.
     */
    public void update () {
        if (isSetupComplete()) {
            updateInternal();
        }
    }

    private void updateInternal() {
        Order order = getOrder();
        // Quietly skips work when no order is loaded yet or the fragment is not attached.
        if (order == null || getActivity() == null) {
            return;
        }
        // sectionTitle was looked up by the same id, so setTitle right below replaces this text
        // with its own choice.
        TextView titleLabel = (TextView)getView().findViewById(R.id.orderListTitle);
        if (titleLabel != null) {
            if(!TextUtils.isEmpty(order.getTitle())) {
                titleLabel.setText(getResources().getString(R.string.currentOrderTitleWithOrderTitle, order.getTitle()));
            } else {
                titleLabel.setText(getResources().getString(R.string.currentOrderTitle));
            }
        }
        setTitle();
        // Everything menu-related is skipped when the layout has no overflow button, including the
        // service charge loader and the note.
        if (overflowMenuView != null) {
            if (initPopupWindow) {
                initPopupWindow = false;
                // Builds the items with empty labels; updatePopupAdapter right after fills the
                // labels in.
                initPopupWindow();
            }

            updatePopupAdapter();
            updatePrintView();
            // Restarting, not initing, makes each update query the enabled service charges again.
            getLoaderManager().restartLoader(SERVICE_CHARGE_LOADER_ID, null, this);
            updateNote();
        }

        // The print button is usable only with line items, while enabled and not paying; an empty
        // order shows the empty-order text and disables it.
        if (order.isNotEmptyLineItems()) {
            noItems.setVisibility(View.GONE);
            updateOverflowViews(enabled && !isPaying);
        } else {
            noItems.setVisibility(View.VISIBLE);
            updateOverflowViews(false);
        }
    }

    /**
     * Shows the order note when it has text; an empty or null note hides the view.
     */
    private void updateNote() {
        String note = getOrder().getNote();
        if (!TextUtils.isEmpty(note)) {
            noteTextView.setText(note);
            noteTextView.setVisibility(View.VISIBLE);
        } else {
            noteTextView.setVisibility(View.GONE);
        }
    }

    private boolean enabled = true;
    /**
     * Stores the flag for later updates and applies it right away only after setup; before that
     * updateInternal applies it.
     */
    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
        if (isSetupComplete()) {
            updateOverflowViews(enabled);
        }
    }

    /**
     * Only the print button follows the parameter; the overflow button is enabled when not paying
     * and the menu has at least one item.
     */
    private void updateOverflowViews(boolean enablePrintView) {
        if (printView != null) {
            printView.setEnabled(enablePrintView);
            printView.setClickable(enablePrintView);
        }
        if (overflowMenuView != null) {
            overflowMenuView.setEnabled(!isPaying && overflowAdapter != null && overflowAdapter.getCount() > 0);
            overflowMenuView.setClickable(!isPaying  && overflowAdapter != null && overflowAdapter.getCount() > 0);
        }
    }

    private void initPopupWindow() {
        if (overflowMenuView == null) return;
        // The adapter must exist before setAdapter, so initPopupAdapter runs here first.
        overflowPopupWindow = new ListPopupWindow(getActivity());
        initPopupAdapter();
        overflowPopupWindow.setAdapter(overflowAdapter);
        overflowPopupWindow.setAnchorView(overflowMenuView);

        overflowPopupWindow.setModal(true);
        overflowMenuView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The offsets are worked out on each click, so they follow the current item
                // widths; e.g. an anchor 48 px high, content 212 px wide and a padding of 16 px
                // give a horizontal offset of 48 - 212 + 16 = -148 px, moving the popup left of
                // the anchor.
                overflowPopupWindow.setHorizontalOffset(overflowMenuView.getHeight()-getContentWidth() + getResources().getDimensionPixelSize(R.dimen.defaultPadding));
                // Shifts the popup up by the anchor's height plus half padding, so it opens over
                // the button rather than below it.
                overflowPopupWindow.setVerticalOffset(overflowMenuView.getHeight()*-1 - getResources().getDimensionPixelSize(R.dimen.halfPadding));
                overflowPopupWindow.show();
            }
        });

        overflowPopupWindow.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Disabled items do nothing and leave the popup open, since dismiss runs only for
                // enabled items.
                if (position < overflowAdapter.getCount()) {
                    OverflowItem currItem = overflowAdapter.getItem(position);
                    if (currItem != null && currItem.isEnabled()) {
                        switch (currItem.getAction()) {
                        case EDIT_ORDER_TYPE:
                            if (actionListener!=null) {
                                actionListener.onActionConfirmed(Action.EDIT_ORDER_TYPE);
                            }
                            break;
                        case EDIT_NOTE:
                            if (getOrder() != null && actionListener != null) {
                                actionListener.onActionConfirmed(Action.EDIT_NOTE);
                            }
                            break;
                        case SHOW_SUMMARY:
                            // Handled here, not by the listener.
                            CustomerMode.enable(getActivity());
                            break;
                        case TOGGLE_SERVICE_CHARGE:
                            // Toggles the loaded service charge; no refresh follows here, unlike
                            // the tax toggle.
                            taxChargesUtil.toggleService(mServiceCharge);
                            break;
                        case TOGGLE_TAX:
                            taxChargesUtil.toggleTax();
                            // Refreshes the whole header so the tax item's label flips between add
                            // and remove.
                            updateInternal();
                            break;
                        case CLEAR_ORDER:
                            if (actionListener!=null) {
                                actionListener.onActionConfirmed(Action.CLEAR_ORDER);
                            }
                            break;
                        case ADD_ORDER_DISCOUNT:
                            if (actionListener!=null) {
                                actionListener.onActionConfirmed(Action.ADD_ORDER_DISCOUNT);
                            }
                            break;
                        case REMOVE_ORDER_DISCOUNT:
                            if (actionListener!=null) {
                                actionListener.onActionConfirmed(Action.REMOVE_ORDER_DISCOUNT);
                            }
                            break;
                        default:
                            break;  
                        }
                        overflowPopupWindow.dismiss();
                    }
                }
            }
        });
    }

    /**
     * Needs a loaded order and taxChargesUtil; getOrder() is dereferenced without a null check.
     */
    private void initPopupAdapter() {
        if (shouldHaveOrderTypes()) {
            // Empty labels are filled by updatePopupAdapter and its handle steps.
            overflowItemList.add(new OverflowItem("", Action.EDIT_ORDER_TYPE));
        }
        if (shouldHaveNoteItem()) {
            overflowItemList.add(new OverflowItem("", Action.EDIT_NOTE));
        }
        if (shouldHaveShowSummaryItem()) {
            overflowItemList.add(new OverflowItem("", Action.SHOW_SUMMARY));
        }
        if (shouldHaveToggleServiceChargeItem()) {
            overflowItemList.add(new OverflowItem("", Action.TOGGLE_SERVICE_CHARGE));
        }
        if (taxChargesUtil.shouldHaveRemoveTax()) {
            overflowItemList.add(new OverflowItem("", Action.TOGGLE_TAX));
        }
        if(shouldHaveClearOrder(getOrder()) && isRedesign && !hideDeleteOrder) {
            // Clear order and discount items appear only in the redesign layout and only when not
            // hidden by the arguments.
            overflowItemList.add(new OverflowItem(getResources().getString(R.string.clearOrderTitle), Action.CLEAR_ORDER));
        }
        if(getOrder().isNotEmptyLineItems() && isRedesign && !hideDiscount) {
            overflowItemList.add(new OverflowItem(getResources().getString(R.string.add_order_discount), Action.ADD_ORDER_DISCOUNT));
            if(getOrder().hasDiscounts()){
                overflowItemList.add(new OverflowItem(getResources().getString(R.string.remove_order_discount), Action.REMOVE_ORDER_DISCOUNT));
            }
        }
        
        // Sorting by Action ordinal fixes the menu order, whatever order the items were added in.
        Collections.sort(overflowItemList, overflowItemListComparator);
        // The ArrayAdapter wraps overflowItemList itself, so later changes to the list show up
        // after notifyDataSetChanged, and adapter.remove also removes from the list.
        overflowAdapter = new OverflowMenuAdapter(getActivity(), overflowItemList);
    }

    private class OverflowMenuAdapter extends ArrayAdapter<OverflowItem> {        
        private LayoutInflater  mInflater;    
        public OverflowMenuAdapter(Context context, List<OverflowItem> objects) {
            super(context, R.layout.popup_window_item, objects);
            mInflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            final View view;
            // Reuses a recycled row when given one and rebinds text, enabled state and tag each
            // time.
            if (convertView == null) {
                view = mInflater.inflate(R.layout.popup_window_item, parent, false);
            } else {
                view = convertView;
            }
            TextView text = (TextView)view.findViewById(R.id.text1);
            OverflowItem overflowItem = getItem(position);
            text.setText(overflowItem.getLabel());
            // The greyed text only matches the item; the item click handler separately ignores
            // disabled items.
            text.setEnabled(overflowItem.isEnabled());
            view.setTag(overflowItem);
            return view;
        }
    }

    /**
     * Returns the widest natural width of all menu rows, or 0 when the menu is empty.
     */
    private int measureContentWidth() {
        ViewGroup measureParent = new FrameLayout(this.getActivity());

        int maxWidth = 0;
        View itemView = null;
        int itemType = 0;

        ListAdapter adapter = overflowAdapter;
        // UNSPECIFIED specs let each row report the width it wants with no limit from a parent.
        final int widthMeasureSpec =
                View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
        final int heightMeasureSpec =
                View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
        final int count = adapter.getCount();
        for (int i = 0; i < count; i++) {
            final int positionType = adapter.getItemViewType(i);
            // A row view is reused only for rows of the same view type, so a mismatched layout is
            // never rebound.
            if (positionType != itemType) {
                itemType = positionType;
                itemView = null;
            }

            itemView = adapter.getView(i, itemView, measureParent);
            itemView.measure(widthMeasureSpec, heightMeasureSpec);

            final int itemWidth = itemView.getMeasuredWidth();

            if (itemWidth > maxWidth) {
                maxWidth = itemWidth;
            }
        }

        return maxWidth;
    }

    private int getContentWidth() {
        // Adds padding on both sides; e.g. a widest row of 180 px with 16 px padding gives 212 px.
        return measureContentWidth() + getResources().getDimensionPixelSize(R.dimen.defaultPadding)*2;
    }

    private class OverflowItem {
        /**
         * Items are enabled unless the three-argument constructor says otherwise.
         */
        private boolean enabled = true;
        private String label;
        private Action action;
        public OverflowItem(String label, Action action) {
            this.label = label;
            this.action = action;
        }
        OverflowItem(String title, Action action, boolean enabled) {
            this.label = title;
            this.action = action;
            this.enabled = enabled;
        }
        public boolean isEnabled() {
            return this.enabled;
        }
        public void setLabel(String label) {
            this.label = label;
        }
        public String getLabel() {
            return label;
        }
        public Action getAction() {
            return action;
        }
    }

    /**
     * Removes any order type item and re-adds it at the front with its label when the order has a
     * type and order types should be shown.
     */
    private void handleOverflowOrderType() {
        OverflowItem editOrderTypeItem = getOrderTypeItem();
        if (editOrderTypeItem != null) {
            overflowItemList.remove(editOrderTypeItem);
        }
        if (getOrder().getOrderType() != null && shouldHaveOrderTypes()) {
            overflowItemList.add(0, new OverflowItem(getResources().getString(R.string.orderTypeEdit), Action.EDIT_ORDER_TYPE));
        }
        overflowAdapter.notifyDataSetChanged();
    }

    /**
     * hasNoteItem tells whether the list held a note item before this call; the item is removed or
     * added to match shouldHaveNoteItem.
     */
    private  void handleNote(boolean hasNoteItem) {
        if(hasNoteItem && !shouldHaveNoteItem()) {
            OverflowItem noteItem = getNoteItem(); 
            overflowItemList.remove(noteItem);
        } else if(!hasNoteItem && shouldHaveNoteItem()) {
            OverflowItem orderTypeItem = getOrderTypeItem();
            if(orderTypeItem != null) { 
                // Inserts at the order type item's position; the final sort in updatePopupAdapter
                // sets the real position anyway.
                overflowItemList.add(overflowAdapter.getPosition(orderTypeItem), new OverflowItem("", Action.EDIT_NOTE));
            }else {
                overflowItemList.add(0, new OverflowItem("", Action.EDIT_NOTE));
            }
        }
        OverflowItem noteItem = getNoteItem(); 
        if(noteItem!=null) {
            // The label reads as add when the note is empty and as edit otherwise.
            if(TextUtils.isEmpty(getOrder().getNote())) {
                noteItem.setLabel(getResources().getString(R.string.noteAdd));
            } else {
                noteItem.setLabel(getResources().getString(R.string.noteEdit));
            }
        }
    }

    private void handleServiceCharge() {
        // When the service plan hides service charges, the toggle item is removed and not put
        // back.
        if (getOrderActivity().getServicePlan() != null && !getOrderActivity().getServicePlan().isShowServiceCharges()){ 
            OverflowItem serviceChargeItem = getServiceChargeItem();
            if (serviceChargeItem != null) {
                overflowAdapter.remove(serviceChargeItem);
                overflowItemList.remove(serviceChargeItem);
            }
        } else {
            OverflowItem serviceChargeItem = getServiceChargeItem();
            if (serviceChargeItem != null) {
                // Otherwise the old toggle item is always dropped and rebuilt, so its label and
                // enabled state follow the current order and loaded charge.
                overflowAdapter.remove(serviceChargeItem);
            }
            // A new item is made only if there is an order charge to remove or a loaded charge to
            // add.
            if (mServiceCharge != null || getOrder().getServiceCharge() != null) {
                insertServiceChargeItem();
            }
        }
    }
    
    /**
     * Takes effect at the next handleClearOrder, which runs in each updatePopupAdapter.
     */
    public void setHideDeleteOrder(boolean hideDeleteOrder){
        this.hideDeleteOrder = hideDeleteOrder;
    }
    
    private void handleClearOrder() {
        // Removes the clear item if there is one; with none, nothing changes.
        overflowItemList.remove(getMenuItemByAction(Action.CLEAR_ORDER));
        if(!hideDeleteOrder && shouldHaveClearOrder(getOrder()) && isRedesign) {
            overflowItemList.add(new OverflowItem(getResources().getString(R.string.deleteOrderTitle), Action.CLEAR_ORDER));
        }
    }
    
    /**
     * Rebuilds both discount items each time: add is always present in redesign mode but enabled
     * only with line items, and remove appears only when the order has discounts.
     */
    private synchronized void handleOrderDiscount() {
        if (isRedesign && !hideDiscount) {  
            Iterator<OverflowItem> itemIterator = overflowItemList.iterator();
            
            while(itemIterator.hasNext()){
                OverflowItem item = itemIterator.next();
                if(item.getAction() == Action.ADD_ORDER_DISCOUNT || item.getAction() == Action.REMOVE_ORDER_DISCOUNT){
                    itemIterator.remove();
                }
            }
            
            overflowItemList.add(new OverflowItem(getResources().getString(R.string.add_order_discount), Action.ADD_ORDER_DISCOUNT, getOrder().isNotEmptyLineItems()));
            if(getOrder().hasDiscounts()) {
                overflowItemList.add(new OverflowItem(getResources().getString(R.string.remove_order_discount), Action.REMOVE_ORDER_DISCOUNT));
            }
        } else {
            ALog.d(this, "Handle discount - not redesign - returning");
        }
    }

    private void handleRemoveTax () {
        OverflowItem removeTaxItem = getRemoveTaxItem();
        if (removeTaxItem != null) {
            overflowItemList.remove(removeTaxItem);
        }
        if (taxChargesUtil.shouldHaveRemoveTax()) {
            // Enabled when line items exist or tax is already removed, so a removed tax can be put
            // back on an order with no line items.
            removeTaxItem = new OverflowItem("", Action.TOGGLE_TAX, getOrder().isNotNullLineItems() || getOrder().getTaxRemoved());
            if (getOrder().getTaxRemoved()) {
                removeTaxItem.setLabel(getResources().getString(R.string.taxAdd));
            } else {
                removeTaxItem.setLabel(getResources().getString(R.string.taxRemove));
            }
            overflowItemList.add(removeTaxItem);
        }
    }

    private void insertServiceChargeItem() {

        // Enabled when the order has line items or already carries a service charge.
        OverflowItem serviceChargeItem = new OverflowItem("", Action.TOGGLE_SERVICE_CHARGE, 
                getOrder().isNotNullLineItems() || getOrder().isNotNullServiceCharge() 
                );

        String label;
        // An order charge gets the remove label with its own name and percent; otherwise the
        // loaded mServiceCharge gets the add label, which needs mServiceCharge to be non-null, as
        // handleServiceCharge checks.
        if (getOrder().getServiceCharge() != null) {
            label = getResources().getString(
                    R.string.serviceChargeRemove, 
                    getOrder().getServiceCharge().getName(), 
                    ServiceCharges.toDouble(getOrder().getServiceCharge()) + "%"
                    );
        } else {
            label = getResources().getString(
                    R.string.serviceChargeAdd, 
                    mServiceCharge.getName(), 
                    ServiceCharges.toDouble(mServiceCharge) + "%"
                    );
        }
        serviceChargeItem.setLabel(label);

        OverflowItem removeTaxItem = getRemoveTaxItem();
        if (removeTaxItem != null) {
            // Index is size minus the tax item's index minus one; e.g. with 4 items and tax at
            // index 3 it goes to index 0, with tax at index 1 to index 2; the later sort reorders
            // it.
            overflowItemList.add(overflowItemList.size() - overflowItemList.indexOf(removeTaxItem) - 1, serviceChargeItem);
        } else {
            overflowItemList.add(serviceChargeItem);
        }
    }

    /**
     * Shows the print button only when the receipt properties ask for manual order receipts; the
     * click is passed on as PRINT_ORDER, which is not in the popup.
     */
    private void updatePrintView() {
        ReceiptProperties rp = clover.getReceiptProperties();
        if (rp != null && rp.shouldPrintOrderReceiptManually()) {
            printView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (getOrder() != null && actionListener != null) {
                        actionListener.onActionConfirmed(Action.PRINT_ORDER);
                    }
                }
            });
            printView.setVisibility(View.VISIBLE);
        } else {
            printView.setVisibility(View.GONE);
        }
    }

    private void setTitle() {
        ServicePlanFeatures servicePlan = getOrderActivity().getServicePlan();
        // A service plan that hides order types forces the plain title, even when the order has a
        // type or title.
        if (servicePlan != null && !servicePlan.isShowOrderTypes()) {
            sectionTitle.setText(R.string.currentOrderTitle);
        } else if (getOrder().getOrderType() != null && !TextUtils.isEmpty(getOrder().getOrderType().getLabel()) 
                && !TextUtils.isEmpty(getOrder().getTitle())) {
            sectionTitle.setText(String.format(getResources().getString(R.string.currentOrderWithTypeAndTitle), getOrder().getOrderType().getLabel(), getOrder().getTitle()));
        } else if (getOrder().getOrderType() != null && !TextUtils.isEmpty(getOrder().getOrderType().getLabel())) {
            sectionTitle.setText(String.format(getResources().getString(R.string.currentOrderWithType), getOrder().getOrderType().getLabel()));
        } else if (!TextUtils.isEmpty(getOrder().getTitle())) {
            sectionTitle.setText(String.format(getResources().getString(R.string.currentOrderTitleWithOrderTitle), getOrder().getTitle()));
        } else {
            sectionTitle.setText(R.string.currentOrderTitle);
        }
    }

    /**
     * Declaration order is the menu order, since the comparator compares ordinals; reordering the
     * constants reorders the popup.
     */
    public enum Action {
        EDIT_NOTE,
        EDIT_ORDER_TYPE,
        ADD_ORDER_DISCOUNT,
        REMOVE_ORDER_DISCOUNT,
        TOGGLE_SERVICE_CHARGE,
        TOGGLE_TAX,
        SHOW_SUMMARY,
        CLEAR_ORDER,
        PRINT_ORDER
    }

    private Comparator<OverflowItem> overflowItemListComparator = new Comparator<OverflowItem>() {

        @Override
        public int compare(OverflowItem lhs, OverflowItem rhs) {
            // Compares ordinals only; Collections.sort is stable, so items with the same action
            // keep their order.
            return lhs.action.ordinal() < rhs.action.ordinal() ? -1 : (lhs.action.ordinal() > rhs.action.ordinal() ) ? 1 : 0;
        }

    };

    private OverflowItem getRemoveTaxItem() {
        return getMenuItemByAction(Action.TOGGLE_TAX);
    }

    private OverflowItem getServiceChargeItem() {
        return getMenuItemByAction(Action.TOGGLE_SERVICE_CHARGE);
    }

    private OverflowItem getNoteItem() {
        return getMenuItemByAction(Action.EDIT_NOTE);
    }

    private OverflowItem getOrderTypeItem() {
        return getMenuItemByAction(Action.EDIT_ORDER_TYPE);
    }

    /**
     * Returns the first item with that action, or null when the list has none.
     */
    private OverflowItem getMenuItemByAction(Action action) {
        OverflowItem item = null;
        for (int i = 0; i < overflowItemList.size(); i++) {
            OverflowItem currItem = overflowItemList.get(i);
            if (currItem.getAction() == action) {
                item = currItem;
                break;
            }
        }
        return item;
    }

    /**
     * Shows the order type item only when not hidden, allowed by the plan, or when no plan is
     * loaded, and more than one type is not deleted; e.g. 3 types with 2 deleted give a count of 1
     * and no item.
     */
    private boolean shouldHaveOrderTypes() {
        final ServicePlanFeatures servicePlan = getOrderActivity().getServicePlan();

        int notDeletedTypesCount = 0;
        for (OrderType type : clover.getOrderTypes()) {
            if (!type.isDeleted) {
                notDeletedTypesCount++;
            }
        }

        return !hideEditType && (servicePlan == null || servicePlan.isShowOrderTypes()) && notDeletedTypesCount > 1;
    }
    
    private boolean shouldHaveNoteItem() {
        //Self-Service mode doesn't show order notes.
        return clover.isNotesOnOrder() && !clover.isSelfServiceEnabled();
    }
    
    /**
     * Clearing is offered when the order has anything to clear: line items, a note, discounts, a
     * service charge or removed tax; a null order gives false.
     */
    private boolean shouldHaveClearOrder(Order order) {
        return 	order!=null && 
                (order.isNotEmptyLineItems() || 
                !TextUtils.isEmpty(order.getNote()) || 
                order.isNotNullDiscounts() ||
                order.isNotNullServiceCharge() ||
                order.getTaxRemoved());
        
    }

    private boolean shouldHaveShowSummaryItem() {
        // Read only by initPopupAdapter, so setting the flag after the menu is first built does
        // not add the item.
        return showSummaryItem;
    }

    // for service charge detection
    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        // Returns null when the fragment has no activity or the layout has no overflow button.
        UnstableCursorLoader loader=null;        

        if (getActivity() != null && overflowMenuView != null) {
            Uri uri = MerchantsContract.ServiceCharge.contentUriWithAccount(getAccount());
            // Selects only service charges whose enabled column equals 1.
            loader = new UnstableCursorLoader(getActivity(), uri, null, "enabled=?", new String[]{"1"}, null);
        }
        return loader;                
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
        if (overflowMenuView != null) {
            // Only the first enabled row is used; an empty or null cursor clears the loaded
            // charge.
            if (data != null && data.moveToFirst()) {
                mServiceCharge = ServiceChargeUtils.fromCursor(data);
            } else {
                mServiceCharge = null;
            }
            // Refreshes the menu only once setup is done and an order and activity exist.
            if (isSetupComplete()) {
                if (getOrder() != null && getActivity()!=null) {
                    updatePopupAdapter();
                }
            }
        }
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
        // do nothing
    }
    
    /**
     * Must be set before the menu is first built to have any effect.
     */
    public void setShowSummaryItem(boolean setting){
        showSummaryItem = setting;
    }
    
    /**
     * Read only by initPopupAdapter and by the background result check in
     * determineShowServiceCharge.
     */
    public boolean shouldHaveToggleServiceChargeItem() {
       return showServiceChargeItem;
    }
    
    public void determineShowServiceCharge() {
        // When the plan hides service charges the item is dropped right away; if there is no item,
        // nothing happens.
        if (getOrderActivity().getServicePlan() != null && !getOrderActivity().getServicePlan().isShowServiceCharges()){ 
            OverflowItem item = getServiceChargeItem();
            if (item != null) {
                showServiceChargeItem = false;
                overflowItemList.remove(item);
                overflowAdapter.remove(item);
                updatePopupAdapter();
            }
        } else {
            // determine if we need to show the service charge
            new AsyncTask<Void, Void, Boolean>() {
                @Override
                protected Boolean doInBackground(Void... params) {
                    Boolean setting = false;
    
                    if (getActivity() != null) {
    
                        Uri uri = MerchantsContract.ServiceCharge.contentUriWithAccount(getAccount());
                        Cursor cursor = getActivity().getContentResolver().query(uri, null, "enabled=?", new String[]{"1"}, null);
    
                        if (cursor != null && cursor.getCount() > 0) {
                            setting = true;
                        }
    
                        if (cursor != null) {
                            cursor.close();
                        }
    
                    }
    
                    return setting;
                }
    
                @Override
                protected void onPostExecute(Boolean setting) {
                    // Skips the result when the fragment is detached or its activity is gone or
                    // finishing.
                    if (!isDetached() && !(getCommonActivity() == null || getCommonActivity().isFinishing() || getCommonActivity().isActivityDestroyed())) {
                        // Changes the flag only when the result differs and an order is loaded;
                        // the menu is refreshed only once the popup exists.
                        if (setting.booleanValue() != showServiceChargeItem) {
                            if (getOrder() != null) {
                                showServiceChargeItem = setting;
                                if (overflowPopupWindow != null) {
                                    updatePopupAdapter();
                                }
                            }
                        }
                    }
                }
            }.execute();
        }
    }

    /**
     * Needs a loaded order and attached activity, and, when an overflow button exists, a popup
     * already made by initPopupWindow.
     */
    private void updatePopupAdapter() {
        if (getOrder() == null || getActivity()==null) {
            return;
        }
        boolean hasNoteItem = false;
        // Resets fixed labels and records whether a note item is present, which handleNote needs
        // before it changes the list.
        for (int i = 0; i < overflowItemList.size(); i++) {
            OverflowItem currItem = overflowItemList.get(i);
            switch (currItem.getAction()) {
            case EDIT_ORDER_TYPE:
                currItem.setLabel(getResources().getString(R.string.orderTypeEdit));
                break;
            case EDIT_NOTE:
                // keep it, we overwrite if needed
                hasNoteItem = true;
                break;
            case SHOW_SUMMARY:
                currItem.setLabel(getResources().getString(R.string.showSummary));
                break;
            default:
                break;
            }
        }
        
        // The handle steps add and remove items in place; their order does not matter for the
        // result because the list is sorted at the end.
        handleNote(hasNoteItem);
        handleOverflowOrderType();
        handleServiceCharge();
        handleRemoveTax();
        handleClearOrder();
        handleOrderDiscount();

        if (overflowMenuView != null) {
            // Width is measured from the rebuilt items, so the popup fits the longest label.
            overflowPopupWindow.setWidth(getContentWidth());
        }
        
        if (getOrder().isNotEmptyLineItems()) {
            noItems.setVisibility(View.GONE);
            updateOverflowViews(enabled && !isPaying);
        } else {
            noItems.setVisibility(View.VISIBLE);
            updateOverflowViews(false);
        }
        
        // Sorts again after the handle steps and then tells the adapter, which shares the list, to
        // redraw.
        Collections.sort(overflowItemList, overflowItemListComparator);
        overflowAdapter.notifyDataSetChanged();
    }

    /**
     * May be null; each dispatch checks it first, so actions with no listener are dropped.
     */
    private OnActionListener actionListener;        
    public void setActionListener(OnActionListener listener) {
        this.actionListener = listener;
    }

    /**
     * Receives each confirmed menu action and the print click.
     */
    public interface OnActionListener {        
        void onActionConfirmed(Action action);
    }
}
