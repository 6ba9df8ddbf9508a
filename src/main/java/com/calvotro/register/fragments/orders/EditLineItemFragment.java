/*
 * Edits one grouped line item of the current order: its quantity, its note, its discounts and
 * modifiers, or deletes it. The base order fragment loads the order, and onOrderLoaded then finds
 * the group among the order's line items, fills the views and shows prices. Each change runs
 * through an OrderConnectorAsyncTask that calls the order connector off the main thread. After the
 * order reloads, onOrderLoaded runs again, and the init flag picks how the group is found next
 * time. When a permission is missing, the fragment starts an employee-authentication activity and
 * finishes the action in onActivityResult, using one of three request codes.
 */
package com.calvotro.register.fragments.orders;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.os.RemoteException;
import android.text.TextUtils;
import android.util.Pair;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.calvotro.common.analytics.ALog;
import com.calvotro.common.appcompat.KeyPadDialogFragment;
import com.calvotro.common.appcompat.ScreenUtils;
import com.calvotro.common.util.CurrencyUtils;
import com.calvotro.common.util.KeyboardHelper;
import com.calvotro.common.util.Utils;
import com.calvotro.common.views.KeyPadView3;
import com.calvotro.common2.CheckPermissionTask;
import com.calvotro.common2.MenuBuilder;
import com.calvotro.common2.orders.BaseOrderActivity;
import com.calvotro.common2.orders.BaseOrderFragment;
import com.calvotro.common2.orders.OrderConnectorAsyncTask;
import com.calvotro.common2.orders.v3.LineItemGroup;
import com.calvotro.common2.orders.v3.LineItemUtils;
import com.calvotro.common2.orders.v3.OrderUtils;
import com.calvotro.provider.InventoryContract;
import com.calvotro.register.R;
import com.calvotro.register.activities.RegisterUtil;
import com.calvotro.register.interfaces.ActionBarMenuInterface;
import com.calvotro.register.interfaces.ActionBarTitleInterface;
import com.calvotro.sdk.v1.BindingException;
import com.calvotro.sdk.v1.ClientException;
import com.calvotro.sdk.v1.ServiceException;
import com.calvotro.sdk.v3.base.Reference;
import com.calvotro.sdk.v3.order.Discount;
import com.calvotro.sdk.v3.order.LineItem;
import com.calvotro.sdk.v3.order.Order;
import com.calvotro.sdk.v3.order.OrderConnector;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

public class EditLineItemFragment extends BaseOrderFragment implements ActionBarMenuInterface, ActionBarTitleInterface {
  /**
   * Group being edited. Each onOrderLoaded replaces it with the matching group from the freshly
   * loaded order, so it never outlives a reload.
   */
  private LineItemGroup lineItemGroup;
  private LinearLayout discountApplied;
  private Button deleteItemButton;
  /**
   * False makes the next onOrderLoaded find the group by the "lineItemId" argument and reset the
   * quantity display. True makes it find the group by the items already held and leave the display
   * alone. It is cleared on resume and after discount, note, modifier and printed-duplicate
   * changes.
   */
  private boolean init = false;
  private TextView currentQuantityEdit;
  private Button increaseButton;
  private Button decreaseButton;
  private Button addDiscountButton;
  private KeyPadDialogFragment itemQuantityDialog;
  private Button doneButton;
  private EditText lineItemNote;
  private ViewGroup quantityLayout;
  /**
   * Debounce timer for the plus and minus buttons. Each click cancels it and replaces it, so only
   * the last scheduled setQuantity runs.
   */
  private Timer quantityTimer = new Timer();
  /**
   * Quantity last sent to setQuantity; the add or delete count is measured from it. It is set from
   * the group only when init is false.
   */
  private int currentQuantity;
  private String fragmentTitle;
  /**
   * Line item ID held while the authentication activity for a discount edit is open; it is read
   * back under SECURE_START_REQUEST_CODE.
   */
  private String clickedLineItemId;
  private static final int SECURE_START_REQUEST_CODE = 100;
  private static final int DELETE_ITEM_REQUEST_CODE = 101;
  private static final int QTY_VALIDATION_SECURE_START_REQUEST_CODE = 102;
  private boolean isEditQty;
  /**
   * Quantity waiting on authentication under QTY_VALIDATION_SECURE_START_REQUEST_CODE;
   * onActivityResult applies it on success.
   */
  private int newQuantity;
  DiscountLineItemFragment discountLineItemFragment;


  /**
   * The ID goes under the "lineItemId" argument key, which onOrderLoaded, onRemoveItem,
   * setCustomModifier and setQuantity all read or overwrite.
   */
  public static EditLineItemFragment newInstance(String lineItemId) {
    EditLineItemFragment f = new EditLineItemFragment();
    ALog.d(EditLineItemFragment.class, "newInstance lineItemId=%s", lineItemId);
    Bundle args = new Bundle();
    args.putString("lineItemId", lineItemId);
    f.setArguments(args);
    return f;
  }

