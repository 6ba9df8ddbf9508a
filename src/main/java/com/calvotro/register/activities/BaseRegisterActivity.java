/*
 * Drives the register screen shared by concrete register activities. A back stack listener keeps
 * the action bar title, home button, menu and a one-time custom item hint in step with whatever
 * fragment sits in the main container. Progress bar requests are reference-counted so overlapping
 * work shows one bar. Once setup completes, it loads merchant discounts through a cursor loader,
 * checks receipt printers for cash drawer support and checks setup access. Item flows run through
 * a selection dialog, an external inventory screen or an in-app fallback fragment, and results
 * return through onActivityResult with request codes 200 and 201. Printing first resolves an
 * unsaved line item edit or a missing manual order title.
 */
package com.calvotro.register.activities;

import android.app.Activity;
import android.app.DialogFragment;
import android.app.Fragment;
import android.app.FragmentManager;
import android.app.LoaderManager;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.Loader;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.Bundle;
import android.os.RemoteException;
import android.support.v7.app.AlertDialog;
import android.text.Html;
import android.text.TextUtils;
import android.util.Pair;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CursorAdapter;
import android.widget.EditText;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.calvotro.common.analytics.ALog;
import com.calvotro.common.appcompat.CommonNavigationView;
import com.calvotro.common.appcompat.ScreenUtils;
import com.calvotro.common.fragments.SelectItemDialogFragment;
import com.calvotro.common.util.CurrencyUtils;
import com.calvotro.common.util.KeyboardHelper;
import com.calvotro.common.util.Launch;
import com.calvotro.common2.CheckPermissionTask;
import com.calvotro.common2.InventoryHelper;
import com.calvotro.common2.MenuBuilder;
import com.calvotro.common2.PermissionsChecker;
import com.calvotro.common2.UnstableCursorLoader;
import com.calvotro.common2.orders.AddItemFragment;
import com.calvotro.common2.orders.BaseOrderActivity;
import com.calvotro.common2.orders.OrderConnectorAsyncTask;
import com.calvotro.provider.InventoryContract;
import com.calvotro.register.R;
import com.calvotro.register.fragments.orders.CustomItemFragment;
import com.calvotro.register.fragments.orders.EditSubtotalFragment;
import com.calvotro.register.fragments.orders.InventoryGridFragment;
import com.calvotro.register.fragments.orders.LineItemModifiersFragment;
import com.calvotro.register.fragments.orders.LineItemModifiersFragmentOldDesign;
import com.calvotro.register.fragments.orders.OrderTitleFragment;
import com.calvotro.register.fragments.orders.RegisterOrderListFragment;
import com.calvotro.register.interfaces.ActionBarMenuInterface;
import com.calvotro.register.interfaces.ActionBarTitleInterface;
import com.calvotro.register.interfaces.SearchBarInterface;
import com.calvotro.sdk.OrderTitle;
import com.calvotro.sdk.ReceiptProperties;
import com.calvotro.sdk.v1.BindingException;
import com.calvotro.sdk.v1.ClientException;
import com.calvotro.sdk.v1.ResultStatus;
import com.calvotro.sdk.v1.ServiceException;
import com.calvotro.sdk.v1.printer.Category;
import com.calvotro.sdk.v1.printer.Printer;
import com.calvotro.sdk.v1.printer.PrinterConnector;
import com.calvotro.sdk.v3.employees.AccountRole;
import com.calvotro.sdk.v3.employees.Employee;
import com.calvotro.sdk.v3.inventory.Discount;
import com.calvotro.sdk.v3.inventory.Item;
import com.calvotro.sdk.v3.inventory.PriceType;
import com.calvotro.sdk.v3.order.LineItem;
import com.calvotro.sdk.v3.order.Order;
import com.calvotro.sdk.v3.order.OrderConnector;

import java.util.ArrayList;
import java.util.Currency;
import java.util.List;
import java.util.Map;

/**
 * Subclasses get shared menu, drawer, discount, item-adding and printing behaviour on top of the
 * base order activity, and act as the discount loader's callbacks.
 */
