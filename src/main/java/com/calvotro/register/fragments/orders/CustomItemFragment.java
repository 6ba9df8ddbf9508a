/*
 * Provides the screen where a cashier enters a one-off item (name, unit price, quantity, taxable
 * flag) and either adds it to the current order or passes it to inventory item creation. One
 * shared keypad edits either the price field or the quantity field, depending on which has focus,
 * and each keypad change recomputes the total as unit price times quantity. Adding to the order
 * runs on a background task that creates one custom line item and copies it for each extra unit,
 * keeping the results so a snackbar undo can delete them. The flags adding, processing and
 * undoPending let an undo tapped before the add finishes wait until the created line item ids are
 * known. onActivityCreated wires the views, and onSetupComplete binds the keypad only after setup,
 * because currency formatting needs it.
 */
package com.calvotro.register.fragments.orders;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.os.Bundle;
import android.os.RemoteException;
import android.support.design.widget.Snackbar;
import android.support.v7.app.AlertDialog;
import android.text.InputType;
import android.text.TextUtils;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnFocusChangeListener;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.CompoundButton.OnCheckedChangeListener;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.calvotro.common.analytics.ALog;
import com.calvotro.common.util.CurrencyUtils;
import com.calvotro.common.util.KeyboardHelper;
import com.calvotro.common.util.Launch;
import com.calvotro.common.util.Utils;
import com.calvotro.common.views.KeyPadView3;
import com.calvotro.common.views.KeyPadViewInterface.OnValueChangeListener;
import com.calvotro.common2.CheckPermissionTask;
import com.calvotro.common2.CommonActivity;
import com.calvotro.common2.MenuBuilder;
import com.calvotro.common2.orders.AddItemFragment;
import com.calvotro.common2.orders.BaseOrderFragment;
import com.calvotro.common2.orders.OrderConnectorAsyncTask;
import com.calvotro.register.R;
import com.calvotro.register.interfaces.ActionBarMenuInterface;
import com.calvotro.register.interfaces.ActionBarTitleInterface;
import com.calvotro.sdk.Ids;
import com.calvotro.sdk.v1.BindingException;
import com.calvotro.sdk.v1.ClientException;
import com.calvotro.sdk.v1.ServiceException;
import com.calvotro.sdk.v3.employees.AccountRole;
import com.calvotro.sdk.v3.inventory.Item;
import com.calvotro.sdk.v3.inventory.ItemGroup;
import com.calvotro.sdk.v3.order.LineItem;
import com.calvotro.sdk.v3.order.Order;
import com.calvotro.sdk.v3.order.OrderConnector;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Implements the action bar menu and title interfaces so the host shows an add button and a title,
 * and hides the activity's left pane while this screen is visible.
 */
public class CustomItemFragment extends BaseOrderFragment implements ActionBarMenuInterface, ActionBarTitleInterface {

  /**
   * Makes the first pass of onSetupComplete (initial keypad binding and focus listeners) happen
   * only once, even if setup completes again.
   */
  private boolean init;

  private TextView customItemNameView;
  private EditText perUnitPriceView;
  private EditText unitQuantityView;
  private TextView totalPriceView;
  private LinearLayout leftFragmentContainer;
  private AlertDialog customItemNameDialog;
  private KeyPadView3 keypadView3;
  private TextView itemNameButton;
  private TextView addDiscountView;
  private CheckBox addToInventoryCheckBox;
  private CheckBox isTaxableCheckBox;

  /**
   * Set by whichever add button was pressed; onItemAdded reads it to choose between clearing the
   * form and closing the screen.
   */
  private boolean isAddMore;
  /**
   * Starts at 1 and returns to 1 in resetState; the keypad listener updates it while the quantity
   * field has focus.
   */
  private long quantity = 1;
  private String customItemName;
  /** unit price in cents */
  private long unitPrice;
  /**
   * Mirrors the taxable checkbox and is passed to the server when the custom line item is added.
   */
  private boolean isTaxable;
  /**
   * Mirrors the add-to-inventory checkbox; when true, every add action goes to the inventory flow
   * instead of the order.
   */
  private boolean addToInventory;
  /**
   * Looked up after the discount dialog is shown, and removed when either dialog button is pressed
   * or in onStop, so the dialog's fragment does not stay in the manager.
   */
  private DiscountLineItemFragment discountLineItemFragment;

