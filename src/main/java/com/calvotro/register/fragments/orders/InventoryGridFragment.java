/*
 * Shows the merchant's inventory so a register user can add items to the current order, either as
 * a grid of categories that opens into an item grid or as one flat list. On setup completion a
 * background count decides whether the inventory is large, which can raise a warning dialog and
 * limits the first list load, and then the category loader starts. When categories finish loading,
 * an empty result or list mode falls through to the item loader, whose cursor feeds the item
 * adapter. Clicks go through handleInventoryClick, which opens a variant dialog for item groups or
 * adds a single item with the quantity chosen on the picker buttons. The view mode, the clicked
 * category id and the selected quantity are fields shared by the loaders, adapters and click
 * handlers, and two preference files keep the view mode and the button quantities across launches.
 */
package com.calvotro.register.fragments.orders;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DialogFragment;
import android.app.LoaderManager;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.Loader;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.database.ContentObserver;
import android.database.Cursor;
import android.database.CursorWrapper;
import android.database.MatrixCursor;
import android.database.MergeCursor;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.LayerDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.SystemClock;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Adapter;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CursorAdapter;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.calvotro.common.analytics.ALog;
import com.calvotro.common.appcompat.KeyPadDialogFragment;
import com.calvotro.common.appcompat.views.ToolbarSearchViewMenuItemBuilder;
import com.calvotro.common.metrics.Timers;
import com.calvotro.common.util.KeyboardHelper;
import com.calvotro.common.util.Utils;
import com.calvotro.common.views.CursorWithData;
import com.calvotro.common.views.GroupCursor;
import com.calvotro.common.views.KeyPadView3;
import com.calvotro.common2.CheckPermissionTask;
import com.calvotro.common2.ConnectorSafeAsyncTask;
import com.calvotro.common2.InventoryHelper;
import com.calvotro.common2.MenuBuilder;
import com.calvotro.common2.UnstableCursorLoader;
import com.calvotro.common2.clover.Clover;
import com.calvotro.common2.orders.BaseOrderFragment;
import com.calvotro.common2.orders.v3.LineItemUtils;
import com.calvotro.provider.InventoryContract;
import com.calvotro.register.R;
import com.calvotro.register.activities.BaseRegisterActivity;
import com.calvotro.register.activities.ItemSelectActivity;
import com.calvotro.register.activities.RegisterUtil;
import com.calvotro.register.activities.SearchBar;
import com.calvotro.register.interfaces.ActionBarMenuInterface;
import com.calvotro.register.interfaces.ActionBarTitleInterface;
import com.calvotro.register.interfaces.SearchBarInterface;
import com.calvotro.sdk.util.Platform;
import com.calvotro.sdk.v3.employees.Employee;
import com.calvotro.sdk.v3.inventory.Item;
import com.calvotro.sdk.v3.inventory.PriceType;
import com.calvotro.sdk.v3.merchant.Setting;
import com.calvotro.sdk.v3.merchant.SettingName;
import com.calvotro.sdk.v3.merchant.SettingsConnector;
import com.calvotro.sdk.v3.order.LineItem;
import com.calvotro.sdk.v3.order.Order;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Currency;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Random;
import java.util.Set;

/**
 * Loader callbacks serve exactly two ids, CATEGORY_LOADER_ID and ITEM_LOADER_ID. Views are bound
 * in onActivityCreated, before onSetupComplete starts any load, so the adapters and grids already
 * exist when results arrive.
 */
