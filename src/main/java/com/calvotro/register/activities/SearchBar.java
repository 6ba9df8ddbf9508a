/*
 * Turns typed text and barcode scans into inventory items for an order. As the user types, the
 * autocomplete adapter runs SearchWithTagQueryProvider against the merchant's item content
 * provider and bolds the matched text in each suggestion. Picking a suggestion, pressing Enter or
 * Done, or receiving a barcode broadcast hands a product code to ITEM_LOADER, and onLoadFinished
 * then adds the single match, offers a choice for several, or opens the add-new-item screen for
 * none. The exclusion set and its SQL clause are shared state: the first non-empty filter builds
 * them under a lock on the set, the scan query reads the clause, and reset clears both.
 * registerBarcodeScanner and unregisterBarcodeScanner are meant to be called in pairs.
 */
package com.calvotro.register.activities;

import android.app.Activity;
import android.app.Fragment;
import android.app.LoaderManager;
import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.Loader;
import android.database.ContentObserver;
import android.database.Cursor;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.style.StyleSpan;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.Adapter;
import android.widget.AdapterView;
import android.widget.AutoCompleteTextView;
import android.widget.FilterQueryProvider;
import android.widget.ListAdapter;
import android.widget.SearchView;
import android.widget.SimpleCursorAdapter;
import android.widget.TextView;

import com.calvotro.common.analytics.ALog;
import com.calvotro.common.appcompat.views.ToolbarSearchView;
import com.calvotro.common.fragments.SelectItemDialogFragment;
import com.calvotro.common.util.KeyboardHelper;
import com.calvotro.common2.InventoryHelper;
import com.calvotro.common2.UnstableCursorLoader;
import com.calvotro.common2.orders.BaseOrderActivity;
import com.calvotro.common2.orders.OrderAnalytics;
import com.calvotro.provider.InventoryContract;
import com.calvotro.register.R;
import com.calvotro.register.interfaces.SearchBarInterface;
import com.calvotro.sdk.v1.merchant.Merchant;
import com.calvotro.sdk.v3.inventory.Item;
import com.calvotro.sdk.v3.inventory.PriceType;
import com.calvotro.sdk.v3.scanner.BarcodeResult;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

public class SearchBar implements LoaderManager.LoaderCallbacks<Cursor> {

  private Activity context;
  private Merchant merchant = null;
  private SimpleCursorAdapter searchAdapter;
  private AutoCompleteTextView searchTextView;
  private ContentObserver observer;
  private SearchView searchView;
  private InventoryHelper.ItemAdapter mItemAdapter;
  private Handler mHandler = new Handler();

  private SearchBarInterface.OnLineItemSelectedListener onItemSelectedListener;
  private BarcodeReceiver barcodeReceiver;
  private String lastScanned;
  private String lastScannedType;
  /**
   * Built once from itemsToExclude by the first non-empty filter query; onCreateLoader reads it
   * without taking the lock, so it is volatile.
   */
  private volatile String notInClause;

  private MenuItem menuItem;
  /**
   * Ids hidden by the service plan; its monitor also guards notInClause while the clause is built
   * and when reset clears it.
   */
  private Set<String> itemsToExclude = new HashSet<String>();

  /**
   * Id under which the product-code loader is started with restartLoader and later destroyed in
   * onLoadFinished.
   */
  static final int ITEM_LOADER = 22;

  /**
   * The context must be assigned before setSearchTextView, which reads its resources. searchBar
   * must be a ToolbarSearchView or SearchView, otherwise searchTextView stays null and init fails.
   */
  public SearchBar(Activity context, Merchant merchant, View searchBar,
      SearchBarInterface.OnLineItemSelectedListener listener) {
    this.context = context;
    this.merchant = merchant;
    this.setSearchTextView(searchBar);

    this.onItemSelectedListener = listener;

    init();
  }