  private Snackbar snackbar;
  /**
   * Set when undo is tapped and cleared when the removal task finishes, so repeated taps start at
   * most one removal.
   */
  private boolean processing;
  /**
   * The line items created by the most recent add; removeItemFromOrder deletes exactly these ids.
   */
  private List<LineItem> lineItems;
  /**
   * True from the start of addItem until its task posts back; while true, undo is deferred instead
   * of run.
   */
  private boolean adding;
  /**
   * Records an undo tapped during an add; the add task's post-execute runs the removal once
   * lineItems is filled.
   */
  private boolean undoPending;

  /**
   * Factory method to create a new instance of this fragment.
   *
   * @return A new instance of fragment CustomItemFragment.
   */
  public static CustomItemFragment newInstance(String param1, String param2) {
    return new CustomItemFragment();
  }

  public CustomItemFragment() {
    // Required empty public constructor
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container,
                           Bundle savedInstanceState) {
    // Inflate the layout for this fragment
    View v = inflater.inflate(R.layout.fragment_custom_item, container, false);

    // The left pane belongs to the activity's layout, not this fragment's, and may be absent; it
    // is hidden here and shown again in onPause.
    leftFragmentContainer = (LinearLayout) getOrderActivity().findViewById(R.id.leftFragment);

    if (leftFragmentContainer != null) {
      leftFragmentContainer.setVisibility(View.GONE);
    }

    customItemNameView = (TextView) v.findViewById(R.id.customItemName);
    perUnitPriceView = (EditText) v.findViewById(R.id.perUnitPrice);
    unitQuantityView = (EditText) v.findViewById(R.id.unitQtyEdit);
    totalPriceView = (TextView) v.findViewById(R.id.unitQtyFinalPrice);
    keypadView3 = (KeyPadView3) v.findViewById(R.id.keypadView3);
    itemNameButton = (TextView) v.findViewById(R.id.editName);
    return v;
  }

  @Override
  public void onResume() {

    super.onResume();

    // Hidden again on every resume, because onPause makes it visible whenever this fragment goes
    // to the background.
    if (leftFragmentContainer != null) {
      // hide
      leftFragmentContainer.setVisibility(View.GONE);
    }
  }

  @Override
  public void onPause() {
    super.onPause();
    // Restores the left pane so the order view comes back when this screen is covered or removed.
    if (leftFragmentContainer != null) {
      // show
      leftFragmentContainer.setVisibility(View.VISIBLE);
    }
  }

  @Override
  public void onStop() {

    super.onStop();
    // Removes the discount fragment left by a dialog that is still open, so it is not restored
    // with the activity.
    if (discountLineItemFragment != null) {
      getFragmentManager().beginTransaction().remove(discountLineItemFragment).commit();
      discountLineItemFragment = null;
    }
  }

  @Override
  public void onDestroy() {
    // Closes a name dialog that is still showing, so its window does not outlive the fragment.
    if (customItemNameDialog != null) {
      customItemNameDialog.dismiss();
    }
    super.onDestroy();
  }

  /**
   * Nothing on this screen reacts to the order loading; the add and remove tasks receive the
   * current order directly.
   */
  @Override
  protected void onOrderLoaded() {
  }