  /**
   * It takes effect only if set before the first onOrderLoaded. That load then opens the quantity
   * keypad at once, and setQuantity closes the fragment after applying the change.
   */
  public void setEditQuantity(boolean isEditQty) {
    this.isEditQty = isEditQty;
  }

  /**
   * Looks up the order list fragment in the orderFragment container and has it animate the changed
   * item. Nothing happens when the activity is gone or finishing, or when that fragment is absent.
   */
  private void animateOrderFragment(final LineItem lineItem) {
    if (getActivity() != null && !getActivity().isFinishing()) {
      RegisterOrderListFragment of = (RegisterOrderListFragment) getFragmentManager()
          .findFragmentById(R.id.orderFragment);
      if (of != null) {
        of.animateLineItem(lineItem);
      }
    }
  }

  /**
   * With DELETE_AN_ITEM granted, the item is removed at once. Otherwise authentication starts, and
   * only a RESULT_OK under DELETE_ITEM_REQUEST_CODE reaches onRemoveItem.
   */
  private void handleRemoveItem() {
    if (getCommonActivity().getPermissionsChecker().isAllowed("DELETE_AN_ITEM")) {
      onRemoveItem();
    } else {
      Intent intent = new Intent("clover.intent.action.AUTHENTICATE_EMPLOYEE");
      intent.putExtra("clover.intent.extra.PERMISSIONS", "DELETE_AN_ITEM");
      intent.putExtra("clover.intent.extra.SHOW_CANCEL_BUTTON", true);
      intent.putExtra("clover.intent.extra.REASON",
          getResources().getString(R.string.enterPasscodeDeleteItem));
      startActivityForResult(intent, DELETE_ITEM_REQUEST_CODE);
    }
  }

  private void showDiscountsDialog(final String lineItemId) {
    discountLineItemFragment = DiscountLineItemFragment.newInstance(lineItemId);
    BaseOrderActivity activity = (BaseOrderActivity)getActivity();
    activity.showDialog(discountLineItemFragment);

    // Clearing init makes the reload after the dialog find the group again by the argument ID and
    // re-read its quantity.
    init = false;
  }