  /**
   * Builds a new adapter and new listeners; reset calls this again, so the earlier adapter is
   * replaced, not reused.
   */
  private void init() {

    mItemAdapter = new InventoryHelper.ItemAdapter();

    searchAdapter = new SimpleCursorAdapter(context,
        R.layout.item_autocomplete_item, null, new String[] { "name",
            "code", "price" }, new int[] { R.id.text1,
            R.id.text2, R.id.text3 }, 0);

    searchAdapter.setViewBinder(new SimpleCursorAdapter.ViewBinder() {

      // Bolds each non-overlapping, case-insensitive match. For "Banana" and "an", the matches at
      // 1 and 3 get bold over [1,3) and [3,5); indexOf from 5 then returns -1 and the loop ends.
      // An empty pattern skips the loop and returns the text unstyled.
      private Spannable getHighlightedString(String wholeName, String pattern) {
        SpannableStringBuilder highlightedString = new SpannableStringBuilder(wholeName);
        int startIdx = 0;
        while (pattern.length() > 0 && startIdx >= 0 && startIdx < highlightedString.length()) {
          startIdx = wholeName.toLowerCase().indexOf(pattern.toLowerCase(), startIdx);
          if (startIdx != -1) {
            highlightedString.setSpan(new StyleSpan(Typeface.BOLD), startIdx, startIdx + pattern.length(),
                Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            startIdx = startIdx + pattern.length();
          }
        }
        return highlightedString;
      }

      @Override
      public boolean setViewValue(View view, Cursor cursor, int columnIndex) {
        switch (view.getId()) {
          case R.id.text1: {
            TextView textView = (TextView) view;

            // With stock tracking on, the name carries the stock count, for example "Flour (2.5
            // kg)".
            String itemName = getItemName(cursor, merchant.isTrackStockEnabled());
            String pattern = searchTextView.getText().toString();

            textView.setText(getHighlightedString(itemName, pattern));

            return true;
          }
          case R.id.text2: {
            TextView codesTV = (TextView) view.findViewById(R.id.prodCode);
            View codeLabelTV = view.findViewById(R.id.prodCodeLabel);

            TextView labelTV = (TextView) view.findViewById(R.id.label);
            View labelLabelTV = view.findViewById(R.id.labelLabel);

            TextView skuTV = (TextView) view.findViewById(R.id.sku);
            View skuLabelTV = view.findViewById(R.id.skuLabel);

            String pattern = searchTextView.getText().toString();

            // Tag and SKU rows appear only when they contain the typed text. The product code row
            // appears whenever a code exists, with matches bolded.
            String tagName = cursor.getString(cursor.getColumnIndex("tag_name_list"));
            if (tagName != null && tagName.length() > 0 && pattern.length() > 0
                && tagName.toLowerCase().contains(pattern.toLowerCase())) {
              labelTV.setVisibility(View.VISIBLE);
              labelLabelTV.setVisibility(View.VISIBLE);

              labelTV.setText(getHighlightedString(tagName, pattern));
            } else {
              labelTV.setVisibility(View.GONE);
              labelLabelTV.setVisibility(View.GONE);
            }

            String skuName = cursor.getString(cursor.getColumnIndex("sku"));
            if (skuName != null && skuName.length() > 0 && skuName.toLowerCase().contains(pattern.toLowerCase())) {
              skuTV.setVisibility(View.VISIBLE);
              skuLabelTV.setVisibility(View.VISIBLE);
              skuTV.setText(getHighlightedString(skuName, pattern));
            } else {
              skuTV.setVisibility(View.GONE);
              skuLabelTV.setVisibility(View.GONE);
            }

            String codeName = cursor.getString(cursor.getColumnIndex("code"));
            if (codeName != null && codeName.length() > 0) {
              codesTV.setText(getHighlightedString(codeName, pattern));
              codesTV.setVisibility(View.VISIBLE);
              codeLabelTV.setVisibility(View.VISIBLE);
            } else {
              codesTV.setVisibility(View.GONE);
              codeLabelTV.setVisibility(View.GONE);
            }
            return true;
          }
          case R.id.text3: {
            if (view instanceof TextView) {
              TextView textView = (TextView) view;
              String priceStr = RegisterUtil.getPriceString(context, merchant.getCurrency(), cursor);
              textView.setText(priceStr);
            }
            return true;
          }
        }

        // Any other view id falls back to the adapter's default binding.
        return false;
      }
    });

    searchAdapter.setFilterQueryProvider(new FilterQueryProvider() {

      @Override
      public Cursor runQuery(CharSequence constraints) {
        Cursor cursor = null;

        if (context != null) {
          SearchWithTagQueryProvider searchWithTagQueryProvider = new SearchWithTagQueryProvider(constraints);
          cursor = searchWithTagQueryProvider.query(context.getContentResolver());
        }

        return cursor;
      }

    });

    searchAdapter.setCursorToStringConverter(new SimpleCursorAdapter.CursorToStringConverter() {

      @Override
      public CharSequence convertToString(Cursor cursor) {
        // Gives the name column as the text for a picked row; onItemClick clears the field
        // afterwards.
        return cursor.getString(cursor.getColumnIndex("name"));
      }
    });

    searchTextView.setAdapter(searchAdapter);
    // Suggestions start after one typed character.
    searchTextView.setThreshold(1);

    // on item selected listener
    searchTextView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

      @Override
      public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        Adapter obj = parent.getAdapter();
        // Clicks are acted on only while this adapter is the one attached to the view.
        if (obj != null && obj == searchAdapter) {
          Cursor c = searchAdapter.getCursor();
          if ((c != null) && c.moveToPosition(position)) {
            try {
              final Item item = mItemAdapter.getObjectFromCursor(c);

              // The listener call, clearing and keyboard hiding run later from mHandler's queue,
              // not inside the click callback. The exclusion is checked again there.
              mHandler.post(new Runnable() {

                @Override
                public void run() {
                  if (itemsToExclude == null || !isExcluded(item.getId())) {
                    onItemSelectedListener.onLineItemSelected(item);

                    searchTextView.setText("");
                    searchTextView.clearFocus();
                    KeyboardHelper.hideKeyboard(searchTextView, context);

                    if (menuItem != null) {
                      menuItem.collapseActionView();
                    }
                  }
                }
              });

            } catch (Exception e) {
              e.printStackTrace();
            }
          }
        }
      }
    });
    enableBarcodeScanner();
  }

  public void requestFocus() {
    searchTextView.requestFocus();
  }

  public boolean hasFocus() {
    return searchTextView.hasFocus();
  }

  private void initItemsToExclude() {
    // Each plan flag that is off adds its group of ids, fetched for the merchant's account. Once
    // notInClause exists, nothing is queried again until reset. Runs under the itemsToExclude lock
    // from getSelection and assumes the context is a BaseRegisterActivity.
    if (!((BaseRegisterActivity) context).getServicePlan().isShowCustomModifiers() && notInClause == null) {
      Set<String> itemWithModifiers = RegisterUtil.getItemsWithModifiers(context, merchant.getAccount());
      if (itemWithModifiers != null) {
        itemsToExclude.addAll(itemWithModifiers);
      }
    }
    if (!((BaseRegisterActivity) context).getServicePlan().isShowItemVariants() && notInClause == null) {
      Set<String> itemWithVariants = RegisterUtil.getItemsWithVariants(context, merchant.getAccount());
      if (itemWithVariants != null) {
        itemsToExclude.addAll(itemWithVariants);
      }
    }
    if (!((BaseRegisterActivity) context).getServicePlan().isShowPerUnitItems() && notInClause == null) {
      Set<String> perUnitItems = RegisterUtil.getPerUnitItems(context, merchant.getAccount());
      if (perUnitItems != null) {
        itemsToExclude.addAll(perUnitItems);
      }
    }
  }

  private boolean isExcluded(Object id) {
    synchronized (itemsToExclude) {
      return itemsToExclude.contains(id);
    }
  }

  /**
   * Appends the stock text in parentheses only when tracking is on and the text isn't empty. A
   * null quantity leaves the plain name.
   */
  private static String getItemName(Cursor cursor, boolean isTrackingStock) {
    String itemName = cursor.getString(cursor.getColumnIndexOrThrow("name"));
    if (isTrackingStock) {
      int priceTypeColIndex = cursor.getColumnIndexOrThrow("price_type");
      int unitnameColIndex = cursor.getColumnIndexOrThrow("unit_name");
      int quantityColIndex = cursor.getColumnIndexOrThrow("quantity");
      String qtyStr = buildQuantityString(cursor, priceTypeColIndex, unitnameColIndex, quantityColIndex);
      if (!TextUtils.isEmpty(qtyStr)) {
        itemName += " (" + qtyStr + ")";
      }
    }
    return itemName;
  }

  /**
   * price_type holds the PriceType ordinal. Only PER_UNIT items get the unit name after the
   * formatted count, for example 2.5 and "kg" give the formatted 2.5 followed by " kg".
   */
  private static String buildQuantityString(Cursor cursor, int priceTypeColIndex, int unitnameColIndex,
      int quantityColIndex) {
    String qtyStr = "";
    if (!cursor.isNull(quantityColIndex)) { // Item stock count
      qtyStr = RegisterUtil.QUANTITY_FORMAT.format(cursor.getDouble(quantityColIndex));
      if (PriceType.values()[cursor.getInt(priceTypeColIndex)] == PriceType.PER_UNIT) { // Item price_type
        String unitName = cursor.getString(unitnameColIndex);
        qtyStr += " " + unitName;
      }
    }
    return qtyStr;
  }

  /**
   * Reattaches the adapter and threshold that init set, without rebuilding them.
   */
  public void updateSearchTextView() {
    searchTextView.setAdapter(searchAdapter);
    searchTextView.setThreshold(1);
  }

  public void enableBarcodeScanner() {
    // Fires for every key event with the Enter code, key down and key up alike. After the first
    // one clears the text, a later one finds it empty and only hides the keyboard.
    View.OnKeyListener keyListener = new View.OnKeyListener() {

      @Override
      public boolean onKey(View v, int keyCode, KeyEvent event) {
        boolean handled = false;
        boolean isFinished = keyCode == KeyEvent.KEYCODE_ENTER;

        if (v == searchTextView && isFinished) {
          handleProductEntered(v);
          handled = true;
        }
        return handled;
      }
    };

    searchTextView.setOnKeyListener(keyListener);
    searchTextView.setOnEditorActionListener(new TextView.OnEditorActionListener() {

      @Override
      public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
        boolean handled = false;

        // The soft keyboard's Done action starts the same lookup as a hardware Enter.
        if (EditorInfo.IME_ACTION_DONE == actionId) {
          handleProductEntered(v);
          handled = true;
        }
        return handled;
      }
    });
  }

  private void handleProductEntered(View v) {
    // Newlines are stripped, so a scanner that types the code and then Enter still gives the bare
    // code.
    String prodCode = ((TextView) v).getText().toString().replace("\n", "");
    // A code needs at least two characters: "A" is dropped, the field is cleared and the keyboard
    // hidden. Longer codes restart ITEM_LOADER, which drops any earlier result for the same id.
    if (prodCode.length() > 1) {
      Bundle b = new Bundle();
      b.putString("prodCode", prodCode);
      context.getLoaderManager().restartLoader(ITEM_LOADER, b, this);
      searchTextView.getText().clear();
    } else {
      searchTextView.getText().clear();
      KeyboardHelper.hideKeyboard(searchTextView, context);
    }
  }

  /**
   * Receives barcode broadcasts while registered. The code is trimmed and sent, with the scan type
   * when present, to the same loader as a typed code.
   */
  private class BarcodeReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
      BarcodeResult barcodeResult = new BarcodeResult(intent);
      if (barcodeResult.isBarcodeAction()) {

        String code = barcodeResult.getBarcode();
        if (code != null) {
          code = code.trim();
          OrderAnalytics.itemScanned(context, merchant, code);
          Bundle b = new Bundle();
          b.putString("prodCode", code);

          String type = barcodeResult.getType();

          if (type != null) {
            b.putString("type", type);
          }

          // The onReceive parameter named context hides the field, so the activity is reached
          // through SearchBar.this.
          SearchBar.this.context.getLoaderManager().restartLoader(ITEM_LOADER, b, SearchBar.this);
        }
      }
    }
  }

  public void registerBarcodeScanner() {
    // The null check stops a second registration. unregisterBarcodeScanner nulls the field so the
    // receiver can be registered again.
    if (context != null && barcodeReceiver == null) {
      barcodeReceiver = new BarcodeReceiver();
      ALog.d(this, "Registering barcode receiver");
      context.registerReceiver(barcodeReceiver, new IntentFilter(
          "com.calvotro.BarcodeBroadcast"));
    }
  }

  public void unregisterBarcodeScanner() {
    if (context != null && barcodeReceiver != null) {
      ALog.d(this, "Unregistering barcode receiver");
      context.unregisterReceiver(barcodeReceiver);
      barcodeReceiver = null;
    }

  }

  /**
   * Builds the filter query for one constraint. The typed text is matched against name, group
   * name, tag list, code and SKU, hidden items are left out, and the plan-excluded ids are added
   * when a clause exists.
   */
  private class SearchWithTagQueryProvider {

    private CharSequence args;

    private SearchWithTagQueryProvider(CharSequence constraints) {
      args = constraints;
    }

    public Uri getUri() {
      return InventoryContract.Item.contentUriWithAccount(merchant.getAccount());
    }

    public String[] getProjection() {
      // appends the item's comma-separated tag names as an extra column
      String tagSubQuery = "(SELECT group_concat(name,', ') FROM tag JOIN item_tag ON tag.uuid=tag_uuid AND item_uuid=item.uuid) AS tag_name_list";
      String[] origProj = RegisterUtil.ITEM_GROUPS_AND_ITEMS_PROJECTION;
      // Copies the shared projection and adds one slot, so RegisterUtil's array is left unchanged.
      String[] newProj = Arrays.copyOf(origProj, origProj.length + 1);
      newProj[origProj.length] = tagSubQuery;
      return newProj;
    }

    public String getSelection() {
      String selection = null;
      // An empty constraint gives a null selection and null arguments, so the provider is asked
      // for every item.
      if (args != null && !TextUtils.isEmpty(args)) {
        String clause;
        synchronized (itemsToExclude) {
          // Building the set, then the clause, then reading it all happen under one lock, so a
          // concurrent reset cannot clear the set halfway through.
          initItemsToExclude();
          if (itemsToExclude != null && !itemsToExclude.isEmpty() && notInClause == null) {
            notInClause = RegisterUtil.getNotInClause(itemsToExclude);
          }
          clause = notInClause;
        }
        if (clause != null) {
          selection = "(name like ? OR item_group_name like ? OR tag_name_list like ? OR code like ? OR sku like ?)"
              + " AND (hidden IS NOT 1) AND " + clause;
        } else {
          selection = "(name like ? OR item_group_name like ? OR tag_name_list like ? OR code like ? OR sku like ?)"
              + " AND (hidden IS NOT 1)";
        }
      }
      return selection;
    }

    public String[] getSelectionArgs() {
      String[] selectionArgs = null;
      if (args != null && !TextUtils.isEmpty(args)) {
        // One argument for each of the five placeholders. "ban" becomes "%ban%", which matches the
        // text anywhere in the column.
        String anyContentMatch = "%" + args + "%";
        selectionArgs = new String[] { anyContentMatch, anyContentMatch, anyContentMatch, anyContentMatch,
            anyContentMatch };
      }
      return selectionArgs;
    }

    public String getOrder() {
      return "name COLLATE NOCASE ASC";
    }

    public Cursor query(ContentResolver cr) {
      return cr.query(getUri(), getProjection(), getSelection(), getSelectionArgs(), getOrder());
    }
  }

  @Override
  public Loader<Cursor> onCreateLoader(int id, Bundle args) {

    // With no arguments the pattern becomes "% %", which matches values that contain a space.
    String prodCode = " ";
    if (args != null) {
      prodCode = args.getString("prodCode");
      lastScanned = prodCode;
      lastScannedType = args.getString("type", null);
    }

    prodCode = "%" + prodCode + "%";

    String selection;

    // Uses the exclusion clause only if a typed filter has already built it. After a reset, and
    // before any typing, scans are not narrowed. This query searches name, code and SKU, not tags
    // or group names.
    if (notInClause != null) {
      selection = "((name like ?) OR (code like ?) OR (sku like ?)) AND (hidden IS NOT 1 AND " + notInClause + ")";
    } else {
      selection = "((name like ?) OR (code like ?) OR (sku like ?)) AND (hidden IS NOT 1)";
    }

    return new UnstableCursorLoader(context,
        InventoryContract.Item.contentUriWithAccount(merchant.getAccount()),
        RegisterUtil.ITEM_GROUPS_AND_ITEMS_PROJECTION, selection,
        new String[] { prodCode, prodCode, prodCode }, "name COLLATE NOCASE ASC");
  }

  @Override
  public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
    // Acts only when the hosting activity implements SearchBarInterface. The single-match path
    // also casts it to BaseOrderActivity.
    if (context instanceof SearchBarInterface) {
      if (loader.getId() == ITEM_LOADER) {
        Fragment frag = context.getFragmentManager().findFragmentByTag("dialog");
        // If the selection dialog is already open, it gets the new cursor and the scanned code as
        // its title instead of a new decision.
        if (frag != null && frag instanceof SelectItemDialogFragment) {
          ((SelectItemDialogFragment) frag).swapCursor(data);
          ((SelectItemDialogFragment) frag).updateTitle(lastScanned);
        } else {
          try {
            // A single match also goes to the dialog while the add-new-item screen is showing, so
            // it is not added straight away.
            if (data.getCount() > 1
                || (data.getCount() == 1 && ((SearchBarInterface) context).isAddNewItemFragmentVisible())) {
              ((SearchBarInterface) context).showSelectItemDialog(data, lastScanned, onItemSelectedListener);
            } else if (data.getCount() == 1 && data.moveToFirst()) {
              final Item item = mItemAdapter.getObjectFromCursor(data);

              mHandler.post(new Runnable() {

                @Override
                public void run() {
                  if (itemsToExclude == null || !isExcluded(item.getId())) {
                    onItemSelectedListener.onLineItemSelected(item);
                    ((BaseOrderActivity)context).refreshActivity();
                  }
                }
              });
              // Destroying the loader stops the same result from being delivered again. The next
              // code starts a fresh query through restartLoader.
              context.getLoaderManager().destroyLoader(ITEM_LOADER);

            } else {
              loader.stopLoading();

              // With no match, every code except one typed "qr_code" opens the add-new-item screen
              // prefilled with it. A QR scan with no match does nothing more.
              if (!"qr_code".equals(lastScannedType)) {
                mHandler.post(new Runnable() {
                  @Override
                  public void run() {
                    KeyboardHelper.hideKeyboard(searchTextView, context);
                    ((SearchBarInterface) context).showAddNewItemFragment(lastScanned);
                  }
                });
              }
              context.getLoaderManager().destroyLoader(ITEM_LOADER);
            }
          } catch (Exception e) {
            ALog.e(this, e, "Error querying from database");
          }
        }
      }
    }
  }

  @Override
  public void onLoaderReset(Loader<Cursor> loader) {
    if (loader.getId() == ITEM_LOADER) {
      Fragment frag = context.getFragmentManager().findFragmentByTag("dialog");
      if (frag != null && frag instanceof SelectItemDialogFragment) {
        ((SelectItemDialogFragment) frag).swapCursor(null);
      }

      if (observer != null) {
        context.getContentResolver().unregisterContentObserver(observer);
      }
      observer = loader.new ForceLoadContentObserver();
    }
  }

  /**
   * Clearing under the lock makes the next non-empty filter rebuild both the set and the clause
   * from the current plan.
   */
  public void reset() {
    synchronized (itemsToExclude) {
      notInClause = null;
      itemsToExclude.clear();
    }
    init();
  }

  public void setSearchTextView(View searchBar) {
    // ToolbarSearchView exposes its text view directly. A platform SearchView is searched for its
    // inner text field by framework id, and its outer view is made non-focusable.
    if (searchBar instanceof ToolbarSearchView) {
      searchTextView = ((ToolbarSearchView) searchBar).getAutoCompleteTextView();
      searchTextView.setDropDownWidth(context.getResources().getDimensionPixelSize(R.dimen.search_view_suggestion_width));
    } else if (searchBar instanceof SearchView) {
      searchView = (SearchView) searchBar;
      searchView.setFocusable(false);
      searchView.setFocusableInTouchMode(false);
      int autoCompleteTextViewID = searchBar.getContext()
          .getResources()
          .getIdentifier("android:id/search_src_text", null, null);
      searchTextView = (AutoCompleteTextView) searchBar.findViewById(autoCompleteTextViewID);
      View anchor = searchView.findViewById(searchTextView.getDropDownAnchor());
      if (anchor != null) {
        // The fixed drop-down width is set again on every layout of the anchor view.
        anchor.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
          @Override
          public void onLayoutChange(View v, int left, int top, int right, int bottom,
              int oldLeft, int oldTop, int oldRight, int oldBottom) {
            searchTextView.setDropDownWidth(context.getResources()
                .getDimensionPixelSize(R.dimen.search_view_suggestion_width));
          }
        });
      }
    }
  }

  /**
   * When set, this action view collapses after a suggestion is picked.
   */
  public void setActionMenuButton(MenuItem item) {
    menuItem = item;
  }

  /**
   * changeCursor(null) closes the adapter's current cursor.
   */
  public void onDestroy() {
    if (searchTextView != null) {
      ListAdapter adapter = searchTextView.getAdapter();
      if (adapter != null && adapter instanceof SimpleCursorAdapter) {
        SimpleCursorAdapter simpleCursorAdapter = (SimpleCursorAdapter) adapter;
        simpleCursorAdapter.changeCursor(null);
      }
    }
  }

}
