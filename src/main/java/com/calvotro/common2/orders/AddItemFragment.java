/*
 * Lets the user create an inventory item from within the app. One factory seeds the fragment with
 * a product code and the other with a prepared item; fill copies that seed into the fields on
 * first creation. On Add, addItem builds an Item from the fields and creates it through the
 * activity's InventoryConnector on a background thread. On success it closes the screen, then
 * reports the created item and the quantity to the activity's Listener.
 */
package com.calvotro.common2.orders;

import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.RadioButton;

import com.calvotro.common.activities.InventoryConnectorSource;
import com.calvotro.common.analytics.ALog;
import com.calvotro.common.util.CurrencyUtils;
import com.calvotro.common2.CommonActivity;
import com.calvotro.common2.CommonFragment;
import com.calvotro.common2.R;
import com.calvotro.sdk.Ids;
import com.calvotro.sdk.v3.inventory.InventoryConnector;
import com.calvotro.sdk.v3.inventory.Item;
import com.calvotro.sdk.v3.inventory.PriceType;

import java.util.Currency;

/**
 * In-app screen for adding a new inventory item when the inventory app is not there: name, price
 * type, price (and unit), product code and SKU. Add creates the item through the activity's
 * inventory connector and hands it to the activity's Listener with the quantity to put on the
 * order; Cancel tells the listener and closes. It starts from a product code (a scanned code when
 * it is mostly digits, else a name) or from a prepared custom item.
 */
public class AddItemFragment extends CommonFragment {

  /** Implemented by the hosting activity. */
  public interface Listener {
    void onCancel();

    void onItemAdded(Item item, int quantity);
  }

  /**
   * Argument keys. ARG_ITEM and ARG_PRODUCT_CODE come from different factories; fill checks for an
   * item first and falls back to the product code.
   */
  private static final String ARG_PRODUCT_CODE = "productCode";
  private static final String ARG_ITEM = "item";
  private static final String ARG_CUSTOM = "custom";
  private static final String ARG_QUANTITY = "quantity";
  private static final String ARG_HIGHLIGHT_NAME = "highlightName";

  private EditText nameEdit;
  private EditText priceEdit;
  private EditText unitNameEdit;
  private EditText productCodeEdit;
  private EditText skuEdit;
  private RadioButton fixedRadio;
  private RadioButton variableRadio;
  private RadioButton perUnitRadio;

  /**
   * Without an item or quantity argument, addItem starts from a new Item and uses a quantity of 1.
   */
  public static AddItemFragment newInstance(String productCode, boolean custom) {
    Bundle args = new Bundle();
    args.putString(ARG_PRODUCT_CODE, productCode);
    args.putBoolean(ARG_CUSTOM, custom);
    AddItemFragment fragment = new AddItemFragment();
    fragment.setArguments(args);
    return fragment;
  }