  /**
   * Resolves the group's representative item without grouping (false), so the discount dialog
   * targets a single line item ID. The permission check runs as a task; a denied check starts
   * authentication and keeps the ID for onActivityResult.
   */
  private void setupDiscounts() {
    // A missing group means the order changed under the fragment, so the fragment closes and the
    // activity refreshes instead of opening a dialog.
    if (lineItemGroup == null || lineItemGroup.aLineItem() == null) {
      ALog.e(this, "line item group was null");
      getOrderActivity().dismissFragment();
      getOrderActivity().refreshActivity();
      return;
    }

    final Pair<LineItemGroup, Integer> edit
        = findLineItemGroup(lineItemGroup.aLineItem().getId(), false);

    if (edit == null || edit.first == null || edit.second < 0) {
      ALog.e(this, "unable to find line item group index for line item ID: %s",
          lineItemGroup.aLineItem().getId());
      return;
    }

    final String lineItemId = edit.first.aLineItem().getId();

    new CheckPermissionTask(this, getAccount(), "EDIT_ITEM_DISCOUNTS") {
      @Override
      protected void onAllowed() {
        showDiscountsDialog(edit.first.aLineItem().getId());
      }

      @Override
      protected void onNotAllowed() {
        Intent intent = new Intent("clover.intent.action.AUTHENTICATE_EMPLOYEE");
        intent.putExtra("clover.intent.extra.PERMISSIONS",
            "EDIT_ITEM_DISCOUNTS");
        intent.putExtra("clover.intent.extra.SHOW_CANCEL_BUTTON", true);
        intent.putExtra("clover.intent.extra.REASON",
            getResources().getString(R.string.enterPasscodeDiscount));
        startActivityForResult(intent, SECURE_START_REQUEST_CODE);
        clickedLineItemId = lineItemId;
      }
    }.execute();
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup group, Bundle bundle) {
    View v = inflater.inflate(R.layout.edit_line_item, group, false);
    // Resize mode keeps the note field above the soft keyboard, and the keyboard starts hidden.
    getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE | WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
    quantityLayout = (ViewGroup) v.findViewById(R.id.layout_quantity);
    discountApplied = (LinearLayout)v.findViewById(R.id.discountApplied);
    // Stays hidden until onOrderLoaded has a group to show.
    quantityLayout.setVisibility(View.GONE);
    increaseButton = (Button) v.findViewById(R.id.increase);
    increaseButton.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View view) {
        // Reads the displayed count, not currentQuantity, so rapid clicks build on each other:
        // with 3 shown, three clicks show 4, 5 and 6, and only 6 reaches setQuantity, 250 ms after
        // the last click.
        final int quantity = parseCurrentToInt() + 1;
        // Utils.qtyValid decides whether the higher count is allowed; if not, an error dialog
        // shows and nothing changes.
        if (!Utils.qtyValid(getActivity(), quantity)) {
          Utils.showQuantityErrorDialog(getActivity());
        } else {
          final BaseOrderActivity activity = getOrderActivity();
          // Activity and order are captured at click time, because the timer fires later on
          // another thread.
          final Order order = getOrder();
          currentQuantityEdit.setText(String.valueOf(quantity));
          quantityTimer.cancel();
          // A cancelled java.util.Timer cannot schedule again, so a new one is made after every
          // cancel.
          quantityTimer = new Timer();
          quantityTimer.schedule(new TimerTask() {
            @Override
            public void run() {
              // TimerTask runs on the timer's own thread; posting to handler moves setQuantity,
              // and the view work it leads to, off that thread.
              handler.post(new Runnable() {
                @Override
                public void run() {
                  setQuantity(activity, order, quantity); // Applied 250ms after the last click
                }
              });
            }
          }, 250);
        }
      }
    });
    decreaseButton = (Button) v.findViewById(R.id.decrease);
    decreaseButton.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View view) {
        int current = parseCurrentToInt();
        // Below 2 the order is not touched: from 1 the display only shows 0, and Done then treats
        // the 0 as a delete request.
        if (current > 1) {
          final int quantity = current - 1;
          final BaseOrderActivity activity = getOrderActivity();
          final Order order = getOrder();

          // If reducing needs authentication, canReduceItemCount starts it and returns false. The
          // display stays unchanged until onActivityResult applies newQuantity.
          if (canReduceItemCount(quantity)) {
            currentQuantityEdit.setText(String.valueOf(quantity));
            quantityTimer.cancel();
            quantityTimer = new Timer();
            quantityTimer.schedule(new TimerTask() {
              @Override
              public void run() {
                handler.post(new Runnable() {
                  @Override
                  public void run() {
                    setQuantity(activity, order, quantity);
                  }
                });
              }
            }, 250);
          }
        } else if (current == 1) {
          currentQuantityEdit.setText("0");
        }
      }
    });
    currentQuantityEdit = (TextView) v.findViewById(R.id.currentQuantity);
    currentQuantityEdit.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        String message = getActivity().getString(R.string.register_set_quantity_for,lineItemGroup.nameString());
        String button = getActivity().getString(R.string.qty_ok_button);
        // Keypad in quantity mode, titled with the group's name.
        itemQuantityDialog = KeyPadDialogFragment.newInstance(message,
            button,1L,100L);
        itemQuantityDialog.setKeypadMode(KeyPadView3.KeypadMode.QUANTITY);

        itemQuantityDialog.setButtonListeners(new DialogInterface.OnClickListener() {
          @Override
          public void onClick(DialogInterface dialog, int which) {
            // Keypad entries are applied at once, without the debounce timer.
            int quantity = (int)itemQuantityDialog.getAmount();
            if (canReduceItemCount(quantity)) {
              currentQuantityEdit.setText(String.valueOf(quantity));
              setQuantity(getOrderActivity(), getOrder(), quantity);
            }
          }
        }, null);

        itemQuantityDialog.show(getActivity());
      }
    });
    doneButton = (Button) v.findViewById(R.id.done);
    doneButton.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View view) {
        KeyboardHelper.hideKeyboard(lineItemNote, getActivity());
        // A displayed 0 goes through the permission-checked removal path. Any other value saves
        // the note and closes the fragment.
        if ("0".equals(currentQuantityEdit.getText().toString())) {
          handleRemoveItem();
        } else {
          setCustomModifier();
          getOrderActivity().dismissFragment();
        }
      }
    });
    deleteItemButton = (Button) v.findViewById(R.id.delete);
    deleteItemButton.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        handleRemoveItem();
      }
    });
    // The in-view delete button is shown only with a large action bar; smaller screens get the
    // menu item from setupMenu.
    if (ScreenUtils.isLargeActionBar(getActivity())) {
      deleteItemButton.setVisibility(View.VISIBLE);
    }
    lineItemNote = (EditText) v.findViewById(R.id.lineItemNote);
    // The note field exists only when the service plan shows custom modifiers.
    if (!getOrderActivity().getServicePlan().isShowCustomModifiers()) {
      lineItemNote.setVisibility(View.GONE);
    } else {
      lineItemNote.setOnEditorActionListener(new TextView.OnEditorActionListener() {
        @Override
        public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
          KeyboardHelper.hideKeyboard(lineItemNote, getActivity());
          // The editor action saves the note without closing the fragment.
          setCustomModifier();

          return true;
        }
      });
      lineItemNote.setOnFocusChangeListener(new View.OnFocusChangeListener() {
        @Override
        public void onFocusChange(View v, boolean hasFocus) {
          // Moves the cursor to the end of the note whenever focus changes.
          lineItemNote.setSelection(lineItemNote.getText().length());
        }
      });
    }

    addDiscountButton = (Button) v.findViewById(R.id.addLineItemDiscount);
    addDiscountButton.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View view) {
        setupDiscounts();
      }
    });

    // Hide modifiers row by default. We will check later and show this row
    // if there are possible modifiers that can be added
    LinearLayout modifiersRow = (LinearLayout) v.findViewById(R.id.modifiersRow);
    modifiersRow.setVisibility(View.GONE);

    return v;
  }

  /**
   * In grouped mode every copy in the group is deleted. Otherwise only the line item named by the
   * "lineItemId" argument is deleted. The fragment closes once the connector returns.
   */
  private void onRemoveItem() {
    getOrderAndRun(new BaseOrderFragment.OrderSafeRunnable() {
      @Override
      public void run(final Order order) {
        final String orderId = order.getId();
        // This is the same object as lineItemGroup, not a copy, so the removals below also empty
        // the field's group.
        final LineItemGroup lineItems = lineItemGroup; // final for use in async task
        final List<String> lineItemIds = new ArrayList<>();
        // Collect the IDs of the line items to delete
        if (getClover().isGroupLineItems()) {
          // The count is taken before the loop because each removal shrinks the group. For a group
          // of 3, the loop takes aLineItem three times and removes it each time, collecting three
          // distinct IDs.
          int count = lineItems.qty();
          for (int i = 0; i < count; i++) {
            LineItem item = lineItems.aLineItem();
            if (item != null) {
              lineItemIds.add(item.getId());
              lineItems.remove(item);
            }
          }
        } else {
          String lineItemId = getArguments().getString("lineItemId");
          lineItemIds.add(lineItemId);
          LineItem item = lineItems.getLineItem(lineItemIds.get(0));
          if (item != null) {
            lineItems.remove(item);
          }
        }

        new OrderConnectorAsyncTask<Void>(EditLineItemFragment.this) {
          @Override
          protected Pair<Order, Void> doInBackgroundImpl(OrderConnector orderConnector,
                                                         Order currentOrder) throws RemoteException, ClientException, ServiceException, BindingException {
            Order order = orderConnector.deleteLineItems(orderId, lineItemIds);

            return new Pair<Order, Void>(order, null);
          }

          @Override
          protected void onSafePostExecute(Order newOrder, Void aVoid) {
            getOrderActivity().dismissFragment();
          }
        }.execute();
      }
    });
  }

  @Override
  public void onResume() {
    super.onResume();
    // Every resume finds the group again by the argument ID and resets the quantity display. The
    // setup progress stays visible until onOrderLoaded hides it.
    init = false;
    showSetupProgress(true);
  }

  @Override
  public void onDestroy() {
    if (itemQuantityDialog != null) {
      itemQuantityDialog.dismiss();
    }
    super.onDestroy();
  }

  @Override
  protected boolean isShowSetupProgressAsSpinner() {
    return false;
  }

  /**
   * Builds a new group of new LineItem objects made from each current item. The background
   * discount deletion then walks a snapshot that later reloads, which replace lineItemGroup,
   * cannot change.
   */
  private LineItemGroup copyLineItemGroup() {
    LineItemGroup newLineItemGroup = new LineItemGroup();
    if (lineItemGroup != null) {
      for (LineItem lineItem : lineItemGroup) {
        newLineItemGroup.add(new LineItem(lineItem));
      }
    }
    return newLineItemGroup;
  }

  private void showDiscountsApplied() {
    // A representative item with no ID is treated as an order-level entry. Its rows then list the
    // order's discount adjustments, worked out from the order subtotal, rather than the group's
    // own discounts.
    boolean isOrderDiscount = lineItemGroup.aLineItem().getId() == null;

    Order order = getOrder();

    List<Discount> currentDiscounts;
    if (isOrderDiscount) {
      currentDiscounts = OrderUtils.getDiscountAdjustments(order, OrderUtils.subtotal(order));
    } else {
      currentDiscounts = lineItemGroup.getGroupDiscounts();
    }

    // Cleared first because this runs on every order load, and stale rows would otherwise pile up.
    discountApplied.removeAllViews();
    for (final Discount discount : currentDiscounts) {
      View listItemView = getActivity().getLayoutInflater().inflate(R.layout.discount_list_item, null);
      TextView discountView = (TextView)listItemView.findViewById(R.id.discountItem);
      TextView discountViewValue = (TextView)listItemView.findViewById(R.id.discountItemValue);
      ImageView deleteDiscount = (ImageView)listItemView.findViewById(R.id.delete_discount);

      discountView.setText(discount.isNotNullName() ? discount.getName() : Utils.toTitleCase(getString(R.string.discount)));
      discountViewValue.setText(CurrencyUtils.longToAmountString(merchant.getCurrency(), discount.getAmount().longValue()));
      // The delete icon carries its Discount in the view tag, and the click handler reads it back
      // from there.
      deleteDiscount.setTag(discount);
      final boolean isOrderDiscountFinal = isOrderDiscount;
      deleteDiscount.setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(final View v) {
          getOrderAndRun(new OrderSafeRunnable() {
            @Override
            public void run(final Order order) {
              final LineItemGroup lineItems = copyLineItemGroup(); // final - to be used in async task callback
              final String orderId = order.getId();
              final Object discountObject = v.getTag();
              final String discountId = ((Discount) discountObject).getId(); //may be used to delete order discount
              // ID of the inventory discount that this applied discount came from; it is null for
              // a discount with no inventory link, which is then matched by name.
              final String inventoryDiscountId = ((Discount) discountObject).isNotNullDiscount() ?
                  ((Discount) discountObject).getDiscount().getId() : null;
              new OrderConnectorAsyncTask<Void>(EditLineItemFragment.this) {
                @Override
                protected Pair<Order, Void> doInBackgroundImpl(OrderConnector orderConnector,
                                                               Order currentOrder) throws RemoteException, ClientException, ServiceException, BindingException {
                  Order newOrder = currentOrder;
                  if (isOrderDiscountFinal) {
                    // An order-level discount is deleted by its own applied-discount ID in one
                    // call.
                    newOrder = orderConnector.deleteDiscounts(orderId, Collections.singletonList(discountId));
                  } else {
                    List<String> discountIds;
                    List<Discount> lineItemDiscounts;
                    // Each line item in the group drops at most one matching discount; the first
                    // match by inventory discount ID wins, or by name when there is no inventory
                    // link. For example, three copies each carrying the same inventory discount
                    // lead to three deleteLineItemDiscounts calls with one ID each.
                    for (LineItem lineItem : lineItems) {
                      lineItemDiscounts = lineItem.getDiscounts();
                      //iterate through all the line items in this group and remove the discount
                      if ((lineItemDiscounts != null) && !lineItemDiscounts.isEmpty()) {
                        discountIds = new ArrayList<>();
                        for (Discount d : lineItemDiscounts) {
                          if (inventoryDiscountId != null) {
                            if (d.getDiscount() != null && d.getDiscount().getId().equals(inventoryDiscountId)) {
                              discountIds.add(d.getId());
                              break;
                            }
                          } else if (!TextUtils.isEmpty(((Discount)discountObject).getName())
                              && d.getName().equals(((Discount)discountObject).getName())) {
                            discountIds.add(d.getId());
                            break;
                          }
                        }
                        if (!discountIds.isEmpty()) {
                          // newOrder keeps the result of the last deletion; if nothing matched, it
                          // stays currentOrder.
                          newOrder = orderConnector.deleteLineItemDiscounts(orderId, lineItem.getId(), discountIds);
                        }
                      }
                    }
                  }
                  return new Pair<Order, Void>(newOrder, null);
                }

                @Override
                protected void onSafePostExecute(Order newOrder, Void aVoid) {
                  discountApplied.removeView(v);
                }
              }.execute();
            }
          });
        }
      });

      discountApplied.addView(listItemView);
    }
  }

  @Override
  protected void onOrderLoaded() {
    Pair<LineItemGroup, Integer> pair;
    if (init) {
      // With init set, the group is found by trying each of its known items against the grouped
      // order, so it is still found after some copies are deleted.
      pair = findLineItemGroup(lineItemGroup);
    } else {
      String lineItemId = getArguments().getString("lineItemId");
      // The first load after init is cleared finds the group by the argument ID, with grouping
      // switched on.
      pair = findLineItemGroup(lineItemId, true);
    }

    // The group can vanish when another change removed its items, so the fragment closes and the
    // activity refreshes.
    if (pair == null || pair.first == null) {
      ALog.e(this, "unable to find line item group");
      getOrderActivity().dismissFragment();
      getOrderActivity().refreshActivity();
      return;
    }

    lineItemGroup = pair.first;

    // The keypad opens only on the first load in edit-quantity mode. Cancelling it closes the
    // fragment.
    if (!init && isEditQty) {
      //Just got the line item group, launch the dialog to pick the qty.
      String message = getActivity().getString(R.string.register_set_quantity_for,lineItemGroup.nameString());
      String button = getActivity().getString(R.string.qty_ok_button);
      itemQuantityDialog = KeyPadDialogFragment.newInstance(message,
          button,1L,100L);
      itemQuantityDialog.setKeypadMode(KeyPadView3.KeypadMode.QUANTITY);

      itemQuantityDialog.setButtonListeners(new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface dialog, int which) {
          if (canReduceItemCount((int) itemQuantityDialog.getAmount())) {
            setQuantity(getOrderActivity(), getOrder(), (int) itemQuantityDialog.getAmount());
          }
        }
      }, new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface dialog, int which) {
          getOrderActivity().dismissFragment();
        }
      });

      itemQuantityDialog.show(getActivity());
    }

    quantityLayout.setVisibility(View.VISIBLE);
    fragmentTitle =lineItemGroup.nameString();
    getActivity().setTitle(fragmentTitle);
    // The quantity display is reset only on a fresh lookup, so a debounced value the user just
    // entered is not overwritten by the reload it triggers.
    if (!init) {
      init = true;
      currentQuantity = lineItemGroup.qty();
      currentQuantityEdit.setText(lineItemGroup.qtyString());
    }

    // Check to see if there are any modifier groups available for this item
    // and display a modifiers row with option to add details
    LinearLayout modifiersRow = (LinearLayout) getView().findViewById(R.id.modifiersRow);
    TextView modifiersList = (TextView) getView().findViewById(R.id.modifiersList);

    int numModifierGroups = 0;
    Reference item = lineItemGroup.aLineItem().getItem();
    // The modifiers row is shown only when the inventory provider lists at least one modifier
    // group for this item.
    if (item != null && item.isNotNullId()) {
      numModifierGroups = numModifierGroupsForItem(getActivity().getContentResolver(), lineItemGroup.aLineItem().getItem().getId());
    }
    if (numModifierGroups > 0) {
      modifiersList.setText(LineItemUtils.modificationsString(getActivity(), lineItemGroup.get(0)));
      modifiersRow.setOnClickListener(new View.OnClickListener() {
        @Override public void onClick(View view) {
          Pair<LineItemGroup, Integer> edit =
              findLineItemGroup(lineItemGroup.aLineItem().getId(), getClover().isGroupLineItems());
          if (edit == null || edit.first == null) {
            ALog.e(this, "unable to find line item group index for line item ID: %s",
                lineItemGroup.aLineItem().getId());
            getOrderActivity().dismissFragment();
            getOrderActivity().refreshActivity();
            return;
          }
          RegisterUtil.launchModifierScreen(getOrderActivity(), edit.first, false, true);
          // The modifier screen changes the item, so the next load finds the group again by the
          // argument ID.
          init = false;
        }
      });
      modifiersRow.setVisibility(View.VISIBLE);
    }

    String note = lineItemGroup.note();
    // A null note leaves the field as it is; an empty note still replaces it.
    if (note != null) {
      lineItemNote.setText(note);
      lineItemNote.setSelection(lineItemNote.getText().length());
    }

    // Discount options are hidden in self-service mode
    if (clover.isSelfServiceEnabled()) {
      getView().findViewById(R.id.discountItemContainer).setVisibility(View.GONE);
    }
    // Display list of discounts currently applied to this item
    showDiscountsApplied();

    // Show price information
    TextView priceView = (TextView) getView().findViewById(R.id.lineItemPrice);
    TextView subtotalView = (TextView) getView().findViewById(R.id.subtotal);
    TextView totalView = (TextView) getView().findViewById(R.id.lineItemTotal);

    // The subtotal is the group's price after modifiers; the total adds the group's discount
    // amount to it; the unit price is the representative line item's price.
    String price = CurrencyUtils.longToAmountString(getClover().getJavaCurrency(), lineItemGroup.groupPriceAfterModifiers());
    String priceTotal = CurrencyUtils.longToAmountString(getClover().getJavaCurrency(), lineItemGroup.groupPriceAfterModifiers() + lineItemGroup.getGroupDiscountAmount());
    String unitPrice = CurrencyUtils.longToAmountString(getClover().getJavaCurrency(), lineItemGroup.aLineItem().getPrice());
    priceView.setText(unitPrice);
    subtotalView.setText(price);
    totalView.setText(priceTotal);

    showSetupProgress(false);
  }

  /**
   * Saves the note only when it was added or changed. With a previous null note and empty text,
   * nothing is sent. Changing "a" to "" clears the notes, and changing null to "x" sets them.
   */
  private void setCustomModifier() {
    getOrderAndRun(new BaseOrderFragment.OrderSafeRunnable() {
      @Override
      public void run(Order order) {
        final String orderId = order.getId();
        final LineItemGroup lineItems = new LineItemGroup();
        // addAll copies the references only, so setting notes below changes the same LineItem
        // objects that lineItemGroup holds.
        lineItems.addAll(lineItemGroup);
        String previousNote = lineItemGroup.note();
        EditText lineItemNote = (EditText)getView().findViewById (R.id.lineItemNote);
        final String note = lineItemNote.getText().toString();

        boolean addedNote = previousNote == null && !TextUtils.isEmpty(note);
        boolean replacedNote = previousNote != null && !previousNote.equals(note);

        if (addedNote || replacedNote) {
          // The task is given the activity rather than the fragment; Done closes the fragment
          // right after calling this method.
          new OrderConnectorAsyncTask<Void>(getOrderActivity()) {
            @Override
            protected Pair<Order, Void> doInBackgroundImpl(OrderConnector orderConnector, Order currentOrder) throws RemoteException, ClientException, ServiceException, BindingException {
              for (LineItem lineItem : lineItems) {
                // Without grouping, only the line item named by the argument gets the note; the
                // whole list is still passed to updateLineItems.
                if (!getClover().isGroupLineItems() && !lineItem.getId().equals(getArguments().getString("lineItemId"))) {
                  continue;
                }

                if (TextUtils.isEmpty(note)) {
                  lineItem.clearNote();
                } else {
                  lineItem.setNote(note);
                }
              }
              orderConnector.updateLineItems(orderId, lineItems);
              Order order = orderConnector.getOrder(orderId);
              return new Pair<Order, Void>(order, null);
            }

            @Override
            protected void onSafePostExecute(Order newOrder, Void aVoid) {
              init = false;
            }
          }.execute();
        }
      }
    });
  }

  /**
   * Authentication is needed only when the count goes down, the item is already printed, and
   * DELETE_AN_ITEM is not granted. For example, a printed group of 3 set to 2 without that
   * permission starts authentication and returns false.
   */
  private boolean canReduceItemCount(int quantity) {
    boolean canReduce = true;
    if ((quantity < currentQuantity) &&
        Boolean.TRUE.equals(lineItemGroup.aLineItem().getPrinted()) &&
        !getCommonActivity().getPermissionsChecker().isAllowed("DELETE_AN_ITEM")) {
      //Start the Auth activity. And on success come back here to do the delete.
      newQuantity = quantity;
      Intent intent = new Intent("clover.intent.action.AUTHENTICATE_EMPLOYEE");
      intent.putExtra("clover.intent.extra.PERMISSIONS", "DELETE_AN_ITEM");
      intent.putExtra("clover.intent.extra.SHOW_CANCEL_BUTTON", true);
      intent.putExtra("clover.intent.extra.REASON", getResources().getString(R.string.enterPasscodeDeleteItem));
      startActivityForResult(intent, QTY_VALIDATION_SECURE_START_REQUEST_CODE);
      canReduce = false;
    }
    return canReduce;
  }

  /**
   * currentQuantity is updated before the task starts, so a following call measures its change
   * from this target rather than from the slower server state.
   */
  private void setQuantity(final BaseOrderActivity activity, final Order order, final int quantity) {
    ALog.d(this, "setting quantity, quantity: %s", quantity);
    final String orderId = order.getId();
    final LineItemGroup lineItems = new LineItemGroup();
    lineItems.addAll(lineItemGroup);
    final int currentQ = currentQuantity;
    currentQuantity = quantity;
    ALog.d(this, "setting quantity, current quantity: %s", currentQ);
    new OrderConnectorAsyncTask<LineItem>(activity) {
      @Override
      protected Pair<Order, LineItem> doInBackgroundImpl(OrderConnector orderConnector, Order currentOrder) throws RemoteException, ClientException, ServiceException, BindingException {
        Order order = currentOrder;
        List<String> lineItemIds = new ArrayList<String>();

        LineItem lineItem = lineItems.aLineItem();
        if (lineItem == null) {
          return new Pair<Order, LineItem>(order, lineItem);
        }

        // Growth from 2 to 5 passes the representative ID three times to createLineItemsFrom, with
        // the same order as both source and target, making three copies.
        if (quantity > currentQ) {
          ALog.d(this, "setting quantity, adding line items: %s", quantity - currentQ);
          // create line items
          boolean printed = Boolean.TRUE.equals(lineItem.getPrinted());
          String lineItemId = lineItem.getId();
          for (int i = 0; i < quantity - currentQ; i++) {
            lineItemIds.add(lineItemId);
          }
          // The map is keyed by source ID; its first new item is what gets animated.
          Map<String, List<LineItem>> newLineItems = orderConnector.createLineItemsFrom(order.getId(),order.getId(),lineItemIds);
          if (newLineItems.get(lineItemId) != null) {
            lineItem = newLineItems.get(lineItemId).get(0);
            if (printed) {
              // a printed line item was duplicated, so look up its group again on the next load
              getArguments().putString("lineItemId", lineItemId);
              init = false;
            }
          }
          order = orderConnector.getOrder(orderId);
        } else if (quantity < currentQ) {
          ALog.d(this, "setting quantity, removing line items: %s", currentQ - quantity);
          // delete line items
          // Indexes stop at the group's own size: currentQ may count copies not yet loaded.
          for (int i = Math.min(currentQ, lineItems.size()) - 1; i >= quantity; i--) {
            lineItemIds.add(lineItems.get(i).getId());
          }
          order = orderConnector.deleteLineItems(orderId, lineItemIds);
          // Nothing is animated when every copy is gone or when line items are not grouped.
          if (quantity == 0 || !getClover().isGroupLineItems()) {
            lineItem = null;
          }
        } else {
          // no change
          return null;
        }

        return new Pair<Order, LineItem>(order, lineItem);
      }

      @Override
      protected void onSafePostExecute(Order newOrder, LineItem lineItem) {
        if (lineItem != null) {
          animateOrderFragment(lineItem);
        }
        // In edit-quantity mode the fragment closes after the change, unless it is already
        // detached or dismissed.
        if (isEditQty && getOrderActivity() != null && !isDetached() && !isDismissed()) {
          getOrderActivity().dismissFragment();
        }
      }
    }.execute();
  }

  /**
   * Groups the current order's items with grouping on. The first of the old group's items that is
   * still present decides which new group and position are returned; null means none of them is
   * left.
   */
  private Pair<LineItemGroup, Integer> findLineItemGroup(LineItemGroup lineItemGroup) {
    List<LineItemGroup> groups = LineItemUtils.getGroupedLineItems(true, getOrder().getLineItems());

    for (LineItem lineItem : lineItemGroup) {
      Pair<LineItemGroup, Integer> pair = findLineItemGroup(lineItem.getId(), groups);
      if (pair != null && pair.first != null) {
        return pair;
      }
    }
    return null;
  }

  private Pair<LineItemGroup, Integer> findLineItemGroup(String itemId, boolean group) {
    List<LineItemGroup> groups = LineItemUtils.getGroupedLineItems(group, getOrder().getLineItems());
    return findLineItemGroup(itemId, groups);
  }

  /**
   * A linear scan that returns the first group containing the ID and its index, or null when no
   * group contains it.
   */
  private Pair<LineItemGroup, Integer> findLineItemGroup(String itemId, List<LineItemGroup> groups) {
    LineItemGroup group = null;
    int position = -1;

    for (int i=0; i<groups.size(); i++) {
      LineItemGroup g = groups.get(i);
      LineItem lineItem = g.getLineItem(itemId);
      if (lineItem != null) {
        group = g;
        position = i;
        break;
      }
    }

    if (group != null && position != -1) {
      return new Pair<LineItemGroup, Integer>(group, position);
    }
    return null;
  }

  /**
   * Empty or non-numeric text counts as 0, so the plus button then starts from 1.
   */
  private Integer parseCurrentToInt() {
    Integer integer;
    try {
      integer = Integer.parseInt(currentQuantityEdit.getText().toString());
    } catch (NumberFormatException nfe) {
      integer = 0;
    }
    return integer;
  }


  /**
   * Counts the rows for this item in the account's item-modifier-group table. A null item ID or a
   * null cursor gives 0, and the cursor is always closed.
   */
  private int numModifierGroupsForItem(ContentResolver contentResolver, String itemId) {
    Cursor cursor;
    int count = 0;
    if (itemId == null) {
      return count;
    }
    cursor = contentResolver.query(InventoryContract.ItemModifierGroup.contentUriWithAccount(getAccount()),
        new String[]{"_id"}, "item_id=?",
        new String[]{itemId}, null);
    if (cursor != null) {
      try {
        count =  cursor.getCount();
      } finally {
        cursor.close();
      }
    }
    return count;
  }

  @Override
  public void onActivityResult(int requestCode, int resultCode, Intent data) {
    // Each of the three request codes acts only on RESULT_OK; a cancelled authentication leaves
    // the display and the order unchanged.
    if (requestCode == SECURE_START_REQUEST_CODE && resultCode == Activity.RESULT_OK) {
      showDiscountsDialog(clickedLineItemId);
    } else if (requestCode == DELETE_ITEM_REQUEST_CODE && resultCode == Activity.RESULT_OK) {
      onRemoveItem();
    } else if (requestCode == QTY_VALIDATION_SECURE_START_REQUEST_CODE && resultCode == Activity.RESULT_OK) {
      // The display is updated here because canReduceItemCount returned false and skipped it when
      // authentication began.
      currentQuantityEdit.setText(String.valueOf(newQuantity));
      setQuantity(getOrderActivity(), getOrder(), newQuantity);
    }
    super.onActivityResult(requestCode, resultCode, data);
  }


  @Override
  public String getFragmentTitle() {
    return fragmentTitle;
  }


  @Override
  public boolean canGoBack() {
    return true;
  }

  @Override
  public boolean isCloseIcon() {
    return false;
  }

  ///////////////////////////////////
  //ActionBarMenuInterface methods
  @Override
  public MenuBuilder setupMenu(Activity context, MenuBuilder menuBuilder) {
    // Show delete option in action bar for small screens.
    // Larger screens will instead show option as button inside of fragment view.
    if (!ScreenUtils.isLargeActionBar(context)) {
      menuBuilder.addIconMenuItem(
          R.drawable.ic_menu_delete_24dp,
          R.id.menu_delete_item,
          context.getString(R.string.delete),
          new MenuItem.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
              handleRemoveItem();
              return true;
            }
          });
    }
    return menuBuilder;
  }
}