  @Override
  public void onActivityCreated(Bundle savedInstanceState) {
    super.onActivityCreated(savedInstanceState);

    // Both fields take TYPE_NULL so the system keyboard never opens for them; their values come
    // only from keypadView3.
    unitQuantityView.setText(String.valueOf(quantity));
    unitQuantityView.setInputType(InputType.TYPE_NULL);
    perUnitPriceView.setInputType(InputType.TYPE_NULL);

    // Builds a fresh name dialog on each tap; Save copies the typed text into customItemName and
    // the label, and both buttons hide the keyboard. Because the dialog is not cancelable, only
    // these two buttons close it.
    itemNameButton.setOnClickListener(new OnClickListener(){

      @Override
      public void onClick(View v) {
        AlertDialog.Builder adb = new AlertDialog.Builder(getActivity());
        adb.setView(R.layout.custom_item_name_dialog);
        customItemNameDialog = adb.create();
        customItemNameDialog.setButton(AlertDialog.BUTTON_POSITIVE, getResources().getString(R.string.save), new DialogInterface.OnClickListener() {
          @Override
          public void onClick(DialogInterface dialog, int which) {
            // The edit text is looked up when the button is pressed, because the dialog's layout
            // is inflated only when the dialog is shown.
            EditText editText = (EditText)
                    customItemNameDialog.findViewById(R.id.item_name);
            customItemName = editText.getText().toString();
            customItemNameView.setText(customItemName);
            KeyboardHelper.hideKeyboard(editText, getActivity());
          }
        });
        customItemNameDialog.setButton(AlertDialog.BUTTON_NEGATIVE, getResources().getString(R.string.cancel), new DialogInterface.OnClickListener() {
          @Override
          public void onClick(DialogInterface dialog, int which) {
            EditText editText = (EditText)
                    customItemNameDialog.findViewById(R.id.item_name);

            KeyboardHelper.hideKeyboard(editText, getActivity());
          }
        });

        customItemNameDialog.setCancelable(false);
        customItemNameDialog.setTitle(R.string.customItemDialogTitle);
        // Asks for the soft keyboard to open with the dialog, since the name is the one field
        // typed on the system keyboard.
        customItemNameDialog.getWindow()
                .setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
        customItemNameDialog.show();
      }

    });

    TextView editCategoryButton = (TextView) getView().findViewById(R.id.editCategory);
    editCategoryButton.setOnClickListener(new OnClickListener() {
      @Override
      public void onClick(View v) {
        AlertDialog.Builder adb = new AlertDialog.Builder(getActivity());
      }
    });

    addToInventoryCheckBox = (CheckBox) getView().findViewById(R.id.addToInventory);
    addToInventoryCheckBox.setOnCheckedChangeListener(new OnCheckedChangeListener() {
      @Override
      public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        addToInventory = isChecked;
      }
    });

    isTaxableCheckBox = (CheckBox) getView().findViewById(R.id.taxable);

