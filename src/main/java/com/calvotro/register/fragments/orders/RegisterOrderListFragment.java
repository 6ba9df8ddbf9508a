/*
 * Shows the current order's line items in the register screen, together with a note area, an
 * order-types panel and, in portrait on devices whose default orientation is not landscape, child
 * fragments for subtotal, total, pay, pre-auth and order types. Tapping a row or its quantity goes
 * through showEditItemFragment, which finds the item's group in the order and stacks an
 * EditLineItemFragment. For a printed item it first runs a permission check; if that is refused it
 * asks for employee authentication with request code 100, and an OK result in onActivityResult
 * sets override and opens the editor. The fields employeeId, editLineItemId and override carry
 * this state between calls, and checkEditItemAllowed uses them after setup or an employee change
 * to re-check the permission when a different employee is active while an edit screen is on top.
 * The fragment also supplies action bar menu items and its title.
 */
package com.calvotro.register.fragments.orders;

import android.app.Activity;
import android.app.Fragment;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.calvotro.common.analytics.ALog;
import com.calvotro.common.appcompat.ScreenUtils;
import com.calvotro.common2.CheckPermissionTask;
import com.calvotro.common2.MenuBuilder;
import com.calvotro.common2.orders.BaseOrderActivity;
import com.calvotro.common2.orders.OrderListFragment;
import com.calvotro.common2.orders.SubtotalFragment;
import com.calvotro.common2.orders.TotalFragment;
import com.calvotro.common2.orders.v3.LineItemEntry;
import com.calvotro.common2.orders.v3.LineItemGroup;
import com.calvotro.common2.orders.v3.LineItemUtils;
import com.calvotro.core.api.order_types.OrderType;
import com.calvotro.register.R;
import com.calvotro.register.activities.BaseRegisterActivity;
import com.calvotro.register.interfaces.ActionBarMenuInterface;
import com.calvotro.register.interfaces.ActionBarTitleInterface;
import com.calvotro.sdk.util.Platform;
import com.calvotro.sdk.v3.employees.Employee;
import com.calvotro.sdk.v3.order.LineItem;
import com.calvotro.sdk.v3.order.Order;

import java.util.List;

