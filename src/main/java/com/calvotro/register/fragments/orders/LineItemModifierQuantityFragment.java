/*
 * Dialog for editing a modifier's quantity with plus and minus buttons or typed input, reporting
 * the chosen and starting values to a Listener on save. The text field is the source of truth:
 * each button and the focus handler re-read it through parseCurrentToInt before changing
 * newQuantity, so typed edits are picked up. Save rejects values above the resource maximum with
 * an error dialog, otherwise dismisses the dialog and then notifies the listener.
 */
package com.calvotro.register.fragments.orders;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnFocusChangeListener;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;

import com.calvotro.common.util.Utils;
import com.calvotro.register.R;

public class LineItemModifierQuantityFragment extends BaseDialogFragment {
  Button increase;
  Button decrease;
  String name;
  int originalQty;
  /**
   * Last quantity computed from the text field; starts as originalQty when the view is set up.
   */
  Integer newQuantity;
  EditText currentQuantity;
  private int maxQuantity;
  Listener mListener;

  public interface Listener {

    void quantityChanged(int quantity, int origQty);
  }

  /**
   * The name and starting quantity are kept in fields; the attached bundle stays empty.
   */
  public static LineItemModifierQuantityFragment newInstance(String name, int unitQty) {
    LineItemModifierQuantityFragment result = new LineItemModifierQuantityFragment();
    result.name = name;
    result.originalQty = unitQty;
    Bundle bundle = new Bundle();
    result.setArguments(bundle);
    return result;
  }

  public void setListener(Listener l) {
    mListener = l;
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup group, Bundle bundle) {
    View v = inflater.inflate(R.layout.line_item_modifier_quantity_old_design, group, false);
    // Starts with the keyboard hidden and resizes the window rather than panning when the keyboard
    // opens.
    getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE | WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
    return v;
  }

  @Override
  public void onActivityCreated(Bundle bundle) {
    super.onActivityCreated(bundle);
    getOrderActivity().showFragmentTitle(name + getString(R.string.L_register__Quantity), getView());
    newQuantity = originalQty;
    increase = (Button) getView().findViewById(R.id.increase);
    decrease = (Button) getView().findViewById(R.id.decrease);
    currentQuantity = (EditText) getView().findViewById(R.id.currentQuantity);
    currentQuantity.setText("" + originalQty);
    currentQuantity.setOnFocusChangeListener(new OnFocusChangeListener() {
      @Override
      public void onFocusChange(View v, boolean hasFocus) {
        if (!hasFocus) {
          // focus has been lost
          getOrderActivity().hideKeyboard(currentQuantity);
          // Re-parsing on blur makes a typed value count; a result of 0 or less disables decrease.
          newQuantity = parseCurrentToInt();
          if (newQuantity > 0) {
            decrease.setEnabled(true);
          }
          else {
            decrease.setEnabled(false);
          }
        }
      }
    });
    increase.setOnClickListener(new OnClickListener() {
      @Override
      public void onClick(View view) {
        newQuantity = parseCurrentToInt() + 1;
        currentQuantity.setText(newQuantity.toString());
        if (newQuantity > 0) {
          decrease.setEnabled(true);
        }
      }
    });
    decrease.setOnClickListener(new OnClickListener() {
      @Override
      public void onClick(View view) {
        // Clamps at zero: from 0, or from empty text, which parses as 0, the result stays 0 and
        // decrease is disabled.
        newQuantity = parseCurrentToInt() - 1;
        if (newQuantity < 0) {
          newQuantity = 0;
        }
        currentQuantity.setText(newQuantity.toString());
        if (newQuantity <=0) {
          decrease.setEnabled(false);
        }
      }
    });
    // Upper bound checked on save, read from resources.
    maxQuantity = getActivity().getResources().getInteger(R.integer.max_quantity_per_order);
    Button save = (Button)getView().findViewById(R.id.save);
    save.setOnClickListener(new OnClickListener() {
      @Override
      public void onClick(View view) {
        newQuantity = parseCurrentToInt();
        // If the limit were 99, typing 150 would show the error and keep the dialog open, while 5
        // would close it and report (5, originalQty).
        if (newQuantity > maxQuantity) {
          Utils.showErrorDialog(getActivity(), getResources().getString(R.string.quantityErrorTitle),
              getResources().getString(R.string.quantityModifierErrorBody, maxQuantity));
        } else {
          getOrderActivity().dismissFragment(currentQuantity);
          if (mListener != null) {
            mListener.quantityChanged(newQuantity, originalQty);
          }
        }
      }
    });
  }

  /**
   * Returns 0 for empty text, non-numeric text and values beyond int range, since parseInt throws
   * NumberFormatException for each of these.
   */
  public Integer parseCurrentToInt() {
    Integer qty;
    try {
      qty = Integer.parseInt(currentQuantity.getText().toString());
    }
    catch (NumberFormatException e) {
      qty = 0;
    }
    return qty;
  }
}