    isTaxableCheckBox.setOnCheckedChangeListener(new OnCheckedChangeListener() {
      @Override
      public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        isTaxable = isChecked;
      }
    });
    // The listener is attached first, so a change in check state here is passed on to isTaxable.
    isTaxableCheckBox.setChecked(true); // default it to true

    addDiscountView = (TextView) getView().findViewById(R.id.addDiscount);
    addDiscountView.setOnClickListener(new OnClickListener(){
      @Override
      public void onClick(View v) {
        AlertDialog.Builder adb = new AlertDialog.Builder(getActivity());
        // Either dialog button removes the discount fragment that came from the dialog layout and
        // clears the field.
        adb.setView(R.layout.line_item_discount_dialog)
            .setTitle("Item Discounts")
            .setPositiveButton(R.string.save, new DialogInterface.OnClickListener() {
              public void onClick(DialogInterface dialog, int which) {
                if(discountLineItemFragment != null) {
                  getFragmentManager().beginTransaction().remove(discountLineItemFragment)
                      .commit();
                  discountLineItemFragment = null;
                }
              }
            })
            .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
              public void onClick(DialogInterface dialog, int which) {
                if(discountLineItemFragment != null) {
                  getFragmentManager().beginTransaction().remove(discountLineItemFragment)
                      .commit();
                  discountLineItemFragment = null;
                }
              }
            })
            .setCancelable(false)
            .show();
        // Looked up only after show(), once the dialog's layout, which holds this fragment, has
        // been inflated.
        discountLineItemFragment = (DiscountLineItemFragment) getFragmentManager().findFragmentById(R.id.lineItemDiscountDialog);
      }
    });

    Button addAndFinish = (Button) getView().findViewById(R.id.add_and_finish);
    addAndFinish.setOnClickListener(new OnClickListener() {
      @Override
      public void onClick(View v) {

        // Add-and-finish: with the inventory checkbox set it goes to the inventory flow; otherwise
        // it adds to the order and closes the screen after the server call.
        isAddMore = false;

        if (addToInventory) {
          addToInventory();
        } else {
          addItemToOrder(true);
        }
      }
    });

    Button addAndContinue = (Button) getView().findViewById(R.id.add_and_continue);
    addAndContinue.setOnClickListener(new OnClickListener() {
      @Override
      public void onClick(View v) {
        // Add-and-continue sets isAddMore, so the form is cleared for the next item instead of the
        // screen closing.
        isAddMore = true;
        if (addToInventory) {
          addToInventory();
        } else {
          // addItemToOrder returns false only when the unit price or the quantity is zero, so no
          // snackbar is shown in that case.
          boolean isAdded = addItemToOrder(false);
          if (isAdded) {
            View layout = getView().findViewById(R.id.snackbar_layout);
            // The message is built from the current name and the displayed price and total before
            // resetState clears them, so this step must come before the reset.
            String message = String.format(getResources().getString(R.string.itemAddedMessage),
                    customItemName, perUnitPriceView.getText().toString(), quantity, totalPriceView.getText().toString());

            // The snackbar stays until it is dismissed. Undo deletes right away if the add has
            // finished; otherwise it sets undoPending and the add task deletes once it has the
            // ids.
            snackbar = Snackbar.make(layout, message, Snackbar.LENGTH_INDEFINITE)
                    .setAction(R.string.undo, new OnClickListener() {
                      @Override
                      public void onClick(View v) {
                        if (!processing) {
                          processing = true; // guards against multiple clicks before the server call completes.
                          if (adding) {
                            undoPending = true;
                          } else {
                            removeItemFromOrder();
                          }
                        }
                      }
                    });
            View view = snackbar.getView();
            view.setBackgroundColor(getResources().getColor(R.color.gray_10));
            TextView tv = (TextView) view.findViewById(R.id.snackbar_text);
            tv.setTextColor(getResources().getColor(R.color.primary_text_color));

            snackbar.show();
            // The form is reset at once, without waiting for the server; the add task already
            // holds its own line item, quantity and taxable values.
            resetState();
          }
        }

      }
    });

    Button cancel = (Button) getView().findViewById(R.id.cancel);
    cancel.setOnClickListener(new OnClickListener() {
      @Override
      public void onClick(View v) {
        getOrderActivity().dismissFragment();
      }
    });

    // Needed so onOptionsItemSelected receives the action bar add item.
    setHasOptionsMenu(true);
  }

  /**
   * Uses the default name string when the name is blank, then tries to open the inventory add-item
   * screen with the item's name, price and taxable setting. If no activity handles that launch, it
   * falls back to AddItemFragment inside this app, and only that path passes the quantity on.
   */
  private void addToInventory() {

    if (customItemName == null || customItemName.trim().isEmpty()) {
      customItemName = getResources().getString(R.string.customItemName);
    } else {
      customItemName = customItemName.trim();
    }

    try {
      Item item = new Item();
      item.setName(customItemName).setPrice(unitPrice)
              .setDefaultTaxRates(isTaxable);

      Launch.startInventoryAddItemForResult(getActivity(), 200, item);

    } catch (ActivityNotFoundException noInventoryException) {
      addCustomItemToInventory(customItemName, unitPrice, isTaxable, (int) quantity, true);
    }
  }

  @Override
  public void onSetupComplete() {
    // First call only: binds the keypad to the price field and focuses it, and adds focus
    // listeners that switch the keypad between price mode and quantity mode whenever either field
    // gains focus.
    if (!init) {
      // set the default values after setup completes. needed for showing currency amounts.
      updateUnitPrice();
      perUnitPriceView.requestFocus();

      perUnitPriceView.setOnFocusChangeListener(new OnFocusChangeListener() {
        @Override
        public void onFocusChange(View v, boolean hasFocus) {
          if (hasFocus) {
            updateUnitPrice();
          }
        }
      });

      unitQuantityView.setOnFocusChangeListener(new OnFocusChangeListener() {
        @Override
        public void onFocusChange(View v, boolean hasFocus) {
          if (hasFocus) {
            // update keypadview.
            updateUnitQuantity();
          }
        }
      });

      init = true;
    }

    // Runs on every call, so each completed setup puts the name and its label back to the default
    // string.
    customItemName = getResources().getString(R.string.customItemName);
    customItemNameView.setText(customItemName);

  }

  /**
   * Parses the price field's current text into cents (empty or unparsable text gives 0) and starts
   * the keypad in currency mode from that text. Each keypad change then sets unitPrice, shows the
   * formatted amount, and recomputes the total from it and the quantity field.
   */
  private void updateUnitPrice() {
    String initialAmount;
    String unitPriceText = perUnitPriceView.getText() != null && perUnitPriceView.getText().length() != 0 ? perUnitPriceView.getText().toString() : null;
    if(!TextUtils.isEmpty(unitPriceText)) {
      initialAmount = unitPriceText;
    } else {
      initialAmount = null;
    }
    try {
      unitPrice = initialAmount != null ? getUnitPrice(initialAmount) : 0;
    } catch (NumberFormatException nfe) {
      unitPrice = 0;
    }

    // setShowCurrency installs the price listener. Because the quantity mode installs its own
    // listener through setOnValueChangeListener, the field that gained focus last decides which
    // field the keypad edits.
    keypadView3.setShowCurrency(initialAmount, getClover().getJavaCurrency(), new OnValueChangeListener() {
      @Override
      public void onValueChange(String amountStr, long amount) {
        unitPrice = amount;
        perUnitPriceView.setText(amountStr);
        String totalAmountStr = getTotalAmount(amountStr, unitQuantityView.getText().toString());
        // Example: if the amount text yields 250 and the quantity field reads "3", getTotalAmount
        // formats 750.
        totalPriceView.setText(totalAmountStr);
      }
    });
  }

  /**
   * Reads the quantity field (empty gives 0), puts the keypad in quantity mode with a maximum of
   * 100, and syncs quantity from the field. Each keypad change then writes the new count,
   * recomputes the total from the price field's text, and stores the count.
   */
  private void updateUnitQuantity() {
    String unitQuantityText = unitQuantityView.getText() != null && unitQuantityView.getText().length() != 0 ? unitQuantityView.getText().toString() : null;
    int initialQuantity;
    if(!TextUtils.isEmpty(unitQuantityText)) {
      initialQuantity = Integer.valueOf(unitQuantityView.getText().toString());
    } else {
      initialQuantity = 0;
    }

    keypadView3.setShowQuantity(initialQuantity, 100, new KeyPadView3.QuantityListener() {
      @Override
      public void onMaxQuantityExceeded(long quantity, long maxQuantity) {
        // Shows the limit reported by the keypad, here the 100 passed in above.
        Toast.makeText(getActivity(), String.format(getResources().getString(R.string.max_quantity_exceeded), maxQuantity), Toast.LENGTH_SHORT).show();
      }
    });

    quantity = initialQuantity;

    keypadView3.setOnValueChangeListener(new OnValueChangeListener() {
      @Override
      public void onValueChange(String amountStr, long amount) {
        unitQuantityView.setText(String.valueOf(amount));

        String unitPriceStr = perUnitPriceView.getText() != null && perUnitPriceView.getText().length() != 0 ? perUnitPriceView.getText().toString() : null;
        // Example: a quantity of 4 with a price text that yields 199 gives a total of 796,
        // formatted in the merchant's currency.
        String totalAmountStr = getTotalAmount(unitPriceStr, String.valueOf(amount));

        totalPriceView.setText(totalAmountStr);
        quantity = amount;
      }
    });
  }

  public long getQty() {
    return quantity;
  }

  /**
   * Callback for when an item has been added: in add-more mode the form is cleared, otherwise the
   * screen is closed.
   */
  public void onItemAdded(){
    if(isAddMore) {
      resetState();
    } else {
      getOrderActivity().dismissFragment();
    }
  }

  private boolean addItemToOrder(boolean bFinish) {
    // A zero price or quantity is refused with a toast. Returning false tells the caller that
    // nothing was added.
    if(unitPrice == 0) {
      Toast.makeText(getActivity(), "Unit price not set", Toast.LENGTH_SHORT).show();
      return false;
    } else if (quantity == 0) {
      Toast.makeText(getActivity(), "Quantity not set", Toast.LENGTH_SHORT).show();
      return false;
    } else {
      // A null or blank name becomes the default label text; otherwise surrounding spaces are
      // trimmed, e.g. "  Tea " becomes "Tea".
      if (customItemName == null || customItemName.trim().isEmpty()) {
        customItemName = getResources().getString(R.string.customItemName);
      } else {
        customItemName = customItemName.trim();
      }

      ALog.d(this, String.format("Name: %s Unit price: %d  quantity: %d taxable: %b addToInventory: %b", customItemName, unitPrice, quantity, isTaxable, addToInventory));

      // addItem returns right away; the line items are created on a background task, and bFinish
      // makes that task close the screen when it posts back.
      addItem(customItemName, unitPrice, (int) quantity, isTaxable, bFinish);

      return true;
    }
  }

  /**
   * Returns the form to its starting state: no name (the label shows the default), price 0,
   * quantity 1, taxable, not added to inventory. The checkbox calls also fire their listeners,
   * which set the same flags again.
   */
  private void resetState() {
    customItemName = null;
    customItemNameView.setText(R.string.customItemName);
    unitPrice = 0;
    quantity = 1;
    isTaxable = true;
    addToInventory = false;

    unitQuantityView.setText("1");
    perUnitPriceView.setText(CurrencyUtils.longToAmountString(getClover().getJavaCurrency(), 0L));
    isTaxableCheckBox.setChecked(true);
    addToInventoryCheckBox.setChecked(false);
    totalPriceView.setText(CurrencyUtils.longToAmountString(getClover().getJavaCurrency(), 0L));

    // Puts the keypad back in step with the focused field: 1 when quantity is being edited, 0 for
    // the price.
    if(unitQuantityView.hasFocus()) {
      keypadView3.setAmount(1L);
    } else {
      keypadView3.setAmount(0L);
    }
  }

  /**
   * Removes the merchant currency's formatting from the text and parses the rest as a whole
   * number; empty or unparsable text gives 0.
   */
  private long getUnitPrice(String formattedUnitPrice) {
    long longPrice = 0;
    if (!TextUtils.isEmpty(formattedUnitPrice)) {
      String price = CurrencyUtils.stripAmountStr(merchant.getCurrency(), formattedUnitPrice);

      try {
        longPrice = Long.valueOf(price);
      } catch (NumberFormatException e) {
        // unparsable price stays 0
      }
    }
    return longPrice;
  }

  /**
   * Returns null when the quantity text is null or empty, an empty string when the price text is
   * empty, and otherwise price times quantity formatted for the merchant's currency.
   */
  private String getTotalAmount(String formattedUnitPrice, String quantity) {
    String totalAmountStr = "";

    if (quantity == null || quantity.isEmpty()) {
      return null;
    }

    if(!TextUtils.isEmpty(formattedUnitPrice)) {
      long longPrice = getUnitPrice(formattedUnitPrice);

      long longQty = Long.valueOf(quantity);
      String strPrice = String.valueOf(longPrice * longQty);

      totalAmountStr = CurrencyUtils.formatAmountForEditText(merchant.getCurrency(),
              strPrice, null, false, "", false);
    }

    return totalAmountStr;
  }

  /**
   * Builds a template line item with the name, an empty alternate name, the price and the
   * activity's bin name, then adds it on a background task. For quantities above one it copies the
   * created line item so the order holds one line per unit, and then reloads the order.
   */
  private void addItem(String name, long price, final int quantity, final boolean isTaxable, final boolean bFinish) {
    // Captured before the task starts because the callback runs later; the host activity must
    // implement OnItemSelectListener, or this cast fails.
    final InventoryGridFragment.OnItemSelectListener onItemSelectListener = (InventoryGridFragment.OnItemSelectListener)getActivity();

    final LineItem customLineItem = new LineItem();
    customLineItem.setName(name);
    customLineItem.setAlternateName("");
    customLineItem.setPrice(price);
    customLineItem.setBinName(getOrderActivity().getBinName());

    adding = true;

    new OrderConnectorAsyncTask<List<LineItem>>(this) {
      @Override
      protected Pair<Order, List<LineItem>> doInBackgroundImpl(OrderConnector orderConnector, Order currentOrder)
          throws RemoteException, ClientException, ServiceException, BindingException {
        List<LineItem> lineItemList = new ArrayList<>();
        Order order = currentOrder;
        // With no current order nothing is added; the empty list leads to the error dialog in
        // onSafePostExecute.
        if (order != null) {
          LineItem lineItem = orderConnector.addCustomLineItem(order.getId(), customLineItem, isTaxable);
          if (lineItem != null) {
            lineItemList.add(lineItem);
            String lineItemId = lineItem.getId();
            if (quantity > 1) {
              // copy the first line item for each additional unit
              List<String> lineItemIds = new ArrayList<String>();
              // Example: quantity 3 puts the first line item's id in the list twice, so two copies
              // are made and lineItemList ends with 3 entries.
              for (int i = 0; i < quantity-1; ++i) {
                lineItemIds.add(lineItemId);
              }
              Map<String, List<LineItem>> newLineItems = orderConnector.createLineItemsFrom(order.getId(), order.getId(), lineItemIds);
              // The copies come back keyed by the source line item's id, so they are read from
              // that key.
              lineItemList.addAll(newLineItems.get(lineItemId));
            }
          }
          // fetch the latest
          order = orderConnector.getOrder(order.getId());
        }
        return new Pair<>(order, lineItemList);
      }

      @Override
      protected void onSafePostExecute(Order newOrder, List<LineItem> lineItems) {
        // An empty result shows an error; otherwise all created line items, including the copies,
        // go to the activity's listener.
        if(lineItems == null || lineItems.isEmpty()) {
          Utils.showErrorDialog(CustomItemFragment.this.getActivity(), R.string.error, R.string.err_add_item);
        } else {
          if (onItemSelectListener != null) {
            onItemSelectListener.onItemSelected(lineItems);
          }
        }
        // Stored before the pending undo runs, so the deferred removal deletes exactly these ids;
        // adding is cleared here so later undo taps remove at once.
        CustomItemFragment.this.lineItems = lineItems;
        adding = false;
        if (undoPending) {
          undoPending = false;
          removeItemFromOrder();
        }

        // Closes the screen once the server call returns, whether or not items were created.
        if(bFinish) {
          CustomItemFragment.this.getOrderActivity().dismissFragment();
        }
      }
    }.execute();
  }

  /**
   * Deletes every line item from the last add in a single call; with lineItems null the id list is
   * empty. Afterwards it clears processing and lineItems and dismisses the snackbar.
   */
  private void removeItemFromOrder() {
    new OrderConnectorAsyncTask<List<LineItem>>(this) {
      @Override
      protected Pair<Order, List<LineItem>> doInBackgroundImpl(OrderConnector orderConnector, Order currentOrder)
          throws RemoteException, ClientException, ServiceException, BindingException {
        List<String> lineItemIds = new ArrayList<>();
        if (lineItems != null) {
          for (LineItem li : lineItems) {
            lineItemIds.add(li.getId());
          }
        }

        Order order = orderConnector.deleteLineItems(currentOrder.getId(), lineItemIds);

        return new Pair<>(order, null);
      }

      @Override
      protected void onSafePostExecute(Order newOrder, List<LineItem> lineItems) {
        super.onSafePostExecute(newOrder, lineItems);
        processing = false;
        // The undone items are gone, so nothing is left for a further undo.
        CustomItemFragment.this.lineItems = null;
        if(snackbar != null) {
          snackbar.dismiss();
        }
      }
    }.execute();
  }

  /**
   * Fallback when the inventory screen cannot be launched: the item gets a newly generated id and
   * is shown in AddItemFragment inside this app.
   */
  private void addCustomItemToInventory(String name, long unitPrice, boolean isTaxable, int quantity,
                                        boolean highlightItemName) {
    Item item = new Item();
    item.setName(name).setPrice(unitPrice).setDefaultTaxRates(isTaxable);
    item.setId(Ids.nextBase32Id());

    showAddNewItemFragment(item, quantity, highlightItemName);
  }

  private void showAddNewItemFragment(final com.calvotro.sdk.v3.inventory.Item customItem, final int quantity, final boolean highlightItemName) {
    final CommonActivity activity = getCommonActivity();
    // Shows AddItemFragment only after the account passes an admin permission check for inventory
    // access; otherwise a long toast explains that permission is missing.
    new CheckPermissionTask(this, getAccount(), "_ACCESS", "com.calvotro.inventory", AccountRole.ADMIN) {
      @Override
      protected void onAllowed() {
        // The permission result arrives later, so the activity is checked to still be resumed
        // before fragments are changed; earlier AddItemFragment instances are dismissed so only
        // one is stacked.
        if (activity.isActivityResumed()) {
          // remove other AddItemFragment instances, if any
          activity.dismissFragmentsByType(AddItemFragment.class, true);

          ItemGroup itemGroup = new ItemGroup();
          itemGroup.setName(customItem.getName());
          itemGroup.setId(Ids.nextBase32Id());
          AddItemFragment addItemFragment = AddItemFragment.newInstance(customItem, true, quantity, highlightItemName);
          activity.stackFragment(addItemFragment, R.id.mainFragment);
        }
      }

      @Override
      protected void onNotAllowed() {
        CustomItemFragment.this.toastLong(CustomItemFragment.this.getText(R.string.no_inventory_permission).toString());
      }
    }.execute();
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    switch (item.getItemId()) {
      case R.id.menu_add_custom_item:
        // The action bar button works like add-and-finish: inventory flow when the checkbox is
        // set, otherwise add to the order and close.
        isAddMore = false;
        if (addToInventory) {
          addToInventory();
        } else {
          addItemToOrder(true);
        }

        break;
      default:
        break;

    }
    // Always passes the item on to super, including the add button, so base handling still runs.
    return super.onOptionsItemSelected(item);
  }

  /**
   * Registers a menu item builder that inflates this screen's menu and shows the add item in the
   * action bar at all times; a missing menu resource is ignored, so no item is added.
   */
  @Override
  public MenuBuilder setupMenu(Activity context, MenuBuilder menuBuilder) {
    menuBuilder.addCustomMenuItem(new MenuBuilder.MenuItemBuilder() {
      @Override
      public int getMenuItemId() {
        return R.id.menu_add_custom_item;
      }

      @Override
      public void createMenuItem(Activity context, Menu menu, MenuItem oldMenuItem) {
        try {
          context.getMenuInflater().inflate(R.menu.custom_item_fragment_menu, menu);
          menu.findItem(getMenuItemId()).setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS | MenuItem.SHOW_AS_ACTION_COLLAPSE_ACTION_VIEW);
        } catch (Resources.NotFoundException e){
          // if there is not node in menu then don't inflate.
        }
      }
    });
    return menuBuilder;
  }

  @Override
  public String getFragmentTitle() {
    // Action bar title shown by the host through ActionBarTitleInterface.
    return getString(R.string.customItem);
  }

  @Override
  public boolean canGoBack() {
    // Both flags are fixed at true for the host's action bar: back navigation is allowed and a
    // close icon is used.
    return true;
  }

  @Override
  public boolean isCloseIcon() {
    return true;
  }

}