public class RegisterOrderListFragment extends OrderListFragment implements ActionBarMenuInterface,
    ActionBarTitleInterface {

  /**
   * Id of the employee who was active when an edit was last started; checkEditItemAllowed compares
   * the current employee against it and sets it to null once it has started a re-check.
   */
  private String employeeId;
  /**
   * Id of the line item last opened for editing; it stays set afterwards, and checkEditItemAllowed
   * does nothing while it is null.
   */
  private String editLineItemId = null;
  /**
   * While true, checkEditItemAllowed skips its re-check; it is cleared in onPause and when the
   * active employee becomes null.
   */
  private boolean override = false; //override is initially false, and toggled if the operation is allowed from the AUTHENTICATE_EMPLOYEE intent
  /**
   * Looked up in onCreateView and may be null when the inflated layout lacks that view, so the
   * uses below check it before touching it.
   */
  private View orderTypesLayout;
  private View addNoteLayout;
  private TextView orderNoteText;
  private TextView addNoteButton;

  /**
   * The flags go into the argument bundle so that they survive when the system re-creates the
   * fragment.
   */
  public static RegisterOrderListFragment newInstance(boolean isEnabled, boolean autoScrollToBottom) {
    RegisterOrderListFragment fragment = new RegisterOrderListFragment();
    Bundle bundle = new Bundle();
    bundle.putBoolean("isEnabled", isEnabled);
    bundle.putBoolean("autoScrollToBottom", autoScrollToBottom);
    fragment.setArguments(bundle);
    return fragment;
  }

  @Override
  public boolean isRedesign() {
    return true;
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup group, Bundle bundle) {
    // The superclass inflates the list view; the extra views are then found by id in that view.
    View view = super.onCreateView(inflater, group, bundle);
    orderTypesLayout = view.findViewById(R.id.orderTypesFragment);
    addNoteLayout = view.findViewById(R.id.addNote);
    orderNoteText = (TextView) view.findViewById(R.id.noteText);
    addNoteButton = (TextView) view.findViewById(R.id.addNoteButton);

    // A single listener is shared, so tapping either the note text or the add-note button opens
    // the host activity's note dialog; the cast requires the host to be a BaseRegisterActivity.
    View.OnClickListener addNoteClickListener = new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        // Guards against clicks that arrive after the fragment has been detached.
        if (getActivity() != null) {
          ((BaseRegisterActivity)getActivity()).showEditNoteDialog();
        }
      }
    };
    if (orderNoteText != null) {
      orderNoteText.setOnClickListener(addNoteClickListener);
    }
    if (addNoteButton != null) {
      addNoteButton.setOnClickListener(addNoteClickListener);
    }
    return view;
  }

  @Override
  public void onActivityCreated(Bundle savedInstanceState) {
    super.onActivityCreated(savedInstanceState);
    // The child panels are added only when the device does not default to landscape and the screen
    // is currently portrait; otherwise this method adds none of them.
    if (Platform.defaultOrientation() != Platform.Orientation.LANDSCAPE &&
        getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
      // The subtotal and total fragments share one argument bundle with isRedesign set to true.
      Bundle bundle = new Bundle();
      bundle.putBoolean("isRedesign", true);
      SubtotalFragment subtotal = new SubtotalFragment();
      subtotal.setArguments(bundle);
      TotalFragment total = new TotalFragment();
      total.setArguments(bundle);
      PreAuthFragment preAuthFragment = PreAuthFragment.newInstance(R.dimen.defaultPadding);
      // Each child is added in its own transaction under a tag; onSetupComplete later uses the
      // "orderTypes" tag to find and remove that child.
      getFragmentManager().beginTransaction().add(R.id.subtotalFragment, subtotal,
          "subTotal").commit();
      getFragmentManager().beginTransaction().add(R.id.totalFragment, total, "total")
          .commit();
      getFragmentManager().beginTransaction().add(R.id.payFragment, new PayFragment(), "pay")
          .commit();
      getFragmentManager().beginTransaction().add(R.id.preAuthFragment, preAuthFragment, "pre_auth")
          .commit();
      getFragmentManager().beginTransaction()
          .add(R.id.orderTypesFragment, new OrderTypesFragment(), "orderTypes")
          .commit();
    }

    // Quantity taps read the row's LineItemGroup from the view tag and open the editor in quantity
    // mode; views tagged with anything else are ignored.
    qtyClickListener = new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        Object item = v.getTag();
        if (item != null && item instanceof LineItemGroup) {
          showEditItemFragment((LineItemGroup) item, true);
        }
      }
    };
  }

  /**
   * Does nothing when no order activity is available. The quantity flag is handed to the new
   * EditLineItemFragment before it is stacked into the main container.
   */
  private void stackEditLineItemFragment(String lineItemId, boolean isEditQty) {
    BaseOrderActivity activity = getOrderActivity();
    if (activity != null) {
      EditLineItemFragment f = EditLineItemFragment.newInstance(lineItemId);
      f.setEditQuantity(isEditQty);
      //in portrait any open edit line item page is replaced,
      //otherwise the edit line item page replaces the inventory grid fragment.
      if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
        activity.dismissFragmentsByType(EditLineItemFragment.class, false);
      } else {
        activity.dismissFragmentsByType(InventoryGridFragment.class, false);
      }
      activity.stackFragment(f, R.id.mainFragment);
    }
  }

  @Override
  public void onListItemClick(ListView l, View v, int position, long id) {
    // Only line-item group rows open the editor, and not in quantity mode; other row types are
    // ignored.
    Object item = getListAdapter().getItem(position);
    if (item != null && item instanceof LineItemEntry.LineItemGroupEntry) {
      LineItemGroup itemGroup = ((LineItemEntry.LineItemGroupEntry) item).getLineItemGroup();
      showEditItemFragment(itemGroup, false);
    }
  }

  /**
   * Does nothing while the fragment is disabled. The group is looked up again in the current order
   * by the id of one of its items; when no match is found nothing opens, although employeeId has
   * already been recorded. A printed item needs EDIT_PRINTED_ITEM_WITHOUT_OVERRIDE: if the task
   * allows it the editor opens directly, and if not, the employee-authentication activity is
   * started, showing a cancel button and the item-sent-to-printer reason. Items that have not been
   * printed open right away.
   */
  private void showEditItemFragment(final LineItemGroup itemGroup, final boolean isEditQty) {
    if (isEnabled()) {
      final Pair<LineItemGroup, Integer> edit
          = findLineItemGroup(itemGroup.aLineItem().getId());
      // Requires an active employee; the id is kept so that a later employee switch can be
      // detected.
      employeeId = getEmployee().getId();
      if (edit != null) {
        editLineItemId = edit.first.aLineItem().getId();
        if (itemGroup.aLineItem().getPrinted()) {
          new CheckPermissionTask(this, getAccount(), "EDIT_PRINTED_ITEM_WITHOUT_OVERRIDE") {
            @Override
            protected void onAllowed() {
              stackEditLineItemFragment(edit.first.aLineItem().getId(), isEditQty);
            }

            @Override
            protected void onNotAllowed() {
              Intent intent = new Intent("clover.intent.action.AUTHENTICATE_EMPLOYEE");
              intent.putExtra("clover.intent.extra.PERMISSIONS",
                  "EDIT_PRINTED_ITEM_WITHOUT_OVERRIDE");
              intent.putExtra("clover.intent.extra.SHOW_CANCEL_BUTTON", true);
              intent.putExtra("clover.intent.extra.REASON", getResources().getString(R.string.item_sent_to_printer));
              // The answer comes back to onActivityResult under request code 100; the quantity
              // flag is not carried through, so the editor opened from there is in normal mode.
              startActivityForResult(intent, 100);
            }
          }.execute();
        } else {
          stackEditLineItemFragment(edit.first.aLineItem().getId(), isEditQty);
        }
      }
    }
  }

  @Override
  public void onPause() {
    // Clearing on pause means that a granted override does not outlast the fragment leaving the
    // foreground.
    override = false;
    super.onPause();
  }

  @Override
  public void onActivityResult(int requestCode, int resultCode, Intent data) {
    // Only request code 100 is handled. A result other than RESULT_OK, such as a cancel, leaves
    // override false and opens nothing.
    switch (requestCode) {
      case 100:
        switch (resultCode) {
          case android.app.Activity.RESULT_OK:
            override = true;
            // The group is looked up again because the order may have changed during
            // authentication; refunded or exchanged groups are not opened.
            Pair<LineItemGroup, Integer> edit = findLineItemGroup(editLineItemId);
            if (edit != null && !edit.first.isRefunded() && !edit.first.isExchanged()) {
              stackEditLineItemFragment(edit.first.aLineItem().getId(), false);
            }
        }
        return;
    }
  }

  /**
   * Groups the order's line items with the same grouping setting used for display and returns the
   * first group that contains itemId, paired with its index in the grouped list. For example, with
   * groups [A, B, C] and the item inside B, the result is (B, 1). Returns null when there is no
   * order or no group matches.
   */
  private Pair<LineItemGroup, Integer> findLineItemGroup(String itemId) {
    Pair<LineItemGroup, Integer> result = null;
    int position = -1;
    LineItemGroup group = null;
    Order order = getOrder();
    if (order != null) {
      List<LineItemGroup> groups = LineItemUtils.getGroupedLineItems(clover.isGroupLineItems(), order.getLineItems());
      for (int i = 0; i < groups.size(); i++) {
        group = groups.get(i);
        LineItem lineItem = group.getLineItem(itemId);
        if (lineItem != null) {
          position = i;
          break;
        } else {
          // Resetting to null keeps a search with no match from leaving the last inspected group
          // in place, so the check below yields null.
          group = null;
        }
      }
      if (group != null && position != -1) {
        result = new Pair<LineItemGroup, Integer>(group, position);
      }
    } else {
      // A missing order is logged, and the method returns null.
      ALog.e(this, "unable to retrieve order");
    }
    return result;
  }

  @Override
  protected void onSetupComplete() {
    super.onSetupComplete();

    checkEditItemAllowed();

    if (!getOrderActivity().getServicePlan().isShowOrderTypes()) {
      Fragment fragment = getFragmentManager().findFragmentByTag("orderTypes");
      if (fragment != null) {
        getFragmentManager().beginTransaction().remove(fragment).commit();
      }
      if (orderTypesLayout != null) {
        orderTypesLayout.setVisibility(View.GONE);
      }
    } else {
      if (orderTypesLayout != null)
        orderTypesLayout.setVisibility(notEmptyOrderTypes() ? View.VISIBLE : View.GONE);
    }


    if (clover.isNotesOnOrder() && !clover.isSelfServiceEnabled() && addNoteLayout != null) {
      addNoteLayout.setVisibility(View.VISIBLE);
    }
  }

  /**
   * Returns true at the first order type that is not deleted, and false for an empty list or one
   * where every type is deleted.
   */
  private boolean notEmptyOrderTypes() {
    List<OrderType> orderTypes = clover.getOrderTypes();
    for (OrderType orderType : orderTypes) {
      if (!orderType.isDeleted)
        return true;
    }
    return false;
  }

  @Override
  public void onActiveEmployeeChanged(Employee employee) {
    super.onActiveEmployeeChanged(employee);
    if (employee == null) {
      override = false;
    } else {
      checkEditItemAllowed();
    }
    update();
  }

  /**
   * Acts only when no override is held, an item has been opened for editing and the top fragment
   * is one of the three line-item edit screens. If that item is printed and an employee other than
   * the one who opened it is now active, the permission is checked again; on refusal the activity
   * returns to its initial fragment. No onAllowed is given, so an allowed result changes nothing.
   */
  private void checkEditItemAllowed() {
    if (!override && editLineItemId != null) {
      Fragment topFragment = getOrderActivity().getTopFragment();
      if (topFragment instanceof EditLineItemFragment ||
          topFragment instanceof LineItemModifiersFragment ||
          topFragment instanceof DiscountLineItemFragment) {
        Pair<LineItemGroup, Integer> edit = findLineItemGroup(editLineItemId);
        if (edit != null && edit.first.aLineItem().getPrinted() &&
            getEmployee() != null && !getEmployee().getId().equals(employeeId)) {
          employeeId = null; //reset the employee so this check is not repeated on every update
          new CheckPermissionTask(this, getAccount(), "EDIT_PRINTED_ITEM_WITHOUT_OVERRIDE") {
            @Override
            protected void onNotAllowed() {
              getOrderActivity().showInitialFragment();
            }
          }.execute();
        }
      }
    }
  }

  @Override
  public MenuBuilder setupMenu(Activity context, MenuBuilder menuBuilder) {
    if (!ScreenUtils.isLargeActionBar(context)) {
      if (menuBuilder == null) {
        menuBuilder = MenuBuilder.createEmpty(context);
      }
      menuBuilder.addIconMenuItem(R.drawable.print_button, R.id.menu_print, getString(R.string.print),
          new MenuItem.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
              // Printing needs an attached activity and a loaded order; returning false otherwise
              // leaves the click unconsumed.
              if (getActivity() != null && getOrder() != null) {
                ((BaseRegisterActivity) getActivity()).printOrder();
                return true;
              }
              return false;
            }
          });
      menuBuilder.addCustomMenuItem(new MenuBuilder.MenuItemBuilder() {
        @Override
        public int getMenuItemId() {
          return 0;
        }

        @Override
        public void createMenuItem(Activity context, Menu menu, MenuItem oldMenuItem) {
          // The whole review-order menu is inflated. The taxes item is titled with or without
          // charges according to the service plan, and the clear-order item is removed when the
          // current employee lacks DELETE_ORDERS.
          context.getMenuInflater().inflate(R.menu.review_order_menu, menu);
          MenuItem taxesAndChargesItem = menu.findItem(R.id.menu_taxes_charges);
          if (taxesAndChargesItem != null && getOrderActivity() != null) {
            taxesAndChargesItem.setTitle(getOrderActivity().getServicePlan().isShowServiceCharges() ? R.string.menuTaxesCharges : R.string.menuTaxes);
          }
          if (!getCommonActivity().getPermissionsChecker().isAllowed("DELETE_ORDERS")) {
            menu.removeItem(R.id.menu_clear_order);
          }
        }
      });
    }
    return menuBuilder;
  }

  @Override
  protected void onOrderLoaded() {
    // When the fragment is detached or no order is loaded, this method does nothing, including the
    // superclass call.
    if (getActivity() != null && getOrder() != null) {
      if (addNoteLayout != null) {
        // A non-empty note is shown in place of the add-note button; with an empty or null note
        // the button is shown and the text is hidden.
        if (!TextUtils.isEmpty(getOrder().getNote())) {
          orderNoteText.setVisibility(View.VISIBLE);
          orderNoteText.setText(getOrder().getNote());
          addNoteButton.setVisibility(View.GONE);
        } else {
          orderNoteText.setVisibility(View.GONE);
          addNoteButton.setVisibility(View.VISIBLE);
        }
      }

      super.onOrderLoaded();
    }
  }

  @Override
  public String getFragmentTitle() {
    String title;
    // Requires a loaded order. A non-empty order title is formatted into the title string;
    // otherwise the plain current-order title is used.
    if (!TextUtils.isEmpty(getOrder().getTitle())) {
      title = getResources().getString(R.string.currentOrderTitleWithOrderTitle, getOrder().getTitle());
    } else {
      title = getString(R.string.currentOrderTitle);
    }
    return title;
  }

  @Override
  public boolean canGoBack() {
    return true;
  }

  @Override
  public boolean isCloseIcon() {
    return false;
  }
}
