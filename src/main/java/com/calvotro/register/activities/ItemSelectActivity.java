/*
 * Lets the user add inventory items to an order while its line items are shown in a view pager.
 * The pager has one page per bin when bin names arrive in the intent, or a single unbinned order
 * list otherwise. onOrderLoaded sets up the pager, adapter and prev/next buttons once, guarded by
 * init. Page changes update mBinName, which getBinName returns and onItemAdded uses to choose the
 * bin for new items. The modifiers fragment reports through onModifiersValid, which disables
 * paging, done and header actions while modifiers are invalid, and back handling stays on the
 * screen then.
 */
package com.calvotro.register.activities;

import android.app.DialogFragment;
import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.os.Bundle;
import android.os.RemoteException;
import android.support.v13.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.util.Pair;
import android.view.View;

import com.calvotro.common.analytics.ALog;
import com.calvotro.common.fragments.AlertDialogFragment;
import com.calvotro.common2.ConnectorSafeAsyncTask;
import com.calvotro.common2.orders.AddItemFragment;
import com.calvotro.common2.orders.OrderConnectorAsyncTask;
import com.calvotro.common2.orders.OrderHeaderFragment;
import com.calvotro.common2.orders.v3.OrderUtils;
import com.calvotro.register.CustomViewPager;
import com.calvotro.register.R;
import com.calvotro.register.fragments.orders.BinOrderFragment;
import com.calvotro.register.fragments.orders.InventoryGridFragment;
import com.calvotro.register.fragments.orders.LineItemModifiersFragment;
import com.calvotro.register.fragments.orders.LineItemModifiersFragmentOldDesign;
import com.calvotro.register.fragments.orders.RegisterOrderListFragment;
import com.calvotro.sdk.v1.BindingException;
import com.calvotro.sdk.v1.ClientException;
import com.calvotro.sdk.v1.ServiceException;
import com.calvotro.sdk.v3.inventory.Item;
import com.calvotro.sdk.v3.order.LineItem;
import com.calvotro.sdk.v3.order.Order;
import com.calvotro.sdk.v3.order.OrderConnector;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Item selection from either all items or only items in bins. In this activity,
 * if there are multiple bins, they will be separated in a swipe view.
 */