  /**
   * The item seeds the form, and addItem reuses it as the template, so its other fields carry
   * over. highlightItemName makes fill focus the name and select it.
   */
  public static AddItemFragment newInstance(Item item, boolean custom, int quantity, boolean highlightItemName) {
    Bundle args = new Bundle();
    args.putParcelable(ARG_ITEM, item);
    args.putBoolean(ARG_CUSTOM, custom);
    args.putInt(ARG_QUANTITY, quantity);
    args.putBoolean(ARG_HIGHLIGHT_NAME, highlightItemName);
    AddItemFragment fragment = new AddItemFragment();
    fragment.setArguments(args);
    return fragment;
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    View v = inflater.inflate(R.layout.add_item_fragment2, container, false);
    nameEdit = (EditText) v.findViewById(R.id.nameEdit);
    priceEdit = (EditText) v.findViewById(R.id.priceEdit);
    unitNameEdit = (EditText) v.findViewById(R.id.unitNameEdit);
    productCodeEdit = (EditText) v.findViewById(R.id.productCodeEdit);
    skuEdit = (EditText) v.findViewById(R.id.skuEdit);
    fixedRadio = (RadioButton) v.findViewById(R.id.addItemFixedRadio);
    variableRadio = (RadioButton) v.findViewById(R.id.addItemVariableRadio);
    perUnitRadio = (RadioButton) v.findViewById(R.id.addItemPerUnitRadio);

    // Fills only on first creation, so a recreated screen keeps what its restored views hold
    // instead of resetting it to the arguments.
    if (savedInstanceState == null) {
      fill();
    }

    v.findViewById(R.id.cancel).setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View view) {
        // Closes before notifying, so onCancel runs with this screen already being dismissed.
        close();
        Listener listener = getListener();
        if (listener != null) {
          listener.onCancel();
        }
      }
    });
    v.findViewById(R.id.addItem).setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View view) {
        addItem();
      }
    });
    return v;
  }

  private void fill() {
    Bundle args = getArguments();
    // Fixed is the default; an item with a variable or per-unit price type switches the radio
    // below.
    fixedRadio.setChecked(true);
    Item item = args.getParcelable(ARG_ITEM);
    if (item != null) {
      nameEdit.setText(item.getName());
      if (item.getPrice() != null) {
        priceEdit.setText(CurrencyUtils.centsToDollarString(currency(), String.valueOf(item.getPrice()), true));
      }
      if (item.getPriceType() == PriceType.VARIABLE) {
        variableRadio.setChecked(true);
      } else if (item.getPriceType() == PriceType.PER_UNIT) {
        perUnitRadio.setChecked(true);
        unitNameEdit.setText(item.getUnitName());
      }
      if (args.getBoolean(ARG_HIGHLIGHT_NAME)) {
        nameEdit.requestFocus();
        nameEdit.selectAll();
      }
    } else {
      String productCode = args.getString(ARG_PRODUCT_CODE);
      if (!TextUtils.isEmpty(productCode)) {
        // Mostly digits reads as a scanned code, anything else as a typed name.
        int digits = 0;
        for (int i = 0; i < productCode.length(); i++) {
          // Scores +1 for each digit and -1 for any other character. "12345" scores 5 and goes to
          // the product code. "A12" scores 1, still a code. "Tea1" scores -2 and "ab12" scores 0,
          // so both go to the name.
          digits += Character.isDigit(productCode.charAt(i)) ? 1 : -1;
        }
        if (digits > 0) {
          productCodeEdit.setText(productCode);
        } else {
          nameEdit.setText(productCode);
        }
      }
    }
  }

  private Currency currency() {
    return CurrencyUtils.getCurrency(getActivity());
  }

  private Listener getListener() {
    // Null when the activity is gone or does not implement Listener; callers skip the callback
    // then.
    return getActivity() instanceof Listener ? (Listener) getActivity() : null;
  }

  private void close() {
    CommonActivity activity = getCommonActivity();
    if (activity != null) {
      // Dismisses every AddItemFragment, not just this one.
      activity.dismissFragmentsByType(AddItemFragment.class, true);
      // Shows the screen below again, as dismissFragment does.
      android.app.Fragment top = activity.getTopFragment();
      if (top != null) {
        activity.getFragmentManager().beginTransaction().show(top).commit();
      }
    }
  }

  private void addItem() {
    final String name = nameEdit.getText().toString().trim();
    if (TextUtils.isEmpty(name)) {
      nameEdit.setError(getString(R.string.invalidName));
      return;
    }
    Bundle args = getArguments();
    Item template = args.getParcelable(ARG_ITEM);
    // Reusing the template keeps its other fields; a fresh id is made only when it has none.
    final Item item = template != null ? template : new Item();
    if (item.getId() == null) {
      item.setId(Ids.nextBase32Id());
    }
    item.setName(name);
    PriceType priceType = variableRadio.isChecked() ? PriceType.VARIABLE
        : perUnitRadio.isChecked() ? PriceType.PER_UNIT : PriceType.FIXED;
    item.setPriceType(priceType);
    long price = 0;
    // Variable-price items are stored with price 0, whatever the price field holds.
    if (priceType != PriceType.VARIABLE) {
      String priceText = CurrencyUtils.stripCurrencyAndGrouping(currency(), priceEdit.getText().toString());
      try {
        // An empty price field gives 0. Unparsable text marks the field with an error and stops
        // before anything is created.
        price = TextUtils.isEmpty(priceText) ? 0 : CurrencyUtils.amountStringToLong(priceText, currency());
      } catch (NumberFormatException e) {
        priceEdit.setError(getString(R.string.invalidPrice));
        return;
      }
    }
    item.setPrice(price);
    if (priceType == PriceType.PER_UNIT) {
      // The unit name is set only for per-unit items; for other types, a template keeps its
      // earlier unit name.
      item.setUnitName(unitNameEdit.getText().toString().trim());
    }
    String code = productCodeEdit.getText().toString().trim();
    // An empty code, or an empty SKU below, leaves the template's value as it was.
    if (!TextUtils.isEmpty(code)) {
      item.setCode(code);
    }
    String sku = skuEdit.getText().toString().trim();
    if (!TextUtils.isEmpty(sku)) {
      item.setSku(sku);
    }
    // The quantity is at least 1. A missing argument gives 1, and 0 or -3 also become 1.
    final int quantity = Math.max(1, args.getInt(ARG_QUANTITY, 1));
    // Null when the activity does not provide a connector; doInBackground then returns null and
    // the error toast shows.
    final InventoryConnector connector = getActivity() instanceof InventoryConnectorSource
        ? ((InventoryConnectorSource) getActivity()).getInventoryConnector() : null;

    new AsyncTask<Void, Void, Item>() {
      @Override
      protected Item doInBackground(Void... params) {
        try {
          // The create call runs off the main thread, and any exception from it becomes a null
          // result.
          return connector != null ? connector.createItem(item) : null;
        } catch (Exception e) {
          ALog.w(AddItemFragment.class, e, "failed to create item %s", item.getName());
          return null;
        }
      }

      @Override
      protected void onPostExecute(Item created) {
        // The fragment may have left its activity while the request ran, so nothing is shown then.
        if (getActivity() == null || isDetached()) {
          return;
        }
        if (created == null) {
          // On failure the screen stays open with its fields, so Add can be tried again.
          toastLong(getString(R.string.error_occurred_while_communicating_with_the_server));
          return;
        }
        // The listener is taken before close dismisses this fragment.
        Listener listener = getListener();
        close();
        if (listener != null) {
          listener.onItemAdded(created, quantity);
        }
      }
    }.execute();
  }
}