public abstract class BaseRegisterActivity extends BaseOrderActivity implements LoaderManager.LoaderCallbacks<Cursor>,
        InventoryGridFragment.EmployeeListener, SearchBarInterface {

  /**
   * Refilled by onLoadFinished and emptied by onLoaderReset; getMerchantDiscounts hands out this
   * same list, so callers see later reloads.
   */
  private List<Discount> merchantDiscounts = new ArrayList<>();

  /**
   * Number of showProgressBar calls not yet matched by hideProgressBar; the bar is visible
   * whenever this is above zero.
   */
  private int showProgressCount = 0;

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    // Runs after every push or pop, so the title, menu and home button follow whichever fragment
    // is now in mainFragment.
    getFragmentManager().addOnBackStackChangedListener(new FragmentManager.OnBackStackChangedListener() {
      @Override
      public void onBackStackChanged() {
        invalidateOptionsMenu();

        Fragment topFragment = getFragmentManager ().findFragmentById(R.id.mainFragment);
        String title = getString(R.string.app_name);

        // An order list whose order has no line items is popped at once, so the user is not left
        // on an empty list.
        if (topFragment != null && topFragment instanceof RegisterOrderListFragment &&
            getOrder() != null && !getOrder().isNotEmptyLineItems()) {
          dismissFragment();
        }

        // The hint is closed on every change so it never stays over another fragment; it is
        // offered again only when the inventory grid is on top.
        if (customItemHint != null) {
          customItemHint.dismiss();
        }

        if (topFragment instanceof InventoryGridFragment) {
          showCustomItemHint();
        }

        // The title defaults to the app name, and a fragment returning a null title keeps that
        // default; with one back stack entry and no title interface, home reverts to drawer
        // navigation.
        if (topFragment != null && topFragment instanceof ActionBarTitleInterface) {
          ActionBarTitleInterface actionBarFragment = (ActionBarTitleInterface) topFragment;
          String fragmentTitle = actionBarFragment.getFragmentTitle();
          if (fragmentTitle != null) {
            title = fragmentTitle;
          }
          updateHomeButton(actionBarFragment);
        } else if (getFragmentManager().getBackStackEntryCount() == 1) {
          getNavigation().setHomeAsNavigationEnabled(true);
        }

        setTitle(title);
      }
    });
  }

  @Override
  public void onPause() {
    super.onPause();
    dismissSaveItemWithModifiersDialog();
  }

  @Override
  public void showProgressBar() {
    // Post-increment means only the first of overlapping calls shows the bar: show, show, hide
    // leaves the count at 1 and the bar up.
    if (showProgressCount++ == 0) {
      super.showProgressBar();
    }
  }

  @Override
  public void hideProgressBar() {
    // Clamped at zero so an unmatched hide cannot push the count to -1, which would make the next
    // show only reach 0 and never display the bar.
    showProgressCount = Math.max(0, showProgressCount - 1);
    if (showProgressCount == 0) {
      super.hideProgressBar();
    }
  }

  // Resets the progress counter and hides the progress bar unconditionally
  protected void forceHideProgressBar() {
    // After this, the next showProgressBar call starts counting from zero again and shows the bar.
    showProgressCount = 0;
    super.hideProgressBar();
  }

  @Override
  public void showProgress(boolean show) {
    if (show) {
      showProgressBar();
    } else {
      hideProgressBar();
    }
  }

  @Override
  public boolean onKeyDown(int keyCode, KeyEvent event) {
    // Key events from a real input device, not the virtual keyboard id -1, pull focus to the
    // grid's search bar before normal dispatch, so typed or scanned text lands there.
    if (event.getDeviceId() != -1 && getTopFragment() instanceof InventoryGridFragment) {
      ((InventoryGridFragment) getTopFragment()).requestSearchBarFocus();
    }
    return super.onKeyDown(keyCode, event);
  }

  // Use this instead of calling actionBar.* directly
  private void updateHomeButton(ActionBarTitleInterface fragment) {
    // With exactly one back stack entry home is the drawer toggle unless the fragment can go back;
    // deeper in the stack home is an up indicator, drawn as a close icon or a back arrow as the
    // fragment asks.
    if (getFragmentManager().getBackStackEntryCount() == 1) {
      getNavigation().setHomeAsNavigationEnabled(!fragment.canGoBack());
    } else {
      getNavigation().setHomeAsNavigationEnabled(false);
      if (fragment.isCloseIcon()) {
        getSupportActionBar().setHomeAsUpIndicator(ScreenUtils.getActionBarCloseIcon(this));
      } else {
        getSupportActionBar().setHomeAsUpIndicator(ScreenUtils.getActionBarArrowBackIcon(this));
      }
    }
  }

  public void updateActionBar(ActionBarTitleInterface fragment, String title) {
    // Only update the action bar if the fragment is the current fragment
    Fragment topFragment = getFragmentManager().findFragmentById(R.id.mainFragment);
    // A null title leaves the current title in place while still refreshing the home button.
    if (topFragment == fragment) {
      updateHomeButton(fragment);
      if (title != null) {
        setTitle(title);
      }
    }
  }

  @Override
  public MenuBuilder createMenuBuilder() {
    // The top fragment may extend or replace the base menu; whatever builder it returns is the one
    // used.
    MenuBuilder menuBuilder = super.createMenuBuilder();
    Fragment topFragment = getTopFragment();
    if (topFragment instanceof ActionBarMenuInterface) {
      menuBuilder = ((ActionBarMenuInterface) topFragment).setupMenu(this, menuBuilder);
    }
    return menuBuilder;
  }

  @Override
  protected boolean onSetupComplete() {
    // Loader id 0 is the discount query built in onCreateLoader and consumed in onLoadFinished.
    setSettingsVisibility();
    // Get discount data for merchant
    getLoaderManager().initLoader(0, null, this);
    // just to set the printerSupportsCashDrawer
    isPrinterSupportsCashDrawer();
    return super.onSetupComplete();
  }

  @Override
  public void onActiveEmployeeChanged(Employee employee) {
    super.onActiveEmployeeChanged(employee);
    // Settings visibility is rechecked for the new employee, and the hint is closed because its
    // shown state is stored per employee.
    if (employee != null && isSetupComplete()) {
      setSettingsVisibility();
      if (customItemHint != null) {
        customItemHint.dismiss();
      }
    }
  }

  private boolean printerSupportsCashDrawer;

  private void isPrinterSupportsCashDrawer() {
    // Reset before the asynchronous query, so until the printer callback arrives
    // employeeCanOpenCashDrawer reports false; one receipt printer whose type supports a drawer is
    // enough to set it.
    printerSupportsCashDrawer = false;
    PrinterConnector printerConnector = (PrinterConnector) getConnector("printer");
    printerConnector.getPrinters(Category.RECEIPT, new PrinterConnector.PrinterCallback<List<Printer>>() {
      @Override
      public void onServiceSuccess(List<Printer> result, ResultStatus status) {
        super.onServiceSuccess(result, status);
        for (Printer p : result) {
          if (p.type.supportsCashDrawer) {
            printerSupportsCashDrawer = true;
            break;
          }
        }
      }
    });
  }

  @Override
  public boolean employeeCanOpenCashDrawer() {
    // Both a drawer-capable receipt printer and the OPEN_CASH_DRAWER_MANUALLY permission
    // registered in createPermissionsChecker are needed.
    return printerSupportsCashDrawer && getPermissionsChecker().isAllowed("OPEN_CASH_DRAWER_MANUALLY");
  }


  /**
   * Popup for the hint plus its anchor: the icon view and the on-screen point computed in
   * onPrepareOptionsMenu.
   */
  private PopupWindow customItemHint;
  private View customItemIcon;
  private int customItemIconX;
  private int customItemIconY;

  private void setSettingsVisibility() {
    // The permission check runs as a task, and its callback shows or hides the setup entry found
    // in onPrepareNavigationMenu.
    new CheckPermissionTask(this, getAccount(), "_ACCESS", "com.calvotro.setup") {
      @Override
      protected void onAllowed() {
        menuSetup.setVisibility(View.VISIBLE);
      }

      @Override
      protected void onNotAllowed() {
        menuSetup.setVisibility(View.GONE);
      }
    }.execute();
  }

  @Override
  public boolean onPrepareOptionsMenu(Menu menu) {
    super.onPrepareOptionsMenu(menu);

    Fragment mainFragment = getFragmentManager().findFragmentById(R.id.mainFragment);

    MenuItem addOrEditNoteItem = menu.findItem(R.id.menu_add_note);
    Order order = getOrder();
    if (addOrEditNoteItem != null) {
      if (order != null && order.hasNote()) {
        addOrEditNoteItem.setTitle(R.string.noteEdit);
      } else {
        addOrEditNoteItem.setTitle(R.string.noteAdd);
      }
    }

    // The anchor is the icon's horizontal centre and bottom edge on screen, e.g. an icon at x=900
    // with width 60 gives customItemIconX 930.
    customItemIcon = findViewById(R.id.menu_custom_item_icon);
    if (customItemIcon != null) {
      int[] customItemIconLocation = new int[2];
      customItemIcon.getLocationOnScreen(customItemIconLocation);
      customItemIconX = (customItemIconLocation[0] + (customItemIcon.getMeasuredWidth() / 2));
      customItemIconY = customItemIconLocation[1] + customItemIcon.getMeasuredHeight();
    }

    if (mainFragment instanceof RegisterOrderListFragment) {
      ReceiptProperties rp = getClover().getReceiptProperties();
      MenuItem print = menu.findItem(R.id.menu_print);
      if (print != null) {
        // Print shows only when receipt properties exist, they ask for manual order receipt
        // printing and the order has line items.
        print.setVisible(rp != null && rp.shouldPrintOrderReceiptManually() && order != null && order.isNotEmptyLineItems() ? true : false);
      }
    }

    return true;
  }

  /**
   * Armed by choosing the custom item menu entry and consumed by the next showCustomItemHint call.
   */
  private boolean showCustomItemHint;

  public void showCustomItemHint() {
    // Needs an employee, a located icon and the armed flag; the flag is cleared before the
    // preference check, so each arming gives one attempt.
    if (employee != null && customItemIcon != null && showCustomItemHint) {
      showCustomItemHint = false;
      final SharedPreferences customItemPref = getSharedPreferences("custom_item_hint", Context.MODE_PRIVATE);
      // Keyed by employee id, so each employee keeps seeing the hint until they tap the got-it
      // button themselves.
      if (!customItemPref.getBoolean(employee.getId(), false)) {
        View popUpView = getLayoutInflater().inflate(R.layout.custom_item_hint_popup, null);
        customItemHint = new PopupWindow(popUpView, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        Button gotIt = (Button) popUpView.findViewById(R.id.got_it);
        TextView hint = (TextView) popUpView.findViewById(R.id.hint);

        hint.setText(Html.fromHtml(getString(R.string.custom_item_hint_text)));

        gotIt.setOnClickListener(new View.OnClickListener() {
          @Override
          public void onClick(View v) {
            customItemHint.dismiss();
            customItemPref.edit().putBoolean(employee.getId(), true).apply();
          }
        });
        // Measuring with unspecified specs gives the popup's natural size before it is shown,
        // needed for the offset below.
        popUpView.measure(View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED), View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
        // 85% of the popup's width sits left of the icon centre and its top is defaultPadding
        // above the icon bottom; a 400 px popup under an icon centred at 930 gets x = 930 - 340 =
        // 590.
        int x = customItemIconX - ((int)(popUpView.getMeasuredWidth()*0.85));
        int y = customItemIconY - getResources().getDimensionPixelSize(R.dimen.defaultPadding);
        customItemHint.showAtLocation(getWindow().getDecorView(), Gravity.NO_GRAVITY, x, y);
      }
    }
  }

  @Override
  protected PermissionsChecker createPermissionsChecker() {
    // Adds the register permissions to the base checker; when a check finishes, the options menu
    // is invalidated so permission-dependent items are rebuilt.
    return super.createPermissionsChecker()
        .add("TURN_ON_OFF_TEST_MODE", "com.calvotro.register", AccountRole.MANAGER)
        .add("OPEN_CASH_DRAWER_MANUALLY")
        .add("STATION_SWIPING", "com.calvotro.register", AccountRole.MANAGER)
        .add("ADD_CUSTOM_ITEM")
        .add("DELETE_AN_ITEM")
        .addListener(new PermissionsChecker.Listener() {
          @Override
          public void onStartChecking() {
          }

          @Override
          public void onPermissionsChecked(Map<String, Boolean> permissionsMap) {
            invalidateOptionsMenu();
          }
        });
  }

  // ================== Navigation Drawer ==================
  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    boolean handled = false;
    switch (item.getItemId()) {
    // For some fragments, replace the home button with previous back stack functionality.
      case android.R.id.home:
        // With more than one entry home acts as back; with one, a grid inside a category goes back
        // to categories and any other top fragment gets no action; with none the base class
        // handles it.
        if(getFragmentManager().getBackStackEntryCount() > 1) {
          onBackPressed();
        } else if (getFragmentManager().getBackStackEntryCount()==1) {
          Fragment mainFragment = getFragmentManager().findFragmentById(R.id.mainFragment);
          if(mainFragment != null && mainFragment instanceof InventoryGridFragment) {
            InventoryGridFragment inventoryGridFragment = (InventoryGridFragment) mainFragment;
            if(inventoryGridFragment.canGoBack()) {
              inventoryGridFragment.showCategories();
              updateActionBar(inventoryGridFragment, inventoryGridFragment.getFragmentTitle());
              handled = true;
            } else {
              handled = super.onOptionsItemSelected(item);
            }
          }
        }else {
          handled = super.onOptionsItemSelected(item);
        }
        break;
      case R.id.menu_orders:
        launchOrders();
        break;
      case R.id.menu_custom_item_icon:
        addCustomItem();
        break;
      case R.id.menu_custom_item:
        // Only this menu entry arms the hint; the toolbar icon entry adds a custom item without
        // it.
        showCustomItemHint = true;
        addCustomItem();
        break;
      case R.id.menu_add_note:
        showEditNoteDialog();
        break;
      case R.id.menu_order_discounts:
      // Both entries open the same subtotal editing fragment on the stack.
      case R.id.menu_taxes_charges:
      {
        EditSubtotalFragment editSubtotalFragment = new EditSubtotalFragment();
        stackFragment(editSubtotalFragment, R.id.mainFragment);
        break;
      }
      default:
        handled = super.onOptionsItemSelected(item);
        break;
    }
    return handled;
  }

  protected void launchOrders() {
    launchOrders(null);
  }

  /**
   * A null or empty id opens the orders list, otherwise the manage screen for that order; a
   * NullPointerException while launching is logged and shown as a long toast.
   */
  protected void launchOrders(String orderId) {
    try {
      if(TextUtils.isEmpty(orderId)) {
        Launch.startOrders(this, true);
      }else {
        Launch.showOrderManage(this, orderId);
      }
    } catch (NullPointerException ex) {
      ALog.i(this, ex, "Failed to Launch Orders app");
      toastLong(getString(R.string.orders_launch_failed));
    }
  }


  public void addCustomItem(){
    // Without the permission an employee authentication screen is started with request code 201,
    // and onActivityResult opens the fragment if it succeeds.
    if (getPermissionsChecker().isAllowed("ADD_CUSTOM_ITEM")){
      CustomItemFragment customItemFragment = CustomItemFragment.newInstance(null, null);
      stackFragment(customItemFragment, R.id.mainFragment);
    }else{
      Intent intent = new Intent("clover.intent.action.AUTHENTICATE_EMPLOYEE");
      intent.putExtra("clover.intent.extra.PERMISSIONS", "ADD_CUSTOM_ITEM");
      intent.putExtra("clover.intent.extra.SHOW_CANCEL_BUTTON", true);
      intent.putExtra("clover.intent.extra.REASON", getResources().getString(R.string.enterPasscodeCustomItem));
      startActivityForResult(intent, 201);
    }
  }

  private View menuSetup;

  @Override
  public void onPrepareNavigationMenu(CommonNavigationView navigationView, Menu menu) {
    super.onPrepareNavigationMenu(navigationView, menu);
    menuSetup = navigationView.findViewById(R.id.menu_setup);
  }

  @Override
  public boolean onNavigationItemSelected(int menuItemId) {
    // Returns true for every item, whatever the base class did.
    super.onNavigationItemSelected(menuItemId);
    switch (menuItemId) {
      case R.id.menu_setup:
      Intent launchIntent = new Intent(this,SettingsActivity.class);
      startActivity(launchIntent);
    }
    return true;
  }

  // ================== END Navigation Drawer ==================

  @Override
  public void showSelectItemDialog(
      Cursor cursor,
      final String productCode,
      final SearchBarInterface.OnLineItemSelectedListener listener) {
    // On a pick, any visible add item fragment is closed, the grid gets the chosen quantity, the
    // listener receives the item and the activity refreshes.
    final SelectItemDialogFragment.Callback itemClickCallback = new SelectItemDialogFragment.Callback() {
      @Override
      public void onItemSelected(DialogFragment dialogFragment, Item item, int quantity) {
        if (isAddNewItemFragmentVisible()){
          dismissFragment();
        }
        // The grid adds the item with its pending quantity, so the quantity picked here goes there.
        if (listener instanceof InventoryGridFragment) {
          ((InventoryGridFragment) listener).setQuantity(quantity);
        }
        listener.onLineItemSelected(item);
        refreshActivity();
      }

      @Override
      public void onDismiss() {
        // SearchBar.ITEM_LOADER is released when the selection dialog goes away.
        getLoaderManager().destroyLoader(SearchBar.ITEM_LOADER);
      }
    };

    // The add-new button is offered only while the add item fragment is visible; otherwise it is
    // left null.
    View.OnClickListener addNewClickListener = null;
    if(isAddNewItemFragmentVisible()){
      addNewClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
          showAddNewItemFragment(productCode);
        }
      };
    }
    final SelectItemDialogFragment selectItemDialog = new SelectItemDialogFragment(createItemSelectCursorAdapter(this, cursor), productCode, itemClickCallback, addNewClickListener);
    // Posting defers showing the dialog to a later turn of the handler's message loop instead of
    // showing it inside this call.
    mHandler.post(new Runnable() {
      @Override
      public void run() {
        showDialog(selectItemDialog);
      }
    });
  }


  @Override
  public void showAddNewItemFragment(final String productCode) {
    // Needs admin access to the inventory app before any add screen opens.
    new CheckPermissionTask(this, merchant.getAccount(), "_ACCESS", "com.calvotro.inventory", AccountRole.ADMIN) {
      @Override
      protected void onAllowed() {
        try {
          Item item = new Item();
          if (!TextUtils.isEmpty(productCode)) {
            // Each digit adds 1 and any other character subtracts 1; a positive total means the
            // code is treated as a product code, e.g. "12345A" gives 4, while "AB12" gives 0 and
            // becomes the item name.
            int digits = 0;
            for (int i = 0; i < productCode.length(); i++) {
              digits += Character.isDigit(productCode.charAt(i)) ? 1 : -1;
            }
            if (digits > 0) {
              item.setName("");
              item.setCode(productCode);
            } else {
              item.setName(productCode);
            }
          }

          // Request code 200 is handled in onActivityResult; if no activity can take the intent, a
          // resumed activity replaces any existing add item fragment with a new in-app one.
          Launch.startInventoryAddItemForResult(BaseRegisterActivity.this, 200, item);
        } catch (ActivityNotFoundException e) {
          if (isActivityResumed()) {
            dismissFragmentsByType(AddItemFragment.class, true);
            stackFragment(AddItemFragment.newInstance(productCode, false), R.id.mainFragment);
          }
        }
      }

      @Override
      protected void onNotAllowed() {
        toastLong(getString(R.string.no_inventory_permission));
      }
    }.execute();

  }

  @Override
  public boolean isAddNewItemFragmentVisible(){
    // The fragment is found by its simple class name tag and counts only while it is visible.
    final Fragment fragment = getFragmentManager().findFragmentByTag(AddItemFragment.class.getSimpleName());
    return (fragment != null && fragment.isVisible());
  }

  public static CursorAdapter createItemSelectCursorAdapter(final BaseOrderActivity activity, Cursor cursor) {
    // Stock tracking is read once, when the adapter is built, not on every bind.
    final boolean isTrackStock = activity.getMerchant().isTrackStockEnabled();

    return new CursorAdapter(activity, cursor, 0) {
      LayoutInflater mInflater = LayoutInflater.from(activity);

      @Override
      public View newView(Context context, Cursor cursor, ViewGroup parent) {
        return mInflater.inflate(R.layout.item_select_product, parent, false);
      }

      @Override
      public void bindView(View view, Context context, Cursor cursor) {
        TextView tvName = (TextView) view.findViewById(R.id.text1);
        TextView tvPrice = (TextView) view.findViewById(R.id.text2);

        // With stock tracking the name gets a quantity suffix such as "Coffee (3 lb)"; an empty
        // quantity string leaves the plain name.
        String name = cursor.getString(cursor.getColumnIndexOrThrow("name"));
        if (isTrackStock) {
          String quantity = buildQuantityString(cursor,
              cursor.getColumnIndexOrThrow("price_type"),
              cursor.getColumnIndexOrThrow("unit_name"),
              cursor.getColumnIndexOrThrow("quantity")
              );
          if (!TextUtils.isEmpty(quantity)) {
            name = name + " (" + quantity + ")";
          }
        }
        tvName.setText(name);
        tvPrice.setText(RegisterUtil.getPriceString(context, activity.getMerchant().getCurrency(), cursor));
      }
    };
  }

  public static String buildQuantityString(Cursor cursor, int priceTypeColIndex,
      int unitNameColIndex, int quantityColIndex) {
    // Empty when the quantity column is null; the price_type column is used as an index into
    // PriceType.values(), and PER_UNIT items append a space and the unit name to the formatted
    // quantity.
    String qtyString;
    if (!cursor.isNull(quantityColIndex)) {
      String quantity = RegisterUtil.QUANTITY_FORMAT.format(cursor.getDouble(quantityColIndex));

      if (PriceType.values()[cursor.getInt(priceTypeColIndex)] == PriceType.PER_UNIT) {
        String unitName = cursor.getString(unitNameColIndex);
        qtyString = quantity + " " + unitName;
      } else {
        qtyString = quantity;
      }
    } else {
      qtyString = "";
    }
    return qtyString;
  }

  public void showEditNoteDialog() {
    AlertDialog.Builder adb = new AlertDialog.Builder(this);
    adb.setView(R.layout.add_note_dialog);
    final AlertDialog alertDialog = adb.create();
    alertDialog.setTitle(getString(R.string.noteEdit));
    // Save writes the text into the order when there is one and saves asynchronously without a
    // listener, then hides the keyboard; both buttons close the dialog.
    alertDialog.setButton(DialogInterface.BUTTON_POSITIVE,
        getResources().getString(R.string.save),
        new DialogInterface.OnClickListener() {
          @Override
          public void onClick(DialogInterface dialog, int which) {
            EditText editText = (EditText) alertDialog.findViewById(R.id.note_text);
            String noteStr = editText.getText().toString();
            if (getOrder() != null) {
              getOrder().setNote(noteStr);
            }
            saveOrderAsync(null);
            KeyboardHelper.hideKeyboard(editText, BaseRegisterActivity.this);
          }
        });
    alertDialog.setButton(DialogInterface.BUTTON_NEGATIVE,
        getResources().getString(R.string.cancel),
        new DialogInterface.OnClickListener() {
          @Override
          public void onClick(DialogInterface dialog, int which) {
            KeyboardHelper.hideKeyboard(alertDialog.findViewById(R.id.note_text), BaseRegisterActivity.this);
          }
        });
    // The text field is filled once the dialog is showing, pre-set to the existing note with the
    // cursor at its end.
    alertDialog.setOnShowListener(new DialogInterface.OnShowListener() {
      @Override
      public void onShow(DialogInterface dialog) {
        EditText editText = (EditText) alertDialog.findViewById(R.id.note_text);
        if (getOrder() != null) {
          editText.setText(getOrder().getNote());
          editText.setSelection(editText.getText().length());
        }
      }
    });

    // Show the soft keyboard when the dialog opens
    alertDialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);

    alertDialog.show();
  }

  @Override
  protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    super.onActivityResult(requestCode, resultCode, data);
    switch (requestCode){
      // A successful return from the inventory add screen adds the new item; a custom item
      // fragment on top supplies its quantity, truncated to int, otherwise the quantity is 1.
      case 200:
        if (resultCode == Activity.RESULT_OK) {
          if (data != null) {
            String itemId = data.getStringExtra("com.calvotro.intent.extra.ITEM_ID");
            Fragment top = getTopFragment();
            if(top != null && top instanceof CustomItemFragment){
              addItemToOrder(itemId, (int)((CustomItemFragment) top).getQty());
              ((CustomItemFragment) top).onItemAdded();
            }else {
              addItemToOrder(itemId, 1);
            }
          }
        }
        break;

      // After successful employee authentication the custom item fragment is opened, as
      // addCustomItem does when already allowed.
      case 201:
        if (resultCode == Activity.RESULT_OK){
          CustomItemFragment customItemFragment = CustomItemFragment.newInstance(null, null);
          stackFragment(customItemFragment, R.id.mainFragment);
        }
    }
  }

  protected void addItemToOrder(final String itemId, final int quantity) {
    // An empty id adds nothing and onItemAddedToOrder is not called.
    if (!TextUtils.isEmpty(itemId)) {
      final String binName = getBinName();
      new OrderConnectorAsyncTask<Void>(this) {
        @Override
        protected Pair<Order, Void> doInBackgroundImpl(OrderConnector orderConnector, Order currentOrder)
            throws RemoteException, ClientException, ServiceException, BindingException {

          Order order = currentOrder;
          // One fixed-price line item is added, then copied quantity-1 times within the same
          // order; quantity 3 adds one item and passes a list of two copies of its id.
          LineItem lineItem = orderConnector.addFixedPriceLineItem(order.getId(), itemId, binName, null);
          if (quantity > 1) {
            // add line items in order
            List<String> lineItemIds = new ArrayList<>();

            String lineItemId = lineItem.getId();
            for (int i = 0; i < quantity - 1; i++) {
              lineItemIds.add(lineItemId);
            }
            orderConnector.createLineItemsFrom(order.getId(), order.getId(), lineItemIds);
          }

          // reload current order
          order = orderConnector.getOrder(order.getId());
          return new Pair<>(order, null);
        }

        @Override
        protected void onSafePostExecute(Order newOrder, Void aVoid) {
          onItemAddedToOrder();
        }
      }.execute();
    }
  }

  /**
   * Method which can be used for tweaks after item is added to the order.
   */
  protected void onItemAddedToOrder() {
  }

  @Override
  public Loader<Cursor> onCreateLoader(int id, Bundle args) {
    // Only id 0 builds a loader; any other id returns null.
    UnstableCursorLoader loader = null;
    switch (id) {
      case 0:
        loader = new UnstableCursorLoader(this,
            InventoryContract.Discount.contentUriWithAccount(clover.getAccount()),
            InventoryHelper.DISCOUNT_PROJECTION.columns(),
            "(amount IS NOT NULL AND amount != 0) OR (percentage IS NOT NULL AND percentage != 0)",
            null,
            null);
        break;
      default:
        break;
    }
    return loader;
  }

  @Override
  public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
    if (loader.getId() == 0) {
      merchantDiscounts.clear();
      // With no stored discounts six defaults are used: 10, 25 and 50 percent, and fixed amounts
      // of 100, 500 and 1000 formatted for the merchant currency but stored negative.
      if (data.getCount() == 0) {
        Currency currency = getMerchant().getCurrency();
        merchantDiscounts.add(createDiscount(getString(R.string.defaultDiscount1), null, 10L));
        merchantDiscounts.add(createDiscount(getString(R.string.defaultDiscount2), null, 25L));
        merchantDiscounts.add(createDiscount(getString(R.string.defaultDiscount3), null, 50L));
        merchantDiscounts.add(createDiscount(getString(R.string.custom_discount_off, CurrencyUtils.longToAmountString(currency, 100L)), -100L, null));
        merchantDiscounts.add(createDiscount(getString(R.string.custom_discount_off, CurrencyUtils.longToAmountString(currency, 500L)), -500L, null));
        merchantDiscounts.add(createDiscount(getString(R.string.custom_discount_off, CurrencyUtils.longToAmountString(currency, 1000L)), -1000L, null));
      } else {
        // The count check above guarantees at least one row, so the do-while reads the first one
        // safely.
        data.moveToFirst();
        do {
          merchantDiscounts.add(InventoryHelper.DISCOUNT_CONTENT_TYPE.fromCursor(data));
        } while (data.moveToNext());
      }
      // Both branches end with two entries whose amount and percentage are null, after all the
      // fixed discounts.
      merchantDiscounts.add(createDiscount(getString(R.string.customDiscountPercent), null, null));
      merchantDiscounts.add(createDiscount(getString(R.string.customDiscountAmount), null, null));
    }
  }

  @Override
  public void onLoaderReset(Loader<Cursor> loader) {
    merchantDiscounts.clear();
  }

  /**
   * Callers set one of amount or percentage, or neither for the custom entries.
   */
  private Discount createDiscount(String name, Long amount, Long percentage) {
    Discount discount = new Discount();
    discount.setName(name);
    discount.setAmount(amount);
    discount.setPercentage(percentage);
    return discount;
  }

  public List<Discount> getMerchantDiscounts() {
    return merchantDiscounts;
  }

  private AlertDialog saveItemWithModifiers;
  /**
   * Printing starts at once; 500 ms later the save dialog is closed and the top fragment is
   * popped.
   */
  private void startPrintActivityAndDismissFragment() {
    Launch.startBillOrderPrint(this, getOrder().getId());
    mHandler.postDelayed(new Runnable() {
      @Override
      public void run() {
        dismissSaveItemWithModifiersDialog();
        dismissFragment();
      }
    }, 500);
  }

  private void dismissSaveItemWithModifiersDialog() {
    if (saveItemWithModifiers != null) {
      // Cleared after dismissing so later calls, such as the one in onPause, do nothing.
      saveItemWithModifiers.dismiss();
      saveItemWithModifiers = null;
    }
  }
  public void printOrder() {
    Fragment mainFragment = getFragmentManager().findFragmentById(R.id.mainFragment);

    final SharedPreferences saveItemDialogPref = getSharedPreferences("save_item_before_print_dialog", Context.MODE_PRIVATE);

    // While line item modifiers are being edited, an employee who chose not to be asked again goes
    // straight to printing; others get the save dialog.
    if ((mainFragment instanceof LineItemModifiersFragment || mainFragment instanceof LineItemModifiersFragmentOldDesign)) {
      if (saveItemDialogPref.getBoolean(employee.getId(), false)) {
        startPrintActivityAndDismissFragment();
      } else {
        // The positive button gets no listener here; it is replaced in onShow, so a tap does not
        // close the dialog, which stays until the delayed dismissal after printing starts.
        AlertDialog.Builder adb = new AlertDialog.Builder(this)
            .setTitle(R.string.save_item_before_print_title)
            .setView(R.layout.save_item_before_print_dialog)
            .setPositiveButton(R.string.save_and_print, null)
            .setNegativeButton(R.string.cancel, null);
        saveItemWithModifiers = adb.create();
        saveItemWithModifiers.setOnShowListener(new DialogInterface.OnShowListener() {
          @Override
          public void onShow(DialogInterface dialog) {
            final CheckBox dontAskAgain = (CheckBox) saveItemWithModifiers.findViewById(R.id.dont_ask_again_checkbox);
            saveItemWithModifiers.getButton(DialogInterface.BUTTON_POSITIVE)
                .setOnClickListener(new View.OnClickListener() {
                  @Override
                  public void onClick(View v) {
                    // Ticking the box stores the choice under the employee id, so later prints
                    // skip this dialog for that employee.
                    if (dontAskAgain.isChecked()) {
                      saveItemDialogPref.edit().putBoolean(employee.getId(), true).apply();
                    }
                    startPrintActivityAndDismissFragment();
                  }
                });
          }
        });
        saveItemWithModifiers.show();
      }
    } else {
      // In manual title mode with an empty title, a title fragment is stacked first, replacing any
      // earlier one; once the title is saved, the bill print starts from the save callback.
      if(clover.getOrderTitleType() == OrderTitle.MANUAL && TextUtils.isEmpty(getOrder().getTitle())) {
        OrderTitleFragment dlg = new OrderTitleFragment();
        dlg.setListener(new OrderTitleFragment.Listener(){
          @Override
          public void orderTitleChanged(String title) {
            getOrder().setTitle(title);
            saveOrderAsync(new OnOrderSavedListener() {
              @Override
              public void onOrderSaved(Order order) {
                Launch.startBillOrderPrint(BaseRegisterActivity.this,getOrder().getId());
              }
            });
          }
        });
        dismissFragmentsByType(OrderTitleFragment.class, true);
        stackFragment(dlg, R.id.mainFragment);
      }else {
        Launch.startBillOrderPrint(this, getOrder().getId());
      }
    }
  }
}