public class ItemSelectActivity extends BaseRegisterActivity implements
    AddItemFragment.Listener, InventoryGridFragment.OnItemSelectListener, LineItemModifiersFragment.Listener {
  private static final String TAG = ItemSelectActivity.class.getSimpleName();

  /**
   * Stays true until the first onOrderLoaded completes setup, so later order reloads only repeat
   * the lock check.
   */
  private boolean init = true;
  private Mode mMode = Mode.ALL;
  String mBinName; // current bin name if on a BinOrderFragment, otherwise null
  /**
   * In ALL mode this holds one empty string, so the adapter reports exactly one page.
   */
  List<String> mBinNames; // for aligning with viewpager positions, keeping it in
  // this object in case viewpager asks for
  // it before the fragment is attached
  private CustomViewPager mViewPager;
  OrderFragmentPagerAdapter mOrderFragmentPagerAdapter;
  private View mPrev, mNext, mDone;
  OrderHeaderFragment mOrderHeaderFragment;
  /**
   * Set only through showPayProgress; while true, showProgress keeps the spinner visible even when
   * asked to hide it.
   */
  private boolean payProgress;

  private enum Mode {
    ALL, BINS
  }


  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    setContentView(R.layout.item_select_activity);
    mViewPager = (CustomViewPager) findViewById(R.id.pager);
    mPrev = findViewById(R.id.prev);
    mNext = findViewById(R.id.next);
    mDone = findViewById(R.id.button);

    // Pending transactions are executed right away because commit is asynchronous, and
    // findFragmentById below would otherwise find no header fragment.
    getFragmentManager().beginTransaction()
        .replace(R.id.orderHeaderFragment,
            OrderHeaderFragment.newInstance(false, true, true, true, true)).commit();
    getFragmentManager().executePendingTransactions();

    mOrderHeaderFragment = (OrderHeaderFragment) getFragmentManager().findFragmentById(
        R.id.orderHeaderFragment);
    mOrderHeaderFragment.setActionListener(new OrderHeaderFragment.OnActionListener() {
      @Override
      public void onActionConfirmed(OrderHeaderFragment.Action action) {
        if (action == OrderHeaderFragment.Action.EDIT_NOTE) {
          showEditNoteDialog();
        } else {
          if (action == OrderHeaderFragment.Action.PRINT_ORDER) {
            printOrder();
          }
        }
      }
    });
  }

  @Override
  public void onResume() {
    super.onResume();
    // Clears pay progress left over from a done or back press that started it.
    showPayProgress(false);
  }

  private void evaluateButtonState() {
    // If there are 0 or 1 bins, then swipe and buttons should not be shown.
    int position = mViewPager.getCurrentItem();
    // Example: with bins ["A", "B", "C"] at position 2, next is disabled and prev enabled; at
    // position 0 prev is disabled.
    if (mBinNames != null && mBinNames.size() > 1) {
      mPrev.setVisibility(View.VISIBLE);
      mNext.setVisibility(View.VISIBLE);
      if (position >= (mBinNames.size() - 1)) {
        mNext.setEnabled(false);
      } else {
        mNext.setEnabled(true);
      }
      if (position <= 0) {
        mPrev.setEnabled(false);
      } else {
        mPrev.setEnabled(true);
      }
    } else {
      mPrev.setVisibility(View.GONE);
      mNext.setVisibility(View.GONE);
    }
  }

  @Override
  public boolean isNavigationEnabled(Bundle savedInstanceState) {
    return false;
  }

  @Override
  protected boolean isAppCompat() {
    return true;
  }

  @Override
  protected void onOrderLoaded(Order order) {
    if (init) {
      // Whether the BIN_NAMES extra is present selects the mode; BIN_NAME picks the starting page
      // in bin mode.
      mBinName = getIntent().getStringExtra("com.calvotro.intent.extra.BIN_NAME");
      mBinNames = getIntent().getStringArrayListExtra("com.calvotro.intent.extra.BIN_NAMES");
      if (mBinNames != null) {
        mMode = Mode.BINS;
      } else {
        mMode = Mode.ALL;
        mBinNames = new ArrayList<String>();
        mBinNames.add("");
      }

      // The inventory grid is stacked before the pager and its adapter are created.
      showInventoryFragment();
      mOrderFragmentPagerAdapter = new OrderFragmentPagerAdapter(getFragmentManager());
      mViewPager.setAdapter(mOrderFragmentPagerAdapter);
      mViewPager.setOnPageChangeListener(mOnPageChangeListener);
      mPrev.setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(View v) {
          mViewPager.setCurrentItem(mViewPager.getCurrentItem() - 1, false);
        }
      });
      mNext.setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(View v) {
          mViewPager.setCurrentItem(mViewPager.getCurrentItem() + 1, false);
        }
      });

      // i counts every entry, including empty ones, so it stays aligned with pager positions.
      // Example: ["A", "B"] with mBinName "B" moves to page 1; with no match the pager stays on
      // page 0.
      int i = 0;
      if (mBinNames != null) {
        if (mMode == Mode.BINS) {
          for (String s : mBinNames) {
            if (!TextUtils.isEmpty(s)) {
              if (s.equals(mBinName)) {
                // Set view pager page to the bin selected
                mViewPager.setCurrentItem(i, false);
              }
            }
            i++;
          }
        }
      }

      evaluateButtonState();
      init = false;
    }

    // Runs on every order load, not only the first; dismissing the locked dialog finishes the
    // activity through onAlertDialogFragmentDismiss.
    if (OrderUtils.isLocked(order)) {
      showOrderLocked();
      RegisterOrderListFragment fragment =
          (RegisterOrderListFragment) getFragmentManager().findFragmentById(R.id.orderFragment);
      if (fragment != null) {
        fragment.setEnabled(false);
      }
    }
  }

  public void showInventoryFragment() {
    // Stacked fragments such as a modifiers screen are dismissed before the grid is stacked into
    // mainFragment.
    dismissAllFragments();
    stackFragment(InventoryGridFragment.newInstance(), R.id.mainFragment);
    ALog.d(this, "showInitialInventoryFragment");
  }

  /**
   * finish is routed through a ConnectorSafeAsyncTask with an empty background step, so it runs in
   * onSafePostExecute on the UI thread while pay progress is shown.
   */
  public void onClick(View view) {
    this.showPayProgress(true);
    new ConnectorSafeAsyncTask<Void, Void, Void>(this) {
      @Override
      protected Void doInBackground(Void... voids) {
        return null;
      }

      @Override
      protected void onSafePostExecute(Void aVoid) {
        finish();
      }
    }.execute();
  }

  /**
   * Item from inventory was selected. Updates the order list and bounces the
   * last row that was added.
   *
   * @param lineItems The {@link LineItem}(s) that was added.
   */
  @Override
  public void onItemSelected(List<LineItem> lineItems) {
    RegisterOrderListFragment fragment =
        (RegisterOrderListFragment) getFragmentManager().findFragmentById(R.id.orderFragment);
    // If the list fragment is missing or not in the layout, nothing is refreshed; a null or empty
    // list refreshes without animating.
    if (fragment != null && fragment.isInLayout()) {
      fragment.update();
      if (lineItems != null && lineItems.size() > 0) {
        fragment.animateLineItem(lineItems.get(lineItems.size() - 1));
      }
    }
  }

  @Override
  public String getBinName() {
    return mBinName;
  }

  @Override
  public void onBackPressed() {
    this.showPayProgress(true);
    new ConnectorSafeAsyncTask<Void, Void, Void>(this) {
      @Override
      protected Void doInBackground(Void... voids) {
        return null;
      }

      @Override
      protected void onSafePostExecute(Void aVoid) {
        // Stay on this screen while a visible modifiers fragment has invalid
        // modifiers; otherwise go back to the order screen (finish).
        Fragment fragment = getFragmentManager().findFragmentById(R.id.mainFragment);
        if (fragment != null && fragment.isVisible()) {
          if ((fragment instanceof LineItemModifiersFragment &&
              !((LineItemModifiersFragment) fragment).isModifiersValid()) ||
              (fragment instanceof LineItemModifiersFragmentOldDesign &&
                  !((LineItemModifiersFragmentOldDesign) fragment).isModifiersValid())) {
            // Progress shown at the start of back handling has to be cleared here, because the
            // activity stays open and the spinner would otherwise remain.
            showPayProgress(false);
            return;
          }
        }
        finish();
      }
    }.execute();
  }

  @Override
  public boolean cashDrawer() {
    return false;
  }

  private ViewPager.SimpleOnPageChangeListener mOnPageChangeListener =
      new ViewPager.SimpleOnPageChangeListener() {
        @Override
        public void onPageSelected(int position) {
          // mBinName follows the selected page, so in bin mode items added after a swipe go into
          // the newly shown bin.
          mBinName = mBinNames.get(position);
          evaluateButtonState();
          dismissFragmentsByType(InventoryGridFragment.class, false);
          Fragment fragment = getTopFragment();
          FragmentTransaction tx = getFragmentManager().beginTransaction();
          tx.show(fragment);
          tx.commit();
          // Reset the grid's quantity to 1 when switching pages.
          InventoryGridFragment f =
              (InventoryGridFragment) getFragmentManager().findFragmentByTag(
                  InventoryGridFragment.class.getSimpleName());
          if (f != null) {
            f.setQuantity(1);
          }
        }
      };

  /**
   * Pages one order fragment per bin, or a single order list when not in bin mode.
   */
  public class OrderFragmentPagerAdapter extends FragmentStatePagerAdapter {

    public OrderFragmentPagerAdapter(FragmentManager fm) {
      super(fm);
    }

    /**
     * Fragments are created on demand by position: ALL mode returns a new
     * RegisterOrderListFragment, and bin mode returns a BinOrderFragment for the bin at that
     * position, so mBinNames order must match pager order.
     */
    @Override
    public Fragment getItem(int position) {
      final Fragment f;
      if (mMode == Mode.ALL) {
        f = new RegisterOrderListFragment();
      } else {
        f = BinOrderFragment.newInstance(mBinNames.get(position));
      }
      return f;
    }

    @Override
    public int getCount() {
      // In ALL mode mBinNames holds one placeholder entry, so the count is 1.
      return mBinNames != null ? mBinNames.size() : 0;
    }

  }

  @Override
  public void onCancel() {
    refreshActivity();
  }

  @Override
  public void onItemAdded(final Item item, int quantity) {
    // A null item adds nothing and starts no task.
    if (item != null) {
      final String binName = getBinName();
      new OrderConnectorAsyncTask<Void>(this) {
        @Override
        protected Pair<Order, Void> doInBackgroundImpl(OrderConnector orderConnector,
                                                       Order currentOrder)
            throws RemoteException, ClientException, ServiceException, BindingException {
          // The item is added to the bin that getBinName() returned when the item was tapped, not
          // when this runs on the background thread. Copies of the line make up the quantity.
          LineItem lineItem = orderConnector.addFixedPriceLineItem(currentOrder.getId(), item.getId(), binName, null);
          // Example: quantity 3 adds one line, then copies its id twice into the same order,
          // giving three lines; quantity 1 or less adds only the first line.
          if (quantity > 1) {
            orderConnector.createLineItemsFrom(currentOrder.getId(), currentOrder.getId(),
                Collections.nCopies(quantity - 1, lineItem.getId()));
          }
          // The order is fetched again after the adds, so the returned pair carries the updated
          // order rather than currentOrder.
          Order order = orderConnector.getOrder(currentOrder.getId());
          return new Pair<>(order, null);
        }
      }.execute();
    }
  }

  @Override
  protected boolean isShowLoadingSpinner() {
    return true;
  }

  private void showOrderLocked() {
    // The builder id 0 matches case 0 in onAlertDialogFragmentDismiss, so dismissing this alert
    // closes the activity.
    AlertDialogFragment.Builder builder =
        new AlertDialogFragment.Builder(0).setTitle(R.string.error)
            .setMessage(R.string.err_order_locked)
            .setCancelable(true)
            .setPositiveButton(R.string.ok);
    DialogFragment d = builder.create();

    d.show(getFragmentManager(), "dialog");
  }

  @Override
  public void onAlertDialogFragmentDismiss(int id, String tag) {
    super.onAlertDialogFragmentDismiss(id, tag);

    // Only id 0 finishes; other dialog ids get only the superclass handling.
    switch (id) {
      case 0:
        finish();
        break;
    }
  }

  @Override
  public void onModifiersValid(boolean valid) {
    mViewPager.setEnabled(valid);
    mDone.setEnabled(valid);

    if (mOrderHeaderFragment != null) {
      mOrderHeaderFragment.setEnabled(valid);
    }

    // evaluateButtonState runs before the forced disable because it sets prev and next from the
    // pager position; run afterwards, it could re-enable them while modifiers are invalid.
    evaluateButtonState();
    if (!valid) {
      mNext.setEnabled(false);
      mPrev.setEnabled(false);
    }
  }

  public void showPayProgress(boolean show) {
    payProgress = show;
    // showPayProgress(false) clears the flag and, unless the pay flag is set again, lets the
    // spinner hide.
    showProgress(payProgress);
  }

  @Override
  public void showProgress(boolean show) {
    // While payProgress is true, a showProgress(false) from any caller still shows the spinner;
    // only clearing the flag through showPayProgress lets it hide.
    super.showProgress(show || payProgress);
  }
}