public class InventoryGridFragment extends BaseOrderFragment implements
    LoaderManager.LoaderCallbacks<Cursor>, ActionBarMenuInterface, ActionBarTitleInterface, SearchBarInterface.OnLineItemSelectedListener {
  private GridView mCategoryGridView;
  private GridView mItemGridView;
  private Menu mMenu;

  private Currency mCurrency;
  private EmployeeListener employeeListener;
  private Handler mHandler;
  private InventoryHelper.ItemAdapter mItemAdapter;

  private SearchBar searchBar;
  private View searchView;

  private ProgressBar listViewProgressBar;
  private View listViewLayout;
  private ListView listView;
  private TextView emptyListTextView;

  private Button mQuantity1;
  private Button mQuantity2;
  private Button mQuantity3;
  private Button mQuantity4;
  private Button mQuantity5;
  private Button mQuantity6;
  private Button mQuantity7;
  private Button mQuantity8;
  private Button mQuantity9;
  private Button mQuantity10;
  private Button mQuantity11;
  private Button mQuantity12;
  private Button mQuantity13;
  private Button mQuantity14;
  private Button mQuantity15;
  private Button mQuantity16;
  private Button mQuantityCustom;
  private Button mSelectedButton;
  private TextView mQuantityLabel;
  private LinearLayout mQuantityButtonsLayout;
  private View mQuantityButtonsDivider;
  private boolean showQuantityPicker;

  private int mQuantity = 1;
  private int mQuantityCustomValue = 1;
  /**
   * Maps each numbered quantity button's view id to the quantity it applies. Values come from the
   * "quantities" preferences, or from the button's numeric tag when nothing is stored.
   */
  private final Map<Integer, Integer> mQuantityPairs = new HashMap<>();
  /**
   * Filled once in onCreate and read by displayDropdown. The custom button uses index 0 and each
   * numbered button uses its own number, so 17 entries are expected.
   */
  private final ArrayList<Integer> mQuantityVisibility = new ArrayList<>();
  private List<Button> mQuantityButtons = new ArrayList<>();
  /**
   * Position of the last clicked or long-clicked item cell. getDialogCursor uses it after a reload
   * to find the same group again for an open variant dialog.
   */
  private int mGridItemPosition = -1;

  private SharedPreferences mSharedPreferences;

  private AlertDialog largeInventoryWarningOnLaunchDialog;

  /**
   * Reseeded with each category id's hash before drawing a color, so a given category always gets
   * the same badge color.
   */
  private final static Random random = new Random();

  private final static int CATEGORY_LOADER_ID = 20;
  private final static int ITEM_LOADER_ID = 21;

  private CursorAdapter categoryAdapter;
  private ItemAdapter itemAdapter;

  /**
   * True only when the category loader returned rows while in grid mode. It gates canGoBack,
   * showInventory and the jump back to the category grid after an item is added.
   */
  private boolean hasCategories = false;
  private boolean hasInventoryPermission;
  /**
   * Result of the background count in onSetupComplete, which stays false until that task finishes.
   * It limits the first item load to 300 rows and triggers the grid warnings.
   */
  private boolean largeInventory = false;
  private boolean isEmptyInventory;

  private String fragmentTitle;
  private String currentCategory;
  /**
   * Id used to build the item loader: "default" loads every item, and any other value is a
   * category uuid whose items are loaded. The category click handler compares against it to skip
   * reloading the same category.
   */
  private String layoutClickedId;
  private ItemAddedFragment itemAddedFragment;
  private boolean insideCategory;
  /**
   * Set while a search result is shown, so that clearing the query reloads the categories only
   * once.
   */
  private boolean searchShown;

  /**
   * Caches of item ids that the service plan does not allow. A null value means the set was never
   * fetched. onCloverChanged clears all three, so the next item load fetches them again.
   */
  private Set<String> itemsWithModifiers;
  private Set<String> itemsWithVariants;
  private Set<String> perUnitItems;

  private View emptyInventoryContainer;

  private final ModifierGroupCreator mModifierGroupCreator = new ModifierGroupCreator();

  /**
   * Does nothing before the search bar exists, and skips requestFocus when the bar already has
   * focus.
   */
  public void requestSearchBarFocus() {
    if (searchBar != null) {
      if (searchBar.hasFocus()) {
        return;
      }
      searchBar.requestFocus();
    }
  }

  @Override
  public MenuBuilder setupMenu(final Activity context, MenuBuilder menuBuilder) {
    KeyboardHelper.hideKeyboard(getView(), context);
    if (menuBuilder == null) {
      menuBuilder = MenuBuilder.createEmpty(context);
    }

    // Add the ToolbarSearchViewMenuItem
    menuBuilder.addCustomMenuItem(new ToolbarSearchViewMenuItemBuilder(
            new ToolbarSearchViewMenuItemBuilder.Callback() {
              @Override
              public String getQueryString() {
                return null;
              }

              @Override
              public void onQueryChanged(String newQuery) {
                // Typed text lists the matching items; clearing it after a search reloads the
                // categories, as at the start.
                if (!TextUtils.isEmpty(newQuery)) {
                  Bundle args = new Bundle();
                  args.putString("search", newQuery);
                  getLoaderManager().restartLoader(ITEM_LOADER_ID, args, InventoryGridFragment.this);
                  showItems();
                  searchShown = true;
                } else if (searchShown) {
                  searchShown = false;
                  getLoaderManager().restartLoader(CATEGORY_LOADER_ID, null, InventoryGridFragment.this);
                }
              }

              @Override
              public String getHint() {
                return context.getString(R.string.search_hint);
              }

              @Override
              public Activity getContext() {
                return context;
              }
            }));

    menuBuilder.addCustomMenuItem(new MenuBuilder.MenuItemBuilder() {
      @Override
      public int getMenuItemId() {
        // A fixed id of 0, because this builder only inflates R.menu.register_menu into the menu
        // and does not stand for one item.
        return 0;
      }

      @Override
      public void createMenuItem(Activity context, Menu menu, MenuItem oldMenuItem) {
        context.getMenuInflater().inflate(R.menu.register_menu, menu);
      }
    });
    return menuBuilder;
  }

  private RegisterUtil registerUtil = new RegisterUtil();

  @Override
  public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
    super.onCreateOptionsMenu(menu, inflater);
    mMenu = menu;
    MenuItem searchMenuItem = menu.findItem(R.id.menu_search);
    if (searchMenuItem != null) {
      searchView = searchMenuItem.getActionView();
    }
    if (searchBar != null && searchView != null) {
      searchBar.setSearchTextView(searchView);
      searchBar.setActionMenuButton(searchMenuItem);
      searchBar.reset();
    }
  }

  @Override
  public void onPrepareOptionsMenu(Menu menu) {
    super.onPrepareOptionsMenu(menu);

    MenuItem discounts = menu.findItem(R.id.menu_order_discounts);
    MenuItem clearOrder = menu.findItem(R.id.menu_clear_order);
    MenuItem taxes = menu.findItem(R.id.menu_taxes_charges);
    MenuItem saveOrder = menu.findItem(R.id.menu_save_order);
    MenuItem viewByCategory = menu.findItem(R.id.menu_view_by_category);

    MenuItem testMode = menu.findItem(R.id.menu_test_mode);
    Order order = null;
    if (getActivity() != null) {
      order = getOrder();
    }
    if (taxes != null && getOrderActivity() != null && isSetupComplete()) {
      // if service charges are not shown, the title is just taxes
      boolean isServiceChargeEnable = getOrderActivity().getServicePlan().isShowServiceCharges();
      taxes.setTitle(isServiceChargeEnable ? R.string.menuTaxesCharges : R.string.menuTaxes);
    }
    if (discounts != null) {
        discounts.setEnabled(order != null && (order.isNotEmptyLineItems() || order.hasDiscounts()));
    }
    if (taxes != null) {
      taxes.setEnabled(order != null && (order.isNotEmptyLineItems() || order.getTaxRemoved() || order.isNotNullServiceCharge()));
    }
    if (saveOrder != null) {
      saveOrder.setEnabled(order != null && order.isNotEmptyLineItems());
    }

    // Don't allow clearing the order if there is nothing to clear.
    // And, if this is allowed, then we need to check permissions
    boolean isAllow = false;
    if (order != null) {
      // Enable Clear Order if...
      isAllow = (order.isNotEmptyLineItems() || !TextUtils.isEmpty(order.getNote()) || order.isNotNullDiscounts() || order.isNotNullServiceCharge() || order.getTaxRemoved());
      // Even when the order has something to clear, the item stays disabled unless the active
      // employee holds the "DELETE_ORDERS" permission.
      if(isAllow) isAllow = getCommonActivity().getPermissionsChecker().isAllowed("DELETE_ORDERS");
    }
    if(clearOrder != null) clearOrder.setEnabled(isAllow);
    updateCashDrawMenuItem(menu.findItem(R.id.menu_open_cash_drawer));


    if(viewByCategory!=null){
      // Visible in list mode, or in grid mode while no category is open. The title names the mode
      // the toggle switches to, not the current one.
      viewByCategory.setVisible(viewMode == ViewMode.LIST || !canGoBack());
      if (viewMode == ViewMode.LIST) {
          viewByCategory.setTitle(R.string.menuViewByCategory);
      } else {
          viewByCategory.setTitle(R.string.menuViewAllItems);
      }
    }
    // The test-mode item is removed inside ItemSelectActivity, without the "TURN_ON_OFF_TEST_MODE"
    // permission, when no merchant setting object is present, and on the two checked device types
    // unless test mode is already on. Otherwise its title offers the opposite of the current test
    // state.
    if ((this.getActivity()instanceof  ItemSelectActivity)
        ||  !getCommonActivity().getPermissionsChecker().isAllowed("TURN_ON_OFF_TEST_MODE") //Permission Check
        || clover == null
        || ((Platform.isCloverMobile() || Platform.isCloverMini()) && !clover.isTesting())) {//Test Mode
      menu.removeItem(R.id.menu_test_mode);
    } else {
      if(testMode!=null){
        testMode.setTitle(clover.isTesting() ? R.string.menuRemoveTestMode : R.string.menuTurnOnTestMode);
      }
    }

  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    // Handle presses on the action bar items
    switch (item.getItemId()) {
        case R.id.menu_search:
          if (searchBar != null) {
            searchBar.reset();
          }
          break;
      case R.id.menu_view_by_category:
        toggleViewMode();
        break;
    }
    return super.onOptionsItemSelected(item);
  }

  @Override
  public void onLineItemSelected(Item item) {
    registerUtil.handleItemSelection((BaseRegisterActivity) getActivity(), item , mQuantity);
    PriceType priceType = item.getPriceType();
    // Per-unit and variable-price items need more input after selection, so the return to the
    // category grid is posted rather than run at once.
    showCategoryOrInventoryView(priceType == PriceType.PER_UNIT || priceType == PriceType.VARIABLE);

    mQuantity = 1;
    mSelectedButton = mQuantity1;

    updateQuantityButtons();
  }

  @Override
  public String getFragmentTitle() {
    return this.fragmentTitle;
  }

  public static InventoryGridFragment newInstance() {
    InventoryGridFragment fragment = new InventoryGridFragment();
    Bundle args = new Bundle();
    fragment.setArguments(args);
    return fragment;
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    mHandler = new Handler();
    mItemAdapter = new InventoryHelper.ItemAdapter();
    mSharedPreferences = getActivity().getSharedPreferences("quantities", Context.MODE_PRIVATE);
    populateVisibilityMap();
    checkInventoryPermissions();
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup group, Bundle b) {
    View v = inflater.inflate(R.layout.inventory_grid_fragment, group, false);

    // setup the "Not in Clover Inventory" view
    emptyInventoryContainer = v.findViewById(R.id.empty_inventory);
    return v;
  }

  @Override
  public void onDestroyView() {
    super.onDestroyView();
    if (searchBar != null) {
      searchBar.onDestroy();
      searchBar = null;
    }

  }

  @Override
  public void onAttach(Activity activity) {
    super.onAttach(activity);
    employeeListener = (EmployeeListener) activity;
  }

  @Override
  public void onActivityCreated(Bundle savedInstanceState) {
    super.onActivityCreated(savedInstanceState);

    mCategoryGridView = (GridView) getView().findViewById(R.id.categoryGridView);
    mCategoryGridView.setOnItemClickListener(mCategoryOnItemClickListener);
    categoryAdapter = new CategoryAdapter(getActivity(), null);

    mItemGridView = (GridView) getView().findViewById(R.id.inventoryGridView);

    itemAdapter = new ItemAdapter(getActivity(), null);

    mItemGridView.setOnItemClickListener(mItemClickListener);
    mItemGridView.setOnItemLongClickListener(mItemLongClickListener);

    listViewProgressBar = (ProgressBar) getView().findViewById(R.id.listViewProgress);
    listViewLayout = getView().findViewById(R.id.listViewLayout);
    listView = (ListView)getView().findViewById(R.id.listView);
    listView.setOnItemClickListener(mItemClickListener);
    // In list mode, digit keys 1 to 9 add the selected row with that quantity. KEYCODE_3 minus
    // KEYCODE_0 gives 3, for example. The key is consumed even when no row is selected.
    listView.setOnKeyListener(new View.OnKeyListener() {
      public boolean onKey(View v, int keyCode, KeyEvent event)
      {
        boolean ret = false;
        if(event.getAction()==KeyEvent.ACTION_DOWN && (keyCode>= KeyEvent.KEYCODE_1 && keyCode<=KeyEvent.KEYCODE_9)) {
          Cursor c = (Cursor)listView.getSelectedItem();
          if (c != null) {
            mQuantity = keyCode - KeyEvent.KEYCODE_0;
            handleItemClick(v, c);
          }
          ret = true;
        }
        return ret;
      }
    });
    emptyListTextView = (TextView)getView().findViewById(R.id.nolistItems);
    emptyListTextView.setText(R.string.no_search_results);
    initViewMode();

    mQuantity1 = (Button) getView().findViewById(R.id.quantity1);
    mQuantity2 = (Button) getView().findViewById(R.id.quantity2);
    mQuantity3 = (Button) getView().findViewById(R.id.quantity3);
    mQuantity4 = (Button) getView().findViewById(R.id.quantity4);
    mQuantity5 = (Button) getView().findViewById(R.id.quantity5);
    mQuantity6 = (Button) getView().findViewById(R.id.quantity6);
    mQuantity7 = (Button) getView().findViewById(R.id.quantity7);
    mQuantity8 = (Button) getView().findViewById(R.id.quantity8);
    mQuantity9 = (Button) getView().findViewById(R.id.quantity9);

    mQuantity10 = (Button) getView().findViewById(R.id.quantity10);
    mQuantity11 = (Button) getView().findViewById(R.id.quantity11);
    mQuantity12 = (Button) getView().findViewById(R.id.quantity12);
    mQuantity13 = (Button) getView().findViewById(R.id.quantity13);
    mQuantity14 = (Button) getView().findViewById(R.id.quantity14);
    mQuantity15 = (Button) getView().findViewById(R.id.quantity15);
    mQuantity16 = (Button) getView().findViewById(R.id.quantity16);

    mQuantityLabel = (TextView) getView().findViewById(R.id.qty_label);
    mQuantityCustom = (Button) getView().findViewById(R.id.quantityCustom);
    mQuantityButtonsLayout = (LinearLayout) getView().findViewById(R.id.quantity_buttons);
    mQuantityButtonsDivider = getView().findViewById(R.id.quantity_divider);
    mSelectedButton = mQuantity1;

    // Keeps the value the picker was built with, so onResume can detect that the setting changed
    // while the fragment was away.
    showQuantityPicker = mSharedPreferences.getBoolean("show_quantity_picker", true);

    updateQuantityPicker();

    setHasOptionsMenu(true);

    createItemAddedFragment();
  }

  private void initViewMode() {
    // List mode wins when either "view_mode" or "hide_grid_view" is set. Grid mode is used only
    // when both are false or absent.
    SharedPreferences prefs = getActivity().getSharedPreferences("inv_pref", Activity.MODE_PRIVATE);
    boolean isListViewMode = prefs.getBoolean("view_mode", false);
    boolean hideGrid = prefs.getBoolean("hide_grid_view", false);

    this.viewMode = (!isListViewMode && !hideGrid) ? ViewMode.GRID : ViewMode.LIST;
  }

  public void toggleViewMode() {
    // Going from list to grid on a large inventory first asks for confirmation. Every other case
    // flips the mode directly through setViewMode.
    SharedPreferences prefs = getActivity().getSharedPreferences("inv_pref", Activity.MODE_PRIVATE);
    boolean isListViewMode = prefs.getBoolean("view_mode", false);
    if(isListViewMode && largeInventory) {
      showWarningDialogForLargeInventoryToggleToGrid();
    } else {
      setViewMode(this.viewMode == ViewMode.LIST ? ViewMode.GRID : ViewMode.LIST);
    }
  }

  private void showWarningDialogForLargeInventoryOnStartup() {
    // The guard keeps a second warning from stacking on one already showing. The dialog cannot be
    // cancelled, so the user must either switch to list mode or stay in the grid, and staying
    // stores "large_inventory_dont_ask_again" so updateViewModeChoice stops asking.
    if(largeInventoryWarningOnLaunchDialog == null || !largeInventoryWarningOnLaunchDialog.isShowing()) {
      // The threshold shown in the message is fixed at 10000 here, even when the background check
      // used a threshold from the settings.
      int largeInventoryAmount = 10000;

      final SharedPreferences prefs = getActivity().getSharedPreferences("inv_pref", Activity.MODE_PRIVATE);
      AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(getActivity());
      largeInventoryWarningOnLaunchDialog = alertDialogBuilder.setCancelable(false)
              .setMessage(String.format(getResources().getString(R.string.large_inventory_warning_startup), largeInventoryAmount))
              .setPositiveButton(getResources().getString(R.string.large_inventory_button_switch_to_list), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                  setViewMode(ViewMode.LIST);
                }
              })
              .setNegativeButton(getResources().getString(R.string.large_inventory_button_remain_in_grid), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                  prefs.edit().putBoolean("large_inventory_dont_ask_again", true).apply();
                }
              }).show();
    }
  }

  private void showWarningDialogForLargeInventoryToggleToGrid() {
    // Keeping the list is the positive button with no listener, so only the negative button
    // changes anything, by switching to grid mode.
    int largeInventoryAmount = 10000;

    getActivity().getSharedPreferences("inv_pref", Activity.MODE_PRIVATE);
    AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(getActivity());
    alertDialogBuilder.setCancelable(false)
            .setMessage(String.format(getResources().getString(R.string.large_inventory_warning_toggle), largeInventoryAmount))
            .setPositiveButton(getResources().getString(R.string.large_inventory_button_remain_in_list), null)
            .setNegativeButton(getResources().getString(R.string.large_inventory_button_switch_to_grid), new DialogInterface.OnClickListener() {
              @Override
              public void onClick(DialogInterface dialog, int which) {
                setViewMode(ViewMode.GRID);
            }
            }).show();
  }

  private void setViewMode(ViewMode viewMode) {
    // Does nothing when the mode is unchanged. List mode persists both flags and loads all items
    // directly. Grid mode clears both flags and reloads the categories, and onLoadFinished then
    // decides between categories and items.
    if(this.viewMode != viewMode) {
      SharedPreferences prefs = getActivity().getSharedPreferences("inv_pref", Activity.MODE_PRIVATE);
      if(viewMode == ViewMode.LIST) {
        prefs.edit().putBoolean("view_mode", true).putBoolean("hide_grid_view", true).apply();
        layoutClickedId = "default";
        getLoaderManager().restartLoader(ITEM_LOADER_ID, null, this);
      } else {
        prefs.edit().putBoolean("view_mode", false).putBoolean("hide_grid_view", false).apply();
        getLoaderManager().restartLoader(CATEGORY_LOADER_ID, null, this);
      }
      this.viewMode = viewMode;
    }
  }

  private void updateViewModeChoice(boolean isLargeInventory) {
    // The startup warning is offered only when the inventory is large, the stored preferences
    // still select the grid, and the user has not chosen to stay in the grid before.
    SharedPreferences prefs = getActivity().getSharedPreferences("inv_pref", Activity.MODE_PRIVATE);
    boolean isListViewMode = prefs.getBoolean("view_mode", false);
    boolean hideGrid = prefs.getBoolean("hide_grid_view", false);
    boolean dontAskAgain = prefs.getBoolean("large_inventory_dont_ask_again", false);

    if (isLargeInventory && !isListViewMode && !hideGrid && !dontAskAgain) {
      showWarningDialogForLargeInventoryOnStartup();
    }
  }

  @Override
  public void onResume() {
    super.onResume();
    if (searchBar != null) {
      searchBar.reset();
    }

    // Rebuilds the picker only when the stored preference differs from the value it was last built
    // with, then records the new value.
    if (showQuantityPicker != mSharedPreferences.getBoolean("show_quantity_picker", true)) {
      updateQuantityPicker();
      showQuantityPicker = mSharedPreferences.getBoolean("show_quantity_picker", true);
    }
  }

  private void checkInventoryPermissions() {
    // Runs asynchronously. Only the allowed case refreshes the empty-inventory view, because that
    // view needs permission before it can appear.
    new CheckPermissionTask(this, getAccount(), "_ACCESS", "com.calvotro.inventory") {
      @Override
      protected void onAllowed() {
        hasInventoryPermission = true;
        showEmptyInventory();
      }
      @Override
      protected void onNotAllowed() {
        hasInventoryPermission = false;
      }
    }.execute();
  }

  @Override
  protected void onSetupComplete() {
    super.onSetupComplete();

    if (viewMode == ViewMode.LIST) {
      showItems();
      updateInventoryViews();
    }

    updateCurrency();

    new ConnectorSafeAsyncTask<Void, Void, Boolean>(getActivity()) {
      Uri uri;
      Context appContext;

      @Override
      protected void onPreExecute()
      {
        super.onPreExecute();
        appContext = getActivity().getApplicationContext();
        uri = InventoryContract.Item.contentUriWithAccount(getAccount());
      }

      // Any failure, including a missing count bundle or a threshold setting that is not a number,
      // is caught and leaves the result false. With the default threshold of 10000, a count of
      // 10001 is large and a count of 10000 is not.
      @Override protected Boolean doInBackground(Void... params)
      {
        boolean largeInventory = false;
        try {
          int largeInventoryAmount = 10000;

          SettingsConnector settingsConnector = new SettingsConnector(appContext);
          Setting setting = settingsConnector.getSetting(SettingName.LARGE_INVENTORY_THRESHOLD.name());
          if(setting != null) {
            largeInventoryAmount = Integer.valueOf(setting.getValue());
          }

          ALog.i(InventoryGridFragment.this, "--> LARGE_INVENTORY_AMOUNT = " + largeInventoryAmount);

          Bundle bundle = getActivity()
                  .getContentResolver()
                  .call(uri, "getCount", null, null);
          int count = bundle.getInt("count");

          largeInventory = count > largeInventoryAmount;
        }
        catch (Exception e){
          e.printStackTrace();
        }
        return largeInventory;
      }

      @Override
      protected void onSafePostExecute(Boolean largeInventory)
      {
        InventoryGridFragment.this.largeInventory = largeInventory;
        updateViewModeChoice(largeInventory);

        // The category loader starts only when no category cursor is held yet, so a repeated setup
        // callback keeps the data already shown.
        if (categoryAdapter.getCursor() == null) {
          getLoaderManager().restartLoader(CATEGORY_LOADER_ID, null, InventoryGridFragment.this);
        }
      }
    }.execute();
    // A new search bar is built on every setup completion once the search view exists. The old
    // bar's barcode scanner is unregistered first, so only one scanner registration stays active.
    if (searchView != null) {
      if (searchBar != null) {
        searchBar.unregisterBarcodeScanner();
      }
      searchBar = new SearchBar(getActivity(), getMerchant(), searchView, this);
      searchBar.registerBarcodeScanner();

    }
    if (searchBar != null) {
      searchBar.enableBarcodeScanner();
    }
    getActivity().invalidateOptionsMenu();
  }

  @Override
  protected void onOrderLoaded() {

  }

  @Override
  public void onPause() {
    super.onPause();
    if (searchBar != null) {
      searchBar.unregisterBarcodeScanner();
    }
  }


  /**
   * Builds the search query for the item loader. The projection gains a computed column joining
   * the item's tag names with ", ", so one pattern can match the name, the group name, any tag,
   * the code or the sku.
   */
  private class SearchWithTagQueryProvider {
    private CharSequence args;

    private SearchWithTagQueryProvider(CharSequence args) {
      this.args = args;
    }

    public Uri getUri() {
      return InventoryContract.Item.contentUriWithAccount(getAccount());
    }

    public String[] getProjection() {
      final String tagList = "(SELECT group_concat(name,', ') FROM tag JOIN item_tag ON tag.uuid=tag_uuid AND item_uuid=item.uuid) AS tag_name_list";

      // Copies the shared item projection with one extra slot at the end and puts the tag subquery
      // there, leaving the shared array unchanged.
      String[] array = Arrays.copyOf(RegisterUtil.ITEM_GROUPS_AND_ITEMS_PROJECTION, RegisterUtil.ITEM_GROUPS_AND_ITEMS_PROJECTION.length + 1);
      array[RegisterUtil.ITEM_GROUPS_AND_ITEMS_PROJECTION.length] = tagList;
      return array;
    }

    public String getSelection() {
      String selection = null;
      // An empty search gives a null selection and null arguments. UnstableGroupCursorLoader still
      // adds the hidden-item filter in that case.
      if (args != null && !TextUtils.isEmpty(args)) {
        selection = "(name like ? OR item_group_name like ? OR "
                + "tag_name_list like ? OR "
                + "code like ? OR sku like ?) AND (hidden IS NOT 1)";
      }
      return selection;
    }

    public String[] getSelectionArgs() {
      String[] selectionArgs = null;
      if (args != null && !TextUtils.isEmpty(args)) {
        // The same contains-pattern fills all five placeholders, so a search for cola binds
        // "%cola%" five times.
        final String s = "%" + args + "%";
        selectionArgs = new String[]{s, s, s, s, s};
      }
      return selectionArgs;
    }

    public String getOrder() {
      return "name COLLATE NOCASE ASC";
    }
  }

  @Override
  public Loader<Cursor> onCreateLoader(int id, Bundle args) {
    if (getActivity() == null) {
      ALog.d(this, "onCreateLoader when activity does not exist id=%s", id);
      return null;
    }

    Loader<Cursor> loader = null;
    switch (id) {
      case CATEGORY_LOADER_ID:
        // Excludes categories whose names begin with ZCombo, and orders by the stored sort order,
        // then by name ignoring case.
        loader = new UnstableCursorLoader(getActivity(), InventoryContract.Category.contentUriWithAccount(getAccount()),
                null, "name not like 'ZCombo%'", null, "sort_order ASC, name COLLATE NOCASE ASC");
        break;
      case ITEM_LOADER_ID:
        ALog.d(this, "onCreateLoader   ITEM_LOADER_ID");

        String limit = null;
        // if we're limiting the count

        if (args != null) {
          limit = args.getString("limit");
        }
        if (limit != null) {
          args.putString("limit", limit);
        }

        // A search replaces the normal item query. Wrapping the cursor in CursorWithData carries
        // the loader args back to onLoadFinished.
        if (args != null && args.getString("search") != null) {
          SearchWithTagQueryProvider qp = new SearchWithTagQueryProvider(args.getString("search"));
          loader = new UnstableGroupCursorLoader(getActivity(), qp.getUri(), qp.getProjection(), qp.getSelection(), qp.getSelectionArgs(), qp.getOrder()) {
            @Override public Cursor loadInBackground() {
              return CursorWithData.newInstance(super.loadInBackground(), args);
            }
          };
        } else {
          Uri uri = InventoryContract.Item.contentUriWithAccount(getAccount());
          // A non-empty limit travels as a "limit" query parameter on the item URI, so the
          // provider returns at most that many rows.
          if (!TextUtils.isEmpty(limit)) {
            Uri.Builder b = uri.buildUpon();
            b.appendQueryParameter("limit", limit);
            uri = b.build();
          }
          // The category id is captured when the loader is created. A later change to
          // layoutClickedId takes effect only after restartLoader.
          final String layoutId = layoutClickedId;

          // The "all items" load. Ids that the plan disallows are collected into one exclusion
          // clause. Each cache is fetched at most once until onCloverChanged clears it, and a plan
          // that allows a feature leaves that cache null, so nothing is excluded for it.
          if ("default".equals(layoutId)) {
            final String sortOrder = "name COLLATE NOCASE ASC";
                String selection = null;
                Set<String> itemsToExclude = new HashSet<String>();
                // exclude items that have modifiers for plans that don't allow modifiers
                if (!getOrderActivity().getServicePlan().isShowCustomModifiers() && itemsWithModifiers == null) {
                  itemsWithModifiers = RegisterUtil.getItemsWithModifiers(getActivity(), getAccount());
                }
                // exclude items that have item variants for plans that don't allow item variants
                if (!getOrderActivity().getServicePlan().isShowItemVariants() && itemsWithVariants == null) {
                  itemsWithVariants = RegisterUtil.getItemsWithVariants(getActivity(), getAccount());
                }
                // exclude per unit items for plans that don't allow
                if (!getOrderActivity().getServicePlan().isShowPerUnitItems() && perUnitItems == null) {
                  perUnitItems = RegisterUtil.getPerUnitItems(getActivity(), getAccount());
                }

                if(itemsWithModifiers != null) {
                  itemsToExclude.addAll(itemsWithModifiers);
                }
                if(itemsWithVariants != null) {
                  itemsToExclude.addAll(itemsWithVariants);
                }
                if(perUnitItems != null) {
                  itemsToExclude.addAll(perUnitItems);
                }
                if(!itemsToExclude.isEmpty()) {
                  selection = RegisterUtil.getNotInClause(itemsToExclude);
                }

              // Uses the grouping loader, so items sharing an item group collapse into one row
              // with children.
              loader = new UnstableGroupCursorLoader(getActivity(), uri,
                  RegisterUtil.ITEM_GROUPS_AND_ITEMS_PROJECTION, selection, null, sortOrder) {
                @Override public Cursor loadInBackground() {
                  return CursorWithData.newInstance(super.loadInBackground(), args);
                }
              };
          } else {
            // Category load. The category row lists its item uuids in a comma-separated "items"
            // column, and the query keeps that order. This loader does not group items.
            loader = new UnstableCursorLoader(getActivity(), uri, RegisterUtil.ITEM_GROUPS_AND_ITEMS_PROJECTION, null, null, null) {
              @Override public Cursor loadInBackground() {
                final Activity activity = getActivity();
                // A finishing or missing activity yields a null cursor, which onLoadFinished
                // ignores.
                if (activity == null || activity.isFinishing()) return null;
                ContentResolver contentResolver = activity.getContentResolver();

                String selection=null;
                String sortOrder=null;

                 // exclude items that have modifiers for plans that don't allow modifiers
                if (!getOrderActivity().getServicePlan().isShowCustomModifiers() && itemsWithModifiers == null) {
                  itemsWithModifiers = RegisterUtil.getItemsWithModifiers(getActivity(), getAccount());
                }
                // exclude items that have item variants for plans that don't allow item variants
                if (!getOrderActivity().getServicePlan().isShowItemVariants() && itemsWithVariants == null) {
                  itemsWithVariants = RegisterUtil.getItemsWithVariants(getActivity(), getAccount());
                }

                // exclude per unit items for plans that don't allow
                if (!getOrderActivity().getServicePlan().isShowPerUnitItems() && perUnitItems == null) {
                  perUnitItems = RegisterUtil.getPerUnitItems(getActivity(), getAccount());
                }

                Cursor c = contentResolver.query(InventoryContract.Category.contentUriWithAccount(getAccount()),
                    null, "uuid like ?",
                    new String[]{ layoutId }, null );

                try {
                  if (null != c) {
                    if (c.moveToFirst()) {
                      String itemsStr = c.getString(c.getColumnIndex("items"));
                      String[] items = itemsStr.split(",");
                      boolean first = true;

                      int posCount = 0;
                      StringBuilder sb = new StringBuilder();
                      StringBuilder orderByCase = new StringBuilder();
                      // Builds an IN list and a CASE ordering from the listed uuids that are not
                      // excluded. For items "a,b,c" with b excluded, the selection is uuid in
                      // ('a','c') AND (hidden IS NOT 1) and the sort is CASE uuid WHEN 'a' THEN 0
                      // WHEN 'c' THEN 1 END.
                      for (String item : items) {
                        // exclude items that have modifiers/variants for plans that don't support modifiers/variants
                          if( (itemsWithModifiers != null && itemsWithModifiers.contains(item)) || (itemsWithVariants != null && itemsWithVariants.contains(item)) || (perUnitItems != null && perUnitItems.contains(item)) ) {
                            ALog.d(this, item + " contains modifiers or variants");
                          }
                          else {
                            if (first) {
                              first = false;
                              sb.append("'").append(item).append("'");
                              orderByCase.append("CASE ").append("uuid");
                            } else {
                              sb.append(",").append("'").append(item).append("'");
                            }
                            orderByCase.append(" WHEN '").append(item).append("' THEN ").append(posCount);
                            posCount++;
                          }
                      }

                      String itemsIn = sb.toString();
                      // When every listed item is excluded, itemsIn is empty, no sort order is
                      // set, and the selection becomes "uuid in ()" plus the hidden filter. When
                      // no category row matches, selection and sort order stay null.
                      if (items.length > 0 && itemsIn.length() > 3) {
                        orderByCase.append(" END");
                        sortOrder=orderByCase.toString();
                      }
                      selection = "uuid in (" + itemsIn + ")"
                          + " AND (hidden IS NOT 1)";
                    }
                  }
                } finally {
                  if (c != null) {
                    c.close();
                  }
                }


                // Set just before the base query runs, because both values depend on the category
                // lookup done above.
                setSelection(selection);
                setSortOrder(sortOrder);

                return CursorWithData.newInstance(super.loadInBackground(), args);
              }
            };
          }
        }
        break;
    }

    return loader;
  }

  @Override
  public void onLoadFinished(final Loader<Cursor> loader, Cursor data) {
    if(data!=null) {
      Bundle extraData = null;
      if (data instanceof CursorWithData) {
        extraData = (Bundle) ((CursorWithData) data).getData();
      }
      switch (loader.getId()) {
        case CATEGORY_LOADER_ID:
          categoryAdapter.swapCursor(data);
          // Categories are shown only in grid mode with at least one category. Otherwise every
          // item is loaded instead, with a spinner in list mode while a large inventory loads.
          if (data.getCount() > 0 && viewMode == ViewMode.GRID) {
            hasCategories = true;
            showCategories();
          } else {
            hasCategories = false;
            layoutClickedId = "default";
            Bundle loaderArg = new Bundle();
            // A large inventory loads 300 rows first. The limit comes back in the cursor's data,
            // and the branch below then reloads without it, so a 20000-item list shows its first
            // 300 rows quickly and fills in afterwards.
            if (largeInventory) {
              loaderArg.putString("limit", String.valueOf(300));
            }
            getLoaderManager().restartLoader(ITEM_LOADER_ID, loaderArg, this);
            showItems();
            showListViewSpinner();
          }
          break;
        case ITEM_LOADER_ID:
          ALog.d(this, "onLoadFinished ITEM_LOADER_ID");
          if (itemAdapter != null) {
            itemAdapter.swapCursor(data);

            // An open variant dialog gets the reloaded children of the group at mGridItemPosition.
            // It is dismissed when that group is gone or now has no children.
            DialogFragment dialogFragment = (DialogFragment) getFragmentManager().findFragmentByTag("dialog");
            if (dialogFragment != null && dialogFragment instanceof SelectVariantItemDialogFragment) {
              Cursor subCursor = getDialogCursor(data);
              ((SelectVariantItemDialogFragment) dialogFragment).swapCursor(subCursor);
              if (subCursor == null || subCursor.getCount() == 0) {
                dialogFragment.dismissAllowingStateLoss();
              }
            }
            ALog.d(this, "onLoadFinished ITEM_LOADER_ID itemAdapter swap cursor");
          }

          // An empty result in grid mode marks the inventory as empty and enables the barcode
          // scanner. A non-empty result keeps the category grid if it is on screen, and otherwise
          // shows the items.
          if(viewMode == ViewMode.GRID &&  data.getCount()==0){
              if (searchBar != null) {
                searchBar.enableBarcodeScanner();
              }
              isEmptyInventory = true;
          }else{
              isEmptyInventory = false;
              if(viewMode == ViewMode.GRID && mCategoryGridView.isShown()){
                showCategories();
              }else{
                showItems();
              }
          }
          showEmptyInventory();

          // This is the second pass of a limited load: the same args without "limit", or null when
          // nothing else remains, restart the loader for the full set.
          if (null != extraData && extraData.getString("limit") != null) {
            extraData.remove("limit");
            Bundle nextArgs = extraData.size() > 0 ? extraData : null;
            getLoaderManager().restartLoader(ITEM_LOADER_ID, nextArgs, this);
          }

          showListViewContent();
          break;
      }

      // Item loads also reload when item groups or item stock change. The previous observer for
      // the loader id is unregistered first, so exactly one stays registered per id.
      if (loader.getId() != CATEGORY_LOADER_ID) {
        // replace any previous observer registered for this loader
        ContentObserver observer = mExtraLoaderObservers.get(loader.getId());
        if (observer != null) {
          getActivity().getContentResolver().unregisterContentObserver(observer);
        }
        // also reload when item groups or item stock change
        observer = loader.new ForceLoadContentObserver();
        mExtraLoaderObservers.put(loader.getId(), observer);
        getActivity().getContentResolver().registerContentObserver(InventoryContract.ItemGroup.CONTENT_URI, true, observer);
        getActivity().getContentResolver().registerContentObserver(InventoryContract.ItemStock.CONTENT_URI, true, observer);
      }
    }
  }

    // show the "Not in Clover Inventory" view when the inventory is empty;
    // the button opening the inventory app is only shown if that app is installed
  private void showEmptyInventory() {
      // Shown only in grid mode, for an empty inventory, when inventory permission was granted.
      // The button that opens the inventory app also requires that package to be installed.
      if(viewMode == ViewMode.GRID && isEmptyInventory && hasInventoryPermission) {
          emptyInventoryContainer.setVisibility(View.VISIBLE);
          if (getView() != null) {
              final Button gotoInventory = (Button) getView().findViewById(R.id.empty_inventory_button);
              if (Utils.isPackageInstalled(getActivity(), "com.calvotro.inventory") && hasInventoryPermission){
                  gotoInventory.setVisibility(View.VISIBLE);
                  gotoInventory.setOnClickListener(new View.OnClickListener() {
                      @Override
                      public void onClick(View view) { startInventory(); }
                  });
              } else {
                  gotoInventory.setVisibility(View.GONE);
              }
          }
      } else {
          emptyInventoryContainer.setVisibility(View.GONE);
      }
  }

  /**
   * Returns to the top-level view after an item is added, but only when categories exist and the
   * merchant setting to stay in the category is off. With delayTransition the switch is posted to
   * the handler and runs after the current message.
   */
  private void showCategoryOrInventoryView(boolean delayTransition) {
    if (hasCategories && !getClover().isStayInCategory()) {
      if (delayTransition) {
        mHandler.post(new Runnable() {
          @Override
          public void run() {
            showInventory();
          }
        });
      } else {
        showInventory();
      }
    }
  }

  private void showInventory() {
    // The category grid is the top level only in grid mode with categories. Otherwise the items
    // are the top level.
    if (viewMode != ViewMode.LIST && hasCategories) {
      showCategories();
    } else {
      showItems();
    }
  }

  /**
   * Category cells plus one trailing "All items" cell whose id is "default". Four categories give
   * five cells, and position 4 opens all items.
   */
  private class CategoryAdapter extends CursorAdapter {
    int mNameColumnIndex;
    int mUuidColumnIndex;
    final Context mContext;
    final LayoutInflater mInflater;

    public CategoryAdapter(Context context, Cursor c) {
      super(context, c, false /* autoRequery */);
      mContext = context;
      mInflater = LayoutInflater.from(context);
    }

    @Override
    public Cursor swapCursor(Cursor newCursor) {
      // Column indexes are read again only for a non-null cursor. Swapping in null keeps the old
      // indexes, which are unused until another cursor arrives.
      if (newCursor != null) {
        mNameColumnIndex = newCursor.getColumnIndex("name");
        mUuidColumnIndex = newCursor.getColumnIndex("uuid");
      }
      return super.swapCursor(newCursor);
    }

    @Override
    public int getCount() {
      Cursor cursor = getCursor();
      // A null or closed cursor gives zero cells, so the extra cell never appears without data.
      return cursor != null && !cursor.isClosed() ? super.getCount() + 1 : 0;
    }

    @Override
    public Object getItem(int position) {
      Cursor cursor = getCursor();
      // The extra cell and any position past the data return null instead of moving the cursor out
      // of range.
      return cursor == null || cursor.isClosed() || position >= getCursor().getCount() ? null : super.getItem(position);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
      View v;

      // The extra cell is inflated fresh instead of recycling convertView. bindView never runs for
      // it, so its layout id and text are set here.
      if (position == getCursor().getCount()) {
        v = newView(mContext,null, parent);
        ViewContainer vc = (ViewContainer)v.getTag();
        vc.layoutId = "default";
        setData("default", mContext.getString(R.string.allItems), position, vc, v);
      }
      else {
        v = super.getView(position, convertView, parent);
      }

      return v;
    }

    @Override
    public View newView(Context context, Cursor cursor, ViewGroup parent) {
      View v = mInflater.inflate(R.layout.category_grid_item, parent, false);
      ViewContainer vc = new ViewContainer();
      vc.colorBadge = (TextView) v.findViewById(R.id.color_badge);
      vc.name = (TextView) v.findViewById(R.id.name);
      v.setTag(vc);
      return v;
    }

    @Override
    public void bindView(View view, Context context, Cursor cursor) {
      ViewContainer vc = (ViewContainer)view.getTag();
      vc.layoutId = cursor.getString(mUuidColumnIndex);
      setData(cursor.getString(mUuidColumnIndex), cursor.getString(mNameColumnIndex), cursor.getPosition(), vc, view);
    }

    /**
     * An empty id leaves the badge color untouched. Otherwise the color comes from the shared
     * palette, picked by the id-seeded generator.
     */
    private void setData(String id, String name, int position, ViewContainer vc, View v) {
      if (!TextUtils.isEmpty(id)) {
          random.setSeed(id.hashCode());
          Drawable background = vc.colorBadge.getBackground();
          ((GradientDrawable) background).setColor(getResources().getColor(LineItemUtils.colors.get(random.nextInt(LineItemUtils.colors.size()))));
      }
      vc.name.setText(name);
    }


    public class ViewContainer {
      TextView name;
      TextView colorBadge;
      String layoutId;
    }
  }

  /**
   * Binds item rows and item-group rows in both modes. In grid mode it also shows a trailing
   * custom-item cell that opens the activity's custom item entry.
   */
  private class ItemAdapter extends CursorAdapter {
    @SuppressWarnings("unused")
    int mPriceTypeColumnIndex,mPriceColumnIndex,mUuidColumnIndex,mNameColumnIndex,mGroupNameColumnIndex, mGroupUuidColumnIndex;
    int mQuantityColumnIndex, mUnitNameColumnIndex, mSkuColumnIndex, mCodeColumnIndex;
    final Context mContext;
    final LayoutInflater mInflater;

    private ItemAdapter(Context context, Cursor c) {
      super(context, c, false /* autoRequery */);
      mContext = context;
      mInflater = LayoutInflater.from(context);
    }

    // Override 'swapCursor' to inject our special 'custom' entry, based upon the view mode (grid or list)
    @Override
    public Cursor swapCursor(Cursor newCursor) {
      // A closed or null cursor is passed to the superclass unchanged. In grid mode a one-row
      // cursor with uuid "custom" is merged after the loaded rows.
      if (newCursor != null && !newCursor.isClosed()) {
        if (InventoryGridFragment.this.viewMode == ViewMode.GRID) {
          MatrixCursor customItemCursor = new MatrixCursor(new String[] { "_id", "uuid", "name" });
          customItemCursor.addRow(new String[] { "-1", "custom", getString(R.string.customItemName) });
          Cursor[] cursors = { newCursor, customItemCursor} ;
          // The merged cursor still unwraps to the loaded one, so item groups stay groups.
          final Cursor loaded = newCursor;
          newCursor = new CursorWrapper(new MergeCursor(cursors)) {
            @Override public Cursor getWrappedCursor() { return loaded; }
          };
        }

        mPriceTypeColumnIndex = newCursor.getColumnIndex("price_type");
        mPriceColumnIndex = newCursor.getColumnIndex("price");
        mUuidColumnIndex = newCursor.getColumnIndex("uuid");
        mNameColumnIndex = newCursor.getColumnIndex("name");
        mGroupNameColumnIndex = newCursor.getColumnIndex("item_group_name");
        mGroupUuidColumnIndex = newCursor.getColumnIndex("item_group_uuid");
        mSkuColumnIndex = newCursor.getColumnIndex("sku");
        mCodeColumnIndex = newCursor.getColumnIndex("code");
        mQuantityColumnIndex = newCursor.getColumnIndex("quantity");
        mUnitNameColumnIndex = newCursor.getColumnIndex("unit_name");
      }

      return super.swapCursor(newCursor);
    }

    @Override
    public View newView(Context context, Cursor cursor, ViewGroup parent) {
      // The layout is chosen from the mode at inflation time, because the list and grid rows have
      // different views.
      int layout = viewMode == ViewMode.LIST ? R.layout.inventory_list_item : R.layout.inventory_grid_item;
      View v = mInflater.inflate(layout, parent, false);
      ViewContainer vc = new ViewContainer();
      vc.name = (TextView) v.findViewById(R.id.name);
      vc.price = (TextView) v.findViewById(R.id.price);
      vc.code = (TextView) v.findViewById(R.id.code);
      vc.sku = (TextView) v.findViewById(R.id.sku);
      vc.quantity = (TextView) v.findViewById(R.id.quantity);
      vc.colorGroup = v.findViewById(R.id.color_badge);
      v.setTag(vc);
      return v;
    }

    @Override public boolean hasStableIds() {
      return false;
    }

    @Override
    public void bindView(View view, Context context, Cursor cursor) {
      ViewContainer vc = (ViewContainer)view.getTag();

      final String uuid = cursor.getString(mUuidColumnIndex);
      // Handle the "Custom Item" entry
      if (uuid.equals("custom") && viewMode == ViewMode.GRID) {
        vc.name.setText(cursor.getString(mNameColumnIndex));
        vc.quantity.setVisibility(View.GONE);
        vc.price.setText(R.string.customItemPrice);
        LayerDrawable background = (LayerDrawable)vc.colorGroup.getBackground();
        Drawable backgroundLayer = background.findDrawableByLayerId(R.id.color_corner);
        ((GradientDrawable) backgroundLayer).setColor(LineItemUtils.colorInt(getActivity(), uuid));
      } else {
        final String itemGroupUuid = cursor.getString(mGroupUuidColumnIndex);
        // A row counts as a group only when the cursor unwraps to a GroupCursor and the row has an
        // item group id. The badge color then follows the group, so all of its variants share one
        // color.
        final boolean trackStockEnabled = merchant.isTrackStockEnabled();
        final GroupCursor groupCursor = GroupCursor.unwrapGroupCursor(cursor);

        // are there multiple items in this 'group'?
        final boolean isGroup = groupCursor != null && !TextUtils.isEmpty(itemGroupUuid);

        // Drive the color badge off the group (multiple items) or the item
        String badgeDriverId = isGroup ? itemGroupUuid : uuid;
        if (!TextUtils.isEmpty(badgeDriverId)) {
          Drawable background = vc.colorGroup.getBackground();
          if(background instanceof LayerDrawable) {
            LayerDrawable layerDrawable = (LayerDrawable) background;
            Drawable backgroundLayer = layerDrawable.findDrawableByLayerId(R.id.color_corner);
            ((GradientDrawable) backgroundLayer).setColor(LineItemUtils.colorInt(getActivity(), badgeDriverId));
          }else{
            // the background is not always a LayerDrawable; fall back to a plain color
            vc.colorGroup.setBackgroundColor(LineItemUtils.colorInt(getActivity(), badgeDriverId));
          }
        }

        // Handle the populating the UI from the cursor
        if (isGroup) {
          String itemGroupName = cursor.getString(mGroupNameColumnIndex);
          // The child count drives the plural text. With 3 children, the grid shows the group name
          // above a "3 items"-style count, while the list puts the name and count together and
          // leaves the price empty.
          int numItems = groupCursor.getChildrenCount();
          if (viewMode == ViewMode.GRID) {
            vc.name.setText(itemGroupName);
            vc.price.setText(getResources().getQuantityString(R.plurals.item_group_count, numItems, numItems));
          } else {
            vc.name.setText(getResources().getQuantityString(R.plurals.item_group_name_with_count, numItems, itemGroupName, numItems));
            vc.price.setText("");
          }
        } else {
          vc.name.setText(cursor.getString(mNameColumnIndex));
          vc.price.setText(RegisterUtil.getPriceString(context, mCurrency, cursor));
        }

        // Unless the name view is tagged "medium", item groups in list mode are bold, otherwise regular
        if (!"medium".equals(vc.name.getTag())) {
          vc.name.setTypeface(null, isGroup && viewMode != ViewMode.GRID ? Typeface.BOLD : Typeface.NORMAL);
        }

        // Set the quantity based upon the stock information
        String quantity = buildQuantityString(cursor, mPriceTypeColumnIndex, mUnitNameColumnIndex, mQuantityColumnIndex);
        // Quantities show only when the merchant tracks stock. A view tagged "hide_empty" also
        // hides itself when the row has no quantity, while an untagged view stays visible with
        // empty text.
        boolean hideIfEmpty = "hide_empty".equals(vc.quantity.getTag());
        int visibility = (trackStockEnabled && (!hideIfEmpty || !TextUtils.isEmpty(quantity))) ? View.VISIBLE : View.GONE;
        vc.quantity.setVisibility(visibility);
        vc.quantity.setText(quantity);

        // SKU and code views exist only in list rows. Views tagged "show_label" prefix their label
        // and hide themselves when the value is empty.
        if (viewMode == ViewMode.LIST) {
          // Item groups show no sku or code unless labels are shown
          if (isGroup && !"show_label".equals(vc.sku.getTag())) {
            vc.sku.setText("");
            vc.code.setText("");
          } else {
            String sku = cursor.getString(mSkuColumnIndex);
            String code = cursor.getString(mCodeColumnIndex);
            if ("show_label".equals(vc.sku.getTag())) {
              if (!TextUtils.isEmpty(sku)) {
                vc.sku.setVisibility(View.VISIBLE);
                vc.sku.setText(getString(R.string.sku_label, sku));
              } else {
                vc.sku.setVisibility(View.GONE);
              }
            } else {
              vc.sku.setText(sku);
            }
            if ("show_label".equals(vc.code.getTag())) {
              if (!TextUtils.isEmpty(code)) {
                vc.code.setVisibility(View.VISIBLE);
                vc.code.setText(getString(R.string.product_code_label, code));
              } else {
                vc.code.setVisibility(View.GONE);
              }
            } else {
              vc.code.setText(code);
            }
          }
        }
      }
    }

    private class ViewContainer {
      TextView name;
      TextView price;
      TextView code;
      TextView sku;
      TextView quantity;
      View colorGroup;
    }
  }

  /**
   * Moves the cursor to the clicked position first. A group with children opens the variant
   * picker, and anything else is added as one item.
   */
  private void handleInventoryClick(final View view, int position, final Cursor inputCursor) {
    if (inputCursor != null && inputCursor.moveToPosition(position)) {
      GroupCursor groupCursor = GroupCursor.unwrapGroupCursor(inputCursor);
      if (groupCursor != null && groupCursor.getChildrenCount() > 0) {
        handleItemGroupClick(view, groupCursor.getChildrenCursor());
      } else {
        handleItemClick(view, inputCursor);
      }
    }
  }

  /**
   * A long press on a single item asks for a quantity from 1 to 100 and adds the item with it,
   * without touching the picker buttons. Groups behave as on a plain click, and a failure to read
   * the item is only printed.
   */
  private void handleInventoryLongClick(final View view, int position, final Cursor inputCursor) {
    if (inputCursor != null && inputCursor.moveToPosition(position)) {
      GroupCursor groupCursor = GroupCursor.unwrapGroupCursor(inputCursor);
      if (groupCursor != null && groupCursor.getChildrenCount() > 0) {
        handleItemGroupClick(view, groupCursor.getChildrenCursor());
      } else {
        try {
          final Item item = mItemAdapter.getObjectFromCursor(inputCursor);
          final KeyPadDialogFragment itemQuantityDialog =
                  KeyPadDialogFragment.newInstance(
                          getActivity().getString(R.string.register_set_quantity_for, item.getName()),
                          getActivity().getString(R.string.qty_ok_button),
                          1L,
                          100L);
          itemQuantityDialog.setKeypadMode(KeyPadView3.KeypadMode.QUANTITY);
          itemQuantityDialog.setButtonListeners(new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
              int qty = (int) itemQuantityDialog.getAmount();
              registerUtil.handleItemSelection((BaseRegisterActivity) getOrderActivity(), item, qty);
            }
          }, null);

          itemQuantityDialog.show(getActivity());
        } catch (Exception e) {
          e.printStackTrace();
        }
      }
    }
  }

  /**
   * Returns the children of the group at mGridItemPosition, or the item cursor itself when that
   * row is not a group. It returns null when the position is no longer in the cursor.
   */
  private Cursor getDialogCursor(Cursor inputCursor) {
    final Cursor cursor;
    if (inputCursor != null && inputCursor.moveToPosition(mGridItemPosition)) {
      GroupCursor groupCursor = GroupCursor.unwrapGroupCursor(inputCursor);
      if (groupCursor != null && groupCursor.getChildrenCount() > 0) {
        cursor = groupCursor.getChildrenCursor();
      } else {
        cursor = inputCursor;
      }
    } else {
      cursor = null;
    }
    return cursor;
  }

  /**
   * The chosen row of the dialog's own adapter is passed to handleItemClick, so variants are added
   * with the current picker quantity like any other item.
   */
  private void handleItemGroupClick(final View view, Cursor cursor) {
    final CursorAdapter adapter = BaseRegisterActivity.createItemSelectCursorAdapter(getOrderActivity(), cursor);
    SelectVariantItemDialogFragment variantItemChoiceDialogFragment = new SelectVariantItemDialogFragment(adapter,
        new DialogInterface.OnClickListener() {
          @Override
          public void onClick(DialogInterface dialog, int what) {
            AlertDialog dlg = (AlertDialog) dialog;
            CursorAdapter adpt = (CursorAdapter) dlg.getListView().getAdapter();
            handleItemClick(view, (Cursor) adpt.getItem(what));
          }
        });
    this.getCommonActivity().showDialog(variantItemChoiceDialogFragment);
  }

  /**
   * The Item is built from the cursor now, because the cursor may move before the posted runnable
   * runs. Failures to build it are logged and nothing is added.
   */
  private void handleItemClick(View view,  Cursor cursor) {
    try {
      final Item item = mItemAdapter.getObjectFromCursor(cursor);
      view.post(new Runnable() {
        @Override
        public void run() {
          registerUtil.handleItemSelection((BaseRegisterActivity) getOrderActivity(),
              item, mQuantity);

          PriceType priceType = item.getPriceType();
          boolean needsInput = priceType == PriceType.PER_UNIT || priceType == PriceType.VARIABLE;
          showCategoryOrInventoryView(needsInput);

          // The quantity returns to 1 after every added item, so a picked quantity applies only to
          // the next item.
          mQuantity = 1;
          mSelectedButton = mQuantity1;

          updateQuantityButtons();
        }
      });
    } catch (Exception e) {
      ALog.w(this, "%s", e);
    }
  }

  private final GridView.OnItemClickListener mCategoryOnItemClickListener = new GridView.OnItemClickListener() {

    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, int pos, long id) {
      // The cell's own text becomes the title. The item loader restarts only for a different
      // category, and the old rows are cleared at once so they do not appear under the new title.
      CategoryAdapter.ViewContainer vc = (CategoryAdapter.ViewContainer)view.getTag();
      if (vc != null) {
        currentCategory = vc.name.getText().toString();
        fragmentTitle = currentCategory;
        if (!vc.layoutId.equals(layoutClickedId)) {
          layoutClickedId = vc.layoutId;
          // Clear the old items while the new category loads
          itemAdapter.swapCursor(null);
          // Restarting the item loader loads the items of the clicked category
          getLoaderManager().restartLoader(ITEM_LOADER_ID, null, InventoryGridFragment.this);
        }
        showItems();
      }
    }
  };

  private final GridView.OnItemClickListener mItemClickListener = new GridView.OnItemClickListener() {
    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
      // Special handling for the "custom" item -- since it is just a string
      if (((ItemAdapter.ViewContainer)view.getTag()).price.getText().equals(getString(R.string.customItemPrice))) {
        ((BaseRegisterActivity) getActivity()).addCustomItem();
      } else {
        // Only clicks on the item adapter are handled. The elapsed milliseconds of handling are
        // recorded under a key prefixed by the activity's class name.
        long startTime = SystemClock.elapsedRealtime();
        Adapter a = adapterView.getAdapter();
        if (a == itemAdapter) {
          mGridItemPosition = i;
          handleInventoryClick(view, i, itemAdapter.getCursor());
        }
        Timers.instance(getActivity()).record(getActivity().getClass().getSimpleName() + "inventory.item.click.time", SystemClock.elapsedRealtime() - startTime);
      }
    }
  };

  private AdapterView.OnItemLongClickListener mItemLongClickListener = new AdapterView.OnItemLongClickListener() {

    @Override
    public boolean onItemLongClick(AdapterView<?> adapterView, View view, int i, long l) {
      boolean ret = false;
      // Special handling for the "custom" item -- since it is just a string
      if (((ItemAdapter.ViewContainer)view.getTag()).price.getText().equals(getString(R.string.customItemPrice))) {
        ret = false; // Long press does nothing.
      } else {
        Adapter a = adapterView.getAdapter();
        if (a == itemAdapter) {
          mGridItemPosition = i;
          handleInventoryLongClick(view, i, itemAdapter.getCursor());
        }
        ret = true;
      }
      return ret;
    }
  };


  private void startInventory() {
    // Launches the inventory app package. This is reached only from the empty-inventory button,
    // which is shown only when that package is installed.
    Intent launchIntent = getActivity().getPackageManager().getLaunchIntentForPackage("com.calvotro.inventory");
    startActivity(launchIntent);
  }

  private void updateCashDrawMenuItem(MenuItem openCashDrawer) {
    if (openCashDrawer != null && getOrderActivity() != null) {
      // The cash drawer item is shown only when the order activity has a cash drawer and the
      // current employee may open it.
      openCashDrawer.setVisible(getOrderActivity().cashDrawer() && employeeListener.employeeCanOpenCashDrawer());
    }
  }

  public void showCategories() {
    // Returns to the top level: it clears insideCategory and the category title, hides the
    // quantity picker and detaches the list adapter.
    ALog.d(this, "showCategories");
    if (mCategoryGridView == null) {
      ALog.d(this, "Category view is null");
      return;
    }
    insideCategory = false;
    mItemGridView.setVisibility(View.GONE);
    listViewLayout.setVisibility(View.GONE);
    emptyInventoryContainer.setVisibility(View.GONE);
    mCategoryGridView.setVisibility(View.VISIBLE);
    mCategoryGridView.setAdapter(categoryAdapter);
    currentCategory = null;
    getActivity().invalidateOptionsMenu();

    displayDropdown(false);
    fragmentTitle = getString(R.string.app_name);
    updateActivityActionBar();
    listViewLayout.setVisibility(View.GONE);
    listView.setAdapter(null);
    if (searchBar != null) {
      searchBar.updateSearchTextView();
    }
  }

  @Override
  public boolean canGoBack() {
    // Back navigation applies only inside a category of a grid that has categories. List mode
    // always sets insideCategory to false in showItems.
    return hasCategories && insideCategory;
  }

  @Override
  public boolean isCloseIcon() {
    return false;
  }

  /**
   * Throws ClassCastException unless the host is a BaseRegisterActivity.
   */
  public void updateActivityActionBar() {
    ((BaseRegisterActivity)this.getActivity()).updateActionBar(this, fragmentTitle);
  }

  /**
   * Hides all three views first and then shows the one that fits the mode. The picker appears only
   * when enabled, and a chosen category name replaces the default title.
   */
  private void showItems() {
    mItemGridView.setVisibility(View.GONE);
    listViewLayout.setVisibility(View.GONE);
    mCategoryGridView.setVisibility(View.GONE);
    mCategoryGridView.setAdapter(null);
    displayDropdown(showQuantityPicker);

    if(viewMode == ViewMode.LIST) {
      insideCategory = false;
      listViewLayout.setVisibility(View.VISIBLE);
      listView.setAdapter(itemAdapter);
      mItemGridView.setAdapter(null);
      fragmentTitle = getString(R.string.app_name);
    } else {
      insideCategory = true;
      mItemGridView.setVisibility(View.VISIBLE);
      mItemGridView.setAdapter(itemAdapter);
      listView.setAdapter(null);
      showEmptyInventory();
    }

    getActivity().invalidateOptionsMenu();
    if (searchBar != null) {
      searchBar.updateSearchTextView();
    }
    if(currentCategory != null) {
      fragmentTitle = currentCategory;
    }
    updateActivityActionBar();
  }

  private void showListViewContent() {
    // Acts only in list mode with the list visible. It swaps the spinner for the list and sets the
    // empty view once.
    if(viewMode == ViewMode.LIST && listViewLayout.getVisibility() == View.VISIBLE) {
      listView.setVisibility(View.VISIBLE);
      listViewProgressBar.setVisibility(View.GONE);
      if(emptyListTextView != listView.getEmptyView()) {
        listView.setEmptyView(emptyListTextView);
      }
    }
  }

  private void showListViewSpinner() {
    // Applies only in list mode with a large inventory. It hides the list and its empty text until
    // showListViewContent runs on the next finished load.
    if(viewMode == ViewMode.LIST && largeInventory && listViewLayout.getVisibility() == View.VISIBLE) {
      listView.setVisibility(View.GONE);
      listViewProgressBar.setVisibility(View.VISIBLE);
      emptyListTextView.setVisibility(View.GONE);
    }
  }

  @Override
  public void onLoaderReset(Loader<Cursor> loader) {
    int loaderId = loader.getId();
    switch(loaderId) {
        case CATEGORY_LOADER_ID:
            if (categoryAdapter != null) {
              if (hasCategories) {
                ALog.i(this, "onLoaderReset ITEMLAYOUT_LOADER_ID categoryAdapter swap cursor");
                categoryAdapter.swapCursor(null);
              }
            }
            break;
        case ITEM_LOADER_ID:
          if (itemAdapter != null) {
            itemAdapter.swapCursor(null);
            ALog.i(this, "onLoaderReset ITEM_LOADER_ID itemAdapter swap cursor");
          }
          break;
    }
    ContentObserver observer = mExtraLoaderObservers.remove(loaderId);
    if(observer != null) {
      getActivity().getContentResolver().unregisterContentObserver(observer);
    }
  }

  @Override
  public void onActiveEmployeeChanged(Employee employee) {
    super.onActiveEmployeeChanged(employee);
    if ((employee == null ) && (getActivity() != null)) {
      KeyboardHelper.hideKeyboard(getView(), getActivity());
    }
    if (isSetupComplete() && employee != null) {
      emptyInventoryContainer.setVisibility(View.GONE);
      checkInventoryPermissions();
    }
  }

  @Override
  public void onCloverChanged(Clover clover) {
    super.onCloverChanged(clover);
    if (isSetupComplete()) {
      update();
    }
    // Clearing these three caches makes the next item load fetch them again.
    itemsWithModifiers = null;
    itemsWithVariants = null;
    perUnitItems = null;
  }

  /**
   * Sets the quantity for the next added item without changing which picker button is selected.
   */
  public void setQuantity(int quantity) {
    this.mQuantity = quantity;
  }

  public void clearOrder() {
    // Runs only after setup, with item data present. It puts the picker back on 1 and returns to
    // the top-level view.
    if (isSetupComplete()) {
      if (itemAdapter.getCursor() != null) {
        mQuantity = 1;
        mSelectedButton = mQuantity1;

        updateQuantityButtons();
        showInventory();
      }
    }
  }

  @Override
  public void onHiddenChanged(boolean hidden) {
    super.onHiddenChanged(hidden);
    // Becoming visible resets the selection helper. Becoming hidden closes the keyboard opened by
    // the search view.
    if (!hidden) {
      registerUtil.reset();
    } else {
      if (searchView != null && getActivity() != null) {
        KeyboardHelper.hideKeyboard(searchView, getActivity());
      }
    }
  }

  public interface EmployeeListener {
    boolean employeeCanOpenCashDrawer();
  }

  /**
   * Holds at most one extra content observer per loader id, added in onLoadFinished and removed in
   * onLoaderReset.
   */
  private final HashMap<Integer, ContentObserver> mExtraLoaderObservers = new HashMap<Integer, ContentObserver>();

  public enum ViewMode {
    LIST, GRID
  };

  private ViewMode viewMode = ViewMode.GRID;

  public interface OnItemSelectListener {
    public void onItemSelected(List<LineItem> items);
  }

  /**
   * Re-runs onPrepareOptionsMenu with the menu kept from onCreateOptionsMenu, so enabled states
   * follow the new merchant data.
   */
  public void update() {
    if (isSetupComplete()) {
      updateCurrency();
      updateInventoryViews();
      onPrepareOptionsMenu(mMenu);
    }
  }

  /**
   * Returns "" when the quantity column is null. Otherwise it formats the quantity and adds the
   * unit name for per-unit items, for example a quantity of 2.5 with unit "lb" gives the formatted
   * number followed by " lb". The price type is read as an enum ordinal.
   */
  private static String buildQuantityString(Cursor cursor, int priceTypeColumnIndex, int unitNameColumnIndex, int qtyColumnIndex) {
    String qtyString = "";
    if(!cursor.isNull(qtyColumnIndex)) {
        String quantity = RegisterUtil.QUANTITY_FORMAT.format(cursor.getDouble(qtyColumnIndex));
        if (PriceType.values()[cursor.getInt(priceTypeColumnIndex)] == PriceType.PER_UNIT) {
            String unitName = cursor.getString(unitNameColumnIndex);
            qtyString = quantity + " " + unitName;
        } else {
            qtyString = quantity;
        }
    }
    return qtyString;
  }

  private void updateCurrency() {
    // mCurrency is what bindView passes to RegisterUtil.getPriceString. It stays unchanged when no
    // merchant is set.
    if (merchant != null) {
      mCurrency = merchant.getCurrency();

      DecimalFormat mDecimalFormat = (DecimalFormat) DecimalFormat.getCurrencyInstance(Locale.getDefault());
      mDecimalFormat.setCurrency(mCurrency);
    }
  }

  private void updateInventoryViews() {
    // Rebinds the visible rows and shows the stock column header only when the merchant tracks
    // stock. It requires the fragment view to exist.
    if (itemAdapter != null) {
      itemAdapter.notifyDataSetChanged();
    }
    View qtyHeader = getView().findViewById(R.id.quantityHeader);
    if (qtyHeader != null) {
      qtyHeader.setVisibility(merchant.isTrackStockEnabled() ? View.VISIBLE : View.GONE);
    }
  }

  private void setQuantityListeners() {
    // Tapping the selected button drops back to 1, and tapping another applies its stored value. A
    // long press edits the value from 1 to 100 and saves it under the button's tag. Button 1
    // cannot be edited.
    for (final Button button : mQuantityButtons) {
      final int id = button.getId();
      if (button != mQuantityCustom) {
        button.setOnClickListener(new View.OnClickListener() {
          @Override
          public void onClick(View v) {
            Button b = (Button) v;
            if (b.isSelected()) {
              mQuantity = 1;
              mSelectedButton = mQuantity1;
            } else {
              mQuantity = mQuantityPairs.get(id);
              mSelectedButton = b;
            }
            updateQuantityButtons();
          }
        });
        if (button != mQuantity1) {
          button.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(final View view) {
              final KeyPadDialogFragment itemQuantityDialog = KeyPadDialogFragment.newInstance(
                  getString(R.string.change_quantity_button_title),
                  getActivity().getString(R.string.qty_ok_button),
                  1L,
                  100L);
              itemQuantityDialog.setKeypadMode(KeyPadView3.KeypadMode.QUANTITY);
              itemQuantityDialog.setButtonListeners(new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                  mQuantityPairs.put(id, (int) itemQuantityDialog.getAmount());
                  ((Button) view).setText(String.valueOf(itemQuantityDialog.getAmount()));
                  updateSharedPreferences(String.valueOf(view.getTag()), (int) itemQuantityDialog.getAmount());
                  // If the edited button is the selected one, the new value takes effect for the
                  // next item at once.
                  if (mSelectedButton == view) {
                    mQuantity = mQuantityPairs.get(mSelectedButton.getId());
                  }
                }
              }, null);
              itemQuantityDialog.show(getActivity());
              return true;
            }
          });
        } else {
          button.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View view) {
              Toast.makeText(getActivity(), getString(R.string.cannot_edit_button), Toast.LENGTH_LONG).show();
              return true;
            }
          });
        }
      }
    }

    mQuantityCustom.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        Button b = (Button) v;
        // Tapping the custom button while it is selected returns to 1. Otherwise a keypad asks for
        // the value, which is kept in mQuantityCustomValue so displayDropdown can restore it.
        if (b.isSelected()) {
          mQuantity = 1;
          mSelectedButton = mQuantity1;
          updateQuantityButtons();
        } else {
          // Put up the quantity custom dialog if the button was not selected
          final KeyPadDialogFragment itemQuantityDialog = KeyPadDialogFragment.newInstance(
              getString(R.string.set_quantity_for_next_item),
              getActivity().getString(R.string.qty_ok_button),
              1L,
              100L);
          itemQuantityDialog.setKeypadMode(KeyPadView3.KeypadMode.QUANTITY);
          itemQuantityDialog.setButtonListeners(new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
              mQuantity = (int) itemQuantityDialog.getAmount();
              mQuantityCustomValue = (int) itemQuantityDialog.getAmount();
              mSelectedButton = mQuantityCustom;
              updateQuantityButtons();
            }
          }, null);
          itemQuantityDialog.show(getActivity());
        }
      }
    });

    // Every rebuild of the listeners also resets the selection to button 1.
    mSelectedButton = mQuantity1;
  }

  private void updateQuantityPicker() {
    // The order matters: the button list is filled before the pairs, texts and listeners read it.
    // Hiding the picker sets the quantity back to 1 so no hidden choice lingers.
    if(mQuantityButtonsLayout != null) {
      if (mSharedPreferences.getBoolean("show_quantity_picker", true)) {
        mQuantityButtonsLayout.setVisibility(View.VISIBLE);
        mQuantityButtonsDivider.setVisibility(View.VISIBLE);
        populateQuantityButtonsList();
        updateQuantityPairs();
        updateQuantityButtonText();
        setQuantityListeners();
        updateQuantityButtons();
      } else {
        mQuantity = 1;
        mQuantityButtonsLayout.setVisibility(View.GONE);
        mQuantityButtonsDivider.setVisibility(View.GONE);
      }
    }
  }

  private void updateQuantityButtons() {
    // Marks only the selected button. The custom button shows the current quantity while selected
    // and its default label otherwise.
    if(mQuantityButtonsLayout != null) {
      for (Button button : mQuantityButtons) {
        if (button == mSelectedButton) {
          button.setSelected(true);
          if (button == mQuantityCustom) {
            setQuantityCustom();
          }
        } else {
          button.setSelected(false);
          if (button == mQuantityCustom) {
            setDefaultQuantityCustom();
          }
        }
      }
    }
  }

  private void updateQuantityPairs() {
    for (Button button : mQuantityButtons) {
      if (button != mQuantityCustom) {
        // A stored value keyed by the tag wins over the tag itself, so the tag of a numbered
        // button must parse as an integer. A button tagged "5" with no stored value gives 5, and
        // with 12 stored it gives 12.
        int tempQuantity = mSharedPreferences.getInt(String.valueOf(button.getTag()), -1);
        if (tempQuantity != -1) {
          mQuantityPairs.put(button.getId(), tempQuantity);
        } else {
          mQuantityPairs.put(button.getId(), Integer.parseInt((String) button.getTag()));
        }
      }
    }
  }

  private void populateQuantityButtonsList() {
    // Cleared first, so repeated picker rebuilds do not add buttons twice. The custom button is
    // always last.
    mQuantityButtons.clear();
    mQuantityButtons.add(mQuantity1);
    mQuantityButtons.add(mQuantity2);
    mQuantityButtons.add(mQuantity3);
    mQuantityButtons.add(mQuantity4);
    mQuantityButtons.add(mQuantity5);
    mQuantityButtons.add(mQuantity6);
    mQuantityButtons.add(mQuantity7);
    mQuantityButtons.add(mQuantity8);
    mQuantityButtons.add(mQuantity9);
    mQuantityButtons.add(mQuantity10);
    mQuantityButtons.add(mQuantity11);
    mQuantityButtons.add(mQuantity12);
    mQuantityButtons.add(mQuantity13);
    mQuantityButtons.add(mQuantity14);
    mQuantityButtons.add(mQuantity15);
    mQuantityButtons.add(mQuantity16);
    mQuantityButtons.add(mQuantityCustom);
  }

  private void populateVisibilityMap() {
    // The mQuantityVisibility list holds an integer (1 = visible) per quantity button,
    // indexed by the button's tag, with the custom button at index 0.
    Resources res = getResources();
    // Visibility values come from integer resources, so they can vary by device configuration.
    mQuantityVisibility.add(res.getInteger(R.integer.quantity_custom_visibility));
    mQuantityVisibility.add(res.getInteger(R.integer.quantity_1_visibility));
    mQuantityVisibility.add(res.getInteger(R.integer.quantity_2_visibility));
    mQuantityVisibility.add(res.getInteger(R.integer.quantity_3_visibility));
    mQuantityVisibility.add(res.getInteger(R.integer.quantity_4_visibility));
    mQuantityVisibility.add(res.getInteger(R.integer.quantity_5_visibility));
    mQuantityVisibility.add(res.getInteger(R.integer.quantity_6_visibility));
    mQuantityVisibility.add(res.getInteger(R.integer.quantity_7_visibility));
    mQuantityVisibility.add(res.getInteger(R.integer.quantity_8_visibility));
    mQuantityVisibility.add(res.getInteger(R.integer.quantity_9_visibility));
    mQuantityVisibility.add(res.getInteger(R.integer.quantity_10_visibility));
    mQuantityVisibility.add(res.getInteger(R.integer.quantity_11_visibility));
    mQuantityVisibility.add(res.getInteger(R.integer.quantity_12_visibility));
    mQuantityVisibility.add(res.getInteger(R.integer.quantity_13_visibility));
    mQuantityVisibility.add(res.getInteger(R.integer.quantity_14_visibility));
    mQuantityVisibility.add(res.getInteger(R.integer.quantity_15_visibility));
    mQuantityVisibility.add(res.getInteger(R.integer.quantity_16_visibility));
  }

  private void setDefaultQuantityCustom() {
    // The label shown while the custom button is not selected.
    mQuantityCustom.setText(getResources().getText(R.string.quantity_custom_default));
  }

  private void setQuantityCustom() {
    // Shows the current quantity, which equals the custom value while that button is selected.
    mQuantityCustom.setText(String.valueOf(mQuantity));
  }

  private void updateQuantityButtonText() {
    for (Button button : mQuantityButtons) {
      if (button.getId() != mQuantityCustom.getId()) {
        // The custom button is skipped here, because its text is set by updateQuantityButtons.
        button.setText(String.valueOf(mQuantityPairs.get(button.getId())));
      }
    }
  }

  private void updateSharedPreferences(String tag, int value) {
    // Stored under the button's tag, the same key that updateQuantityPairs reads.
    mSharedPreferences.edit().putInt(tag, value).apply();
  }

  private void displayDropdown(boolean display) {
    // Each button's index into mQuantityVisibility comes from its tag, with the custom tag at 0,
    // so the button tagged "7" uses index 7. Showing the picker also restores mQuantity from
    // whichever button is selected.
    if (mQuantityButtonsLayout != null) {
      if (display) {
        mQuantityLabel.setVisibility(View.VISIBLE);
        for (Button button : mQuantityButtons) {
          String tag = (String) button.getTag();
          int position = getString(R.string.quantity_tag_custom).equals(tag) ? 0 : Integer.parseInt((tag));
          button.setVisibility(mQuantityVisibility.get(position) == 1 ? View.VISIBLE : View.GONE);

          if (mSelectedButton == button) {
            if(mSelectedButton == mQuantityCustom) {
              mQuantity = mQuantityCustomValue;
            } else {
              mQuantity = mQuantityPairs.get(mSelectedButton.getId());
            }
          }
        }
      } else {
        mQuantityLabel.setVisibility(View.GONE);
        for (Button b : mQuantityButtons) {
          b.setVisibility(View.GONE);
        }
      }
    }
  }

  private void createItemAddedFragment() {
    // The layout may lack the container. The fragment is added at most once per instance and is
    // reused afterwards.
    View view = getView().findViewById(R.id.item_added_container);
    if (view != null) {
      view.setVisibility(View.VISIBLE);

      if (itemAddedFragment == null) {
        itemAddedFragment = ItemAddedFragment.newInstance(null);
        getFragmentManager()
          .beginTransaction()
          .replace(R.id.item_added_container, itemAddedFragment, ItemAddedFragment.class.getSimpleName())
          .commit();
      }
    }
  }

  public void updateFastPayLayout() {
    // Does nothing before createItemAddedFragment has added the fragment.
    if (itemAddedFragment != null) {
      itemAddedFragment.updateFastPayLayout();
    }
  }

  public void updateItemAddedFragment(List<LineItem> items) {
    if (itemAddedFragment != null) {
      // The note with Undo shows only while the grid is on top: a screen above it (the custom
      // item's) shows its own note, which a second one would replace.
      itemAddedFragment.update(items, getCommonActivity().getTopFragment() == this);
    }
  }

  /**
   * Item loader that always hides rows marked hidden and groups items that share an item group
   * under one parent row.
   */
  private static class UnstableGroupCursorLoader extends UnstableCursorLoader {
    public UnstableGroupCursorLoader(Context context, Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
      // The superclass receives a null selection, and the combined one is set right after. A
      // selection "X" becomes "X AND (hidden IS NOT 1)", and a null or empty one becomes just the
      // hidden filter.
      super(context, uri, projection, null, selectionArgs, sortOrder);
      // Add on that we don't want hidden items to show
      setSelection((TextUtils.isEmpty(selection) ? "" : selection + " AND ") + "(hidden IS NOT 1)");
    }

    @Override public Cursor loadInBackground() {
      final Cursor cursor = super.loadInBackground();

      // Populate the groups...items that have the same non-null item group are put into a subCursor of its parent
      return GroupCursor.create(cursor, "item_group_uuid", GroupCursor.NullHandling.DISTINCT, "item_group_uuid", false);
    }
  }
}
