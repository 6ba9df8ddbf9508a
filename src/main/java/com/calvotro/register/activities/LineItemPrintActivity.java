/*
 * Shows an order's line items in two selectable lists, split by whether each item has already been
 * printed, and lets the user pick target printers of one printer category for each item before
 * printing. onCreate reads the category and wires the buttons. onSetupComplete asks the printer
 * connector for the category's printers and starts two loaders: the category's printers and a map
 * from inventory item to the printers that share one of its tags. The order arriving, and each
 * loader finishing, can happen in any order, so each calls populatePrinterChoiceAdapters, which
 * only builds per-row printer choices once the adapters, the printers cursor and the tag map all
 * exist. printItems inverts the item-to-printers selection into printer-to-items and sends one
 * static order print job per printer.
 */
package com.calvotro.register.activities;

import android.app.LoaderManager;
import android.content.Context;
import android.content.Intent;
import android.content.Loader;
import android.database.Cursor;
import android.database.DataSetObserver;
import android.net.Uri;
import android.os.Bundle;
import android.os.Parcelable;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.TextView;
import android.widget.Toast;

import com.calvotro.common.analytics.ALog;
import com.calvotro.common.views.LinearListView;
import com.calvotro.common2.LogConfig;
import com.calvotro.common2.UnstableCursorLoader;
import com.calvotro.common2.orders.BaseOrderActivity;
import com.calvotro.common2.orders.v3.OrderUtils;
import com.calvotro.provider.InventoryContract;
import com.calvotro.register.R;
import com.calvotro.register.adapters.LineItemWithSelectedAdapter;
import com.calvotro.register.adapters.PrinterChoiceAdapter;
import com.calvotro.sdk.v1.ResultStatus;
import com.calvotro.sdk.v1.printer.Category;
import com.calvotro.sdk.v1.printer.Printer;
import com.calvotro.sdk.v1.printer.PrinterConnector;
import com.calvotro.sdk.v1.printer.PrinterContract;
import com.calvotro.sdk.v1.printer.job.PrintJob;
import com.calvotro.sdk.v1.printer.job.StaticOrderPrintJob;
import com.calvotro.sdk.v3.order.LineItem;
import com.calvotro.sdk.v3.order.Order;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class LineItemPrintActivity extends BaseOrderActivity implements LoaderManager.LoaderCallbacks<Cursor>{
    private static final String TAG = LineItemPrintActivity.class.getSimpleName();

    /**
     * Read in onCreate, from saved state first and then from the intent; it filters printers both
     * in the connector call and in the query of loader 0.
     */
    private Category category;
    private Button cancelButton, printButton;
    private PrinterConnector printerConnector;
    /**
     * Stays null until the connector callback runs; updatePrintButtonEnabled keeps printing
     * disabled while it is null or empty, and printItems matches chosen printer ids against it.
     */
    private List<Printer> printerList;

    private CheckBox selectedAllNotPrintedCheckBox;
    private CheckBox selectedAllPrintedCheckBox;
    private ViewGroup selectAllNotPrintedLayout;
    private ViewGroup selectAllPrintedLayout;

    private LinearListView itemNotPrintedList;
    private LinearListView itemPrintedList;

    private LineItemWithSelectedAdapter notPrintedAdapter;
    private LineItemWithSelectedAdapter printedAdapter;

    /**
     * Result of loader 0, shared by every row's PrinterChoiceAdapter; set back to null when that
     * loader is reset.
     */
    private Cursor printersCursor;
    /**
     * Keyed by inventory item id, not line item id, because populatePrinterChoiceAdapter looks
     * entries up through lineItem.getItem().getId().
     */
    private HashMap<String /*Item uuid*/, Set<String> /*Printer uuid*/> allItemsToPrintersMap;

    /**
     * The category is put as a Parcelable so onCreate can read it back with getParcelableExtra.
     */
    public static void start(Context context, String orderId, Category category) {
        Intent intent = new Intent(context, LineItemPrintActivity.class);
        intent.putExtra("com.calvotro.intent.extra.ORDER_ID", orderId);
        intent.putExtra("category", (Parcelable) category);

        context.startActivity(intent);
    }

    @Override
    protected boolean isAppCompat() {
        return true;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.line_item_print_activity);
        // Default result, so leaving through back or cancel reports RESULT_CANCELED.
        setResult(RESULT_CANCELED);
        setTitle(R.string.lineItemPrintTitle);

        if (savedInstanceState != null) {
            category = (Category)savedInstanceState.getSerializable("category");
        }
        if (category == null) {
            category = (Category)getIntent().getParcelableExtra("category");
        }

        // Without a category neither the printer lookup nor the printers query can be built, so
        // the screen closes before any view is wired.
        if (category == null) {
            if (LogConfig.DEBUG) {
                ALog.e(this, "no category passed");
            }
            finish();
        } else {
            cancelButton = (Button) findViewById(R.id.cancelButton);
            cancelButton.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    finish();
                }
            });

            printButton = (Button) findViewById(R.id.printButton);
            printButton.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    printItems(printerList);
                }
            });

            selectedAllNotPrintedCheckBox = (CheckBox) findViewById(R.id.selectAllNotPrintedCheckBox);
            selectAllNotPrintedLayout = (ViewGroup) findViewById(R.id.selectAllNotPrintedLayout);
            // Toggles from the checkbox's current state; updateFragments later puts in a
            // replacement listener on the same layout that derives the button state from the
            // selection instead of forcing it.
            selectAllNotPrintedLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    boolean selected = selectedAllNotPrintedCheckBox.isChecked();
                    if (selected) {
                        selectAllNotPrinted(false);
                        printButton.setEnabled(false);
                    } else {
                        selectAllNotPrinted(true);
                        printButton.setEnabled(true);
                    }
                }
            });

            selectedAllPrintedCheckBox = (CheckBox) findViewById(R.id.selectAllPrintedCheckBox);
            selectAllPrintedLayout = (ViewGroup) findViewById(R.id.selectAllPrintedLayout);
            selectAllPrintedLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    boolean selected = selectedAllPrintedCheckBox.isChecked();
                    if (selected) {
                        selectAllPrinted(false);
                        printButton.setEnabled(false);
                    } else {
                        selectAllPrinted(true);
                        printButton.setEnabled(true);
                    }
                }
            });
        }
    }

    @Override
    protected boolean onSetupComplete() {
        super.onSetupComplete();
        loadPrinterList();
        getLoaderManager().restartLoader(0, null, this); // load printers of the category
        getLoaderManager().restartLoader(2, null, this); // load item-printer map
        return true;
    }

    private void loadPrinterList() {
        printerConnector = (PrinterConnector) getConnector("printer");
        // Asynchronous; the result is dropped if the activity is finishing, so views of a closing
        // screen are not touched.
        printerConnector.getPrinters(category, new PrinterConnector.PrinterCallback<List<Printer>>() {
            @Override
            public void onServiceSuccess(List<Printer> result, ResultStatus status) {
                if (!isFinishing()) {
                    printerList = result;
                    updatePrintButtonEnabled();
                }
            }
        });
    }


    @Override
    protected void onOrderLoaded(Order order) {
        updateFragments();
        populatePrinterChoiceAdapters();
    }


    /**
     * Rebuilds both lists from the current order each time it is called. An order without line
     * items gives two empty lists that show their empty-view text.
     */
    public void updateFragments() {
        List<LineItem> printedItems = new ArrayList<>();
        List<LineItem> notPrintedItems = new ArrayList<>();

        if(getOrder().isNotNullLineItems()){
            for (LineItem li :getOrder().getLineItems()){
                if ( li.getPrinted()){
                    printedItems.add(li);
                }else{
                    notPrintedItems.add(li);
                }
            }
        }

        itemNotPrintedList = (LinearListView) findViewById(R.id.itemNotPrintedList);
        itemNotPrintedList.setDescendantFocusability(ViewGroup.FOCUS_AFTER_DESCENDANTS);

        TextView notPrintedEmptyText = new TextView(this);
        notPrintedEmptyText.setText(getString(R.string.all_items_printed));
        notPrintedEmptyText.setPadding(
                getResources().getDimensionPixelOffset(R.dimen.defaultPadding),
                getResources().getDimensionPixelOffset(R.dimen.defaultPadding),
                0,
                getResources().getDimensionPixelOffset(R.dimen.defaultPadding));
        itemNotPrintedList.setEmptyView(notPrintedEmptyText);

        // Refunded or exchanged line items are reported as disabled, whatever the base adapter
        // would answer.
        notPrintedAdapter = new LineItemWithSelectedAdapter(this, R.id.totalText, notPrintedItems, true, null, merchant.getCurrency()) {
            @Override
            public boolean isEnabled(int position) {
                LineItem lineItem = getItem(position);
                return lineItem.getRefunded() || lineItem.getExchanged() ? false : super.isEnabled(position);
            }
        };
        itemNotPrintedList.setAdapter(notPrintedAdapter);
        itemNotPrintedList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                notPrintedAdapter.setSelected(position, !notPrintedAdapter.isChecked(position));
            }
        });

        // Keeps the select-all box in step with the rows: with 3 enabled rows it is checked only
        // while all 3 are selected, and cleared as soon as one is deselected; the print button is
        // then re-evaluated.
        notPrintedAdapter.registerDataSetObserver(new DataSetObserver() {
            @Override
            public void onChanged() {
                if(notPrintedAdapter.getSelectedCount() == notPrintedAdapter.getEnabledCount()){
                    selectedAllNotPrintedCheckBox.setChecked(true);
                }else{
                    selectedAllNotPrintedCheckBox.setChecked(false);
                }
                updatePrintButtonEnabled();
            }
        });

        selectedAllNotPrintedCheckBox = (CheckBox) findViewById(R.id.selectAllNotPrintedCheckBox);
        selectAllNotPrintedLayout = (ViewGroup) findViewById(R.id.selectAllNotPrintedLayout);
        // Replaces the listener set in onCreate; after toggling, the button state comes from what
        // is actually selected.
        selectAllNotPrintedLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                boolean selected = selectedAllNotPrintedCheckBox.isChecked();
                if(selected){
                    selectAllNotPrinted(false);
                }
                else{
                    selectAllNotPrinted(true);
                }
                updatePrintButtonEnabled();
            }
        });

        itemPrintedList = (LinearListView) findViewById(R.id.itemPrintedList);
        itemPrintedList.setDescendantFocusability(ViewGroup.FOCUS_AFTER_DESCENDANTS);

        TextView printedEmptyText = new TextView(this);
        printedEmptyText.setText(getString(R.string.no_items_printed));
        printedEmptyText.setPadding(
                getResources().getDimensionPixelOffset(R.dimen.defaultPadding),
                getResources().getDimensionPixelOffset(R.dimen.defaultPadding),
                0,
                getResources().getDimensionPixelOffset(R.dimen.defaultPadding));
        itemPrintedList.setEmptyView(printedEmptyText);

        // Same rule as the not-printed list: refunded or exchanged items report as disabled.
        printedAdapter = new LineItemWithSelectedAdapter(this, R.id.totalText, printedItems, true, null, merchant.getCurrency()) {
            @Override
            public boolean isEnabled(int position) {
                LineItem lineItem = getItem(position);
                return (lineItem.getRefunded() || lineItem.getExchanged()) ? false : super.isEnabled(position);
            }
        };
        itemPrintedList.setAdapter(printedAdapter);
        itemPrintedList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                printedAdapter.setSelected(position, !printedAdapter.isChecked(position));
            }
        });

        printedAdapter.registerDataSetObserver(new DataSetObserver() {
            @Override
            public void onChanged() {
                if(printedAdapter.getSelectedCount() == printedAdapter.getEnabledCount()){
                    selectedAllPrintedCheckBox.setChecked(true);
                }else{
                    selectedAllPrintedCheckBox.setChecked(false);
                }
                updatePrintButtonEnabled();
            }
        });

        selectedAllPrintedCheckBox = (CheckBox) findViewById(R.id.selectAllPrintedCheckBox);
        selectAllPrintedLayout = (ViewGroup) findViewById(R.id.selectAllPrintedLayout);
        selectAllPrintedLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                boolean selected = selectedAllPrintedCheckBox.isChecked();
                if(selected){
                    selectAllPrinted(false);
                }
                else{
                    selectAllPrinted(true);
                }
                updatePrintButtonEnabled();
            }
        });

        // Default selection: every not-printed item is preselected and no already-printed item is.
        selectAllNotPrinted(true);
        selectAllPrinted(false);
    }

    /**
     * Does nothing before the adapter exists or when it has no enabled rows, for example when
     * every remaining item is refunded, so the checkbox then stays as it was.
     */
    private void selectAllNotPrinted(boolean all){
        if(notPrintedAdapter != null && notPrintedAdapter.getEnabledCount() != 0){
            if(all){
                selectedAllNotPrintedCheckBox.setChecked(true);
                notPrintedAdapter.setAllChecked(true);
            }else{
                selectedAllNotPrintedCheckBox.setChecked(false);
                notPrintedAdapter.setAllChecked(false);
            }
            updatePrintButtonEnabled();
        }
    }

    private void selectAllPrinted(boolean all){
        if(printedAdapter != null && printedAdapter.getEnabledCount() != 0){
            if(all){
                selectedAllPrintedCheckBox.setChecked(true);
                printedAdapter.setAllChecked(true);
            }else{
                selectedAllPrintedCheckBox.setChecked(false);
                printedAdapter.setAllChecked(false);
            }
            updatePrintButtonEnabled();
        }
    }

    /**
     * Enabled only when at least one printer is known, both adapters exist and at least one row is
     * checked in either list.
     */
    private void updatePrintButtonEnabled() {
        if(printerList == null
                || printerList.size() == 0
                || notPrintedAdapter == null
                || printedAdapter == null){
            printButton.setEnabled(false);
        }
        else if (notPrintedAdapter.isNoneChecked() && printedAdapter.isNoneChecked()){
            printButton.setEnabled(false);
        }
        else{
            printButton.setEnabled(true);
        }
    }

    /**
     * Selections from both lists go into one map keyed by line item id; checked rows without a
     * PrinterChoiceAdapter are left out, so they are neither printed nor reported as missing a
     * printer.
     */
    private Map<String /*LineItem Uuid*/, Set<String> /*Printer Uuids*/> getSelectedLineItemIdPrintersMap() {
        HashMap<String, Set<String>> itemPrintersMap = new HashMap<>();
        populateSelectedItemPrintersMap(itemPrintersMap, notPrintedAdapter);
        populateSelectedItemPrintersMap(itemPrintersMap, printedAdapter);
        return itemPrintersMap;
    }

    /**
     * A checked row whose printer choice has nothing selected still gets an entry with an empty
     * set, which printItems then rejects.
     */
    private static void populateSelectedItemPrintersMap(HashMap<String, Set<String>> itemPrintersMap, LineItemWithSelectedAdapter lineItemAdapter) {
        int itemCount = lineItemAdapter.getCount();
        for (int i=0; i<itemCount; i++) {
            if (lineItemAdapter.isChecked(i)) {
                String itemUuid = lineItemAdapter.getItem(i).getId();
                PrinterChoiceAdapter pca = lineItemAdapter.getPrinterChoiceAdapter(i);
                if (pca != null) {
                    itemPrintersMap.put(itemUuid, pca.getSelectedPrinterUids());
                }
            }
        }
    }

    /**
     * Rebuilt from scratch on every load; a null cursor keeps the previous map. Rows for the same
     * item under different tags are merged: (A, "p1,p2") and (A, "p2,p3") give A → {p1, p2, p3}.
     * An empty or null list string still adds the item with an empty set.
     */
    private void populateAllItemsToPrintersMap(Cursor allItemPrinterCursor) {
        if (allItemPrinterCursor != null) {
            allItemsToPrintersMap = new HashMap<>();
            if (allItemPrinterCursor.moveToFirst()) {
                int colIndexItemUuid = allItemPrinterCursor.getColumnIndex("item_uuid");
                int colIndexPrinterUidList = allItemPrinterCursor.getColumnIndex("printer_uid_list");
                do {
                    String itemUuid = allItemPrinterCursor.getString(colIndexItemUuid);
                    String printerUidListStr = allItemPrinterCursor.getString(colIndexPrinterUidList);
                    List<String> printerUidList = new ArrayList<>();
                    if (!TextUtils.isEmpty(printerUidListStr)) {
                        Collections.addAll(printerUidList, printerUidListStr.split(","));
                    }
                    Set<String> printerUidSet = allItemsToPrintersMap.get(itemUuid);
                    if (printerUidSet == null) {
                        printerUidSet = new HashSet<>();
                        allItemsToPrintersMap.put(itemUuid, printerUidSet);
                    }
                    printerUidSet.addAll(printerUidList);
                } while (allItemPrinterCursor.moveToNext());
            }
        }
    }

    /**
     * Only the not-printed list drops rows that end up with no preselected printer, and only when
     * choices were actually built; the printed list starts unselected anyway.
     */
    private void populatePrinterChoiceAdapters() {
        if (populatePrinterChoiceAdapter(notPrintedAdapter)) {
            notPrintedAdapter.deselectLineItemsWithNoSelectedPrinter();
        }
        populatePrinterChoiceAdapter(printedAdapter);
    }

    /**
     * Returns true only when the adapter, printers cursor and tag map are all present and the list
     * has rows; a missing input makes it clear the adapter's choices, and an empty list leaves
     * them untouched.
     */
    private boolean populatePrinterChoiceAdapter(LineItemWithSelectedAdapter lineItemAdapter) {
        boolean populated = false;
        if (lineItemAdapter != null && printersCursor != null && allItemsToPrintersMap != null) {
            int itemCount = lineItemAdapter.getCount();
            if (itemCount != 0) {
                ArrayList<PrinterChoiceAdapter> printerChoiceAdapters = new ArrayList<>(itemCount);
                for (int i=0; i<itemCount; i++) {
                    // Each row gets its own adapter over the shared cursor, so printer selections
                    // are kept per line item.
                    PrinterChoiceAdapter pca = new PrinterChoiceAdapter(getBaseContext(), printersCursor);
                    printerChoiceAdapters.add(pca);
                    LineItem lineItem = lineItemAdapter.getItem(i);

                    Set<String> printerUuids;
                    // Line items without an inventory item get null, so no printer is preselected
                    // for them.
                    if(lineItem.isNotNullItem()){
                        printerUuids = allItemsToPrintersMap.get(lineItem.getItem().getId());
                    }else{
                        printerUuids = null;
                    }
                    pca.setSelectedPrinterUids(printerUuids);
                }
                lineItemAdapter.setPrinterChoiceAdapters(printerChoiceAdapters);
                populated = true;
            }
        }
        else if (lineItemAdapter != null) {
            lineItemAdapter.setPrinterChoiceAdapters(null);
        }
        return populated;
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle bundle) {
        UnstableCursorLoader loader;
        switch(id)
        {
            case 0: {
                // Printers assigned to this category, sorted by name without regard to case.
                Uri printersUri = new PrinterContract.DeviceCategories.UriBuilder().account(getAccount()).build();
                loader = new UnstableCursorLoader(
                                        this, printersUri, null,
                                        "category=?",
                                        new String[]{category.toString()},
                                        "name COLLATE NOCASE ASC");
            }
            break;
            case 2: {
                Uri uri = InventoryContract.ItemTag.contentUriWithAccount(getAccount());

                // Comma-separated list of the printers tagged with the same tag as the item
                String columnExpressionPrinterUidList = "(SELECT group_concat(printer_uid,',') FROM printer_tag" +
                        " WHERE printer_tag.tag_uuid=item_tag.tag_uuid)";

                // One row per item-tag pair; the alias printer_uid_list is the column name
                // populateAllItemsToPrintersMap reads, and the ',' separator of group_concat is
                // what it splits on.
                String[] projection = new String[] {
                        "_id",
                        "item_uuid",
                        columnExpressionPrinterUidList + " AS printer_uid_list"
                };

                // No selection, so every item tag of the account is loaded.
                loader = new UnstableCursorLoader(this, uri, projection, null, null, null);
            }
            break;
            default: {
                ALog.d(this, "unknown id: %s", id);
                loader = null;
            }
            break;
        }
        return loader;
    }

    @Override
    public void onLoadFinished(Loader<Cursor> cursorLoader, Cursor cursor) {
        int id = cursorLoader.getId();
        switch(id)
        {
            case 0: {
                printersCursor = cursor;
                populatePrinterChoiceAdapters();
            }
            break;
            case 2: {
                populateAllItemsToPrintersMap(cursor);
                populatePrinterChoiceAdapters();
            }
            break;
            default: {
                ALog.d(this, "unknown id: %s", id);
            }
            break;
        }
    }

    @Override
    public void onLoaderReset(Loader<Cursor> cursorLoader) {
        int id = cursorLoader.getId();
        switch(id)
        {
            // The cursor is about to become unusable, so the reference is dropped and the rows'
            // printer choices are cleared through populatePrinterChoiceAdapters.
            case 0: {
                printersCursor = null;
                populatePrinterChoiceAdapters();
            }
            break;
            case 2: {
                // nothing to do
            }
            break;
            default: {
                ALog.d(this, "unknown id: %s", id);
            }
            break;
        }
    }

    /**
     * Called from the print button with the connector's printer list; each print job is marked to
     * set the printed flag on its items.
     */
    public void printItems(List<Printer> printers) {
        Order order = getOrder();
        Map<String /*LineItem*/, Set<String> /*printers*/> selectedLineItemIdPrintersMap = getSelectedLineItemIdPrintersMap();

        // If even one selected item has no printer, nothing is printed and the screen stays open
        // with a toast.
        if (mapContainsEmptyValueCollection(selectedLineItemIdPrintersMap)) {
            Toast.makeText(getBaseContext(), R.string.lineItemPrintItemMissingPrinter, Toast.LENGTH_LONG).show();
        }
        else {
            List<String> allLineItemIds = new ArrayList<>(selectedLineItemIdPrintersMap.keySet());
            // An order without line items prints nothing and the screen stays open.
            if(getOrder().isNotEmptyLineItems()) {
                // When every selected item has already been printed, the jobs carry FLAG_REISSUE;
                // if any selected item is new, they carry FLAG_NONE.
                int printerFlag = (OrderUtils.isAllItemsPrinted(order, allLineItemIds) ? PrintJob.FLAG_REISSUE : PrintJob.FLAG_NONE);

                // Inverted so each printer gets one job listing all of its items.
                Map<String /*Printer*/, Set<String> /*line item*/> selectedPrinterLineItemIdsMap = reverseMapSet(selectedLineItemIdPrintersMap);
                boolean allPrinted = true;
                for (Map.Entry<String /*Printer*/, Set<String> /*line item*/> entry : selectedPrinterLineItemIdsMap.entrySet()) {
                    PrintJob pj = new StaticOrderPrintJob.Builder()
                            .itemIds(new ArrayList<String>(entry.getValue()))
                            .markPrinted(true)
                            .order(order)
                            .flag(printerFlag)
                            .build();
                    boolean printed = false;
                    // Print the line items on the matching printer, if it can be found
                    for (Printer printer : printers) {
                        if (printer.getUniqueId().equals(entry.getKey())) {
                            printed = true;
                            pj.print(this, getAccount(), printer);
                            break;
                        }
                    }
                    if (!printed) {
                        allPrinted = false;
                    }
                }
                if (!allPrinted) {
                    ALog.w(this, "Unexpected: not all line items printed");
                }
                // Closes after every job is handed off, even when some printers could not be
                // matched.
                finish();
            }
        }
    }


    /**
     * Returns true at the first null or empty value collection; an empty map returns false.
     */
    private static <S,T> boolean mapContainsEmptyValueCollection(Map<S, ? extends Collection<T>> map) {
        boolean result = false;
        for (Collection<T> collection : map.values()) {
            if (collection == null || collection.size() == 0) {
                result = true;
                break;
            }
        }
        return result;
    }

    /**
     * Example: {L1: {P1, P2}, L2: {P2}} becomes {P1: {L1}, P2: {L1, L2}}. Each value set must be
     * non-null; printItems ensures this by running mapContainsEmptyValueCollection first.
     */
    private static Map</* P */ String, Set</* LI */ String>> reverseMapSet(Map</* LI */ String, Set<String /* P */>> inputMap) {
        Map</* P */ String, Set</* LI */ String>> outputMap = new HashMap<>();

        for (Map.Entry</* LI */ String, Set<String /* P */>> entry : inputMap.entrySet()) {
            for (/* P */ String inputValue : entry.getValue()) {
                Set</* LI */ String> outputSet = outputMap.get(inputValue);
                if (outputSet == null) {
                    outputSet = new HashSet<>();
                    outputMap.put(inputValue, outputSet);
                }
                outputSet.add(entry.getKey());
            }
        }
        return outputMap;
    }
}
