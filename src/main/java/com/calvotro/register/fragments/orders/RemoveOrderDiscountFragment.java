/*
 * Shows a non-cancelable dialog that lists the order's discounts as checkboxes so the user can
 * pick which ones to remove. onCreateDialog inflates the content and starts an empty selection,
 * onOrderLoaded fills the list, and each checkbox adds or removes its discount id in discountIds,
 * enabling Remove only while something is selected. Remove hands the order id and the selected ids
 * to the host activity when it implements RemoveOrderDiscountsInterface. Cancel, and Remove when
 * that host handles the removal, call finishEditDiscounts, which closes the host activity with
 * RESULT_OK only when it was started with the show-discount extra.
 */
package com.calvotro.register.fragments.orders;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ListView;

import com.calvotro.common.util.CurrencyUtils;
import com.calvotro.common.util.Utils;
import com.calvotro.common2.orders.BaseOrderFragment;
import com.calvotro.common2.orders.v3.OrderUtils;
import com.calvotro.register.R;
import com.calvotro.sdk.v3.order.Discount;
import com.calvotro.sdk.v3.order.Order;

import java.util.ArrayList;
import java.util.List;

public class RemoveOrderDiscountFragment extends BaseOrderFragment {

  /**
   * Inflated in onCreateDialog and read by showDiscountsApplied, so the dialog has to be created
   * before the order loads.
   */
  private View content;
  /**
   * Ids of the checked discounts. It is created empty for each new dialog, and the adapter reads
   * it to restore check states on recycled rows.
   */
  private List<String> discountIds;
  /**
   * Set only once the dialog is shown, and null before that, so the checkbox listener checks it.
   */
  private Button removeButton;

  /**
   * Implemented by the host activity, which receives the order id and the list of discount ids
   * selected for removal.
   */
  public interface RemoveOrderDiscountsInterface {
    public void removeOrderDiscounts(String orderId, List<String> discounts);
  }

  @Override
  public Dialog onCreateDialog(Bundle savedInstanceState) {
    content = getActivity().getLayoutInflater().inflate(R.layout.fragment_remove_order_discount, null);
    discountIds = new ArrayList<>();

    // Because the dialog is not cancelable, back and outside taps do not dismiss it; only the two
    // buttons close it.
    AlertDialog.Builder builder = new AlertDialog.Builder(getActivity())
        .setView(content)
        .setTitle(R.string.remove_order_discount)
        .setCancelable(false)
        .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
          @Override
          public void onClick(DialogInterface dialog, int which) {
            finishEditDiscounts();
          }
        })
        .setPositiveButton(R.string.remove, new DialogInterface.OnClickListener() {
          @Override
          public void onClick(DialogInterface dialog, int which) {
            // With nothing selected, Remove does nothing.
            if (!discountIds.isEmpty()) {
              // The order id is taken from the order that getOrderAndRun passes to the runnable.
              getOrderAndRun(new OrderSafeRunnable() {
                @Override
                public void run(Order order) {
                  String orderId = order.getId();

                  // If the host does not implement the interface, nothing is removed and the
                  // activity is not finished.
                  if (getOrderActivity() instanceof RemoveOrderDiscountsInterface) {
                    ((RemoveOrderDiscountsInterface) getOrderActivity()).removeOrderDiscounts(orderId, discountIds);
                    finishEditDiscounts();
                  }
                }
              });
            }
          }
        });

    AlertDialog dialog = builder.create();
    // The positive button only exists once the dialog is shown, so it is fetched here and starts
    // disabled until a discount is checked.
    dialog.setOnShowListener(new DialogInterface.OnShowListener() {
      @Override
      public void onShow(DialogInterface dialog) {
        removeButton = ((AlertDialog)dialog).getButton(DialogInterface.BUTTON_POSITIVE);
        removeButton.setEnabled(false);
      }
    });

    return dialog;
  }

  @Override
  protected void onOrderLoaded() {
    showDiscountsApplied();
  }

  /**
   * Create a new instance of RemoveOrderDiscountFragment
   */
  public static RemoveOrderDiscountFragment newInstance() {
    return new RemoveOrderDiscountFragment();
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

  }

  private void showDiscountsApplied(){
    Order order = getOrder();
    // The listed discounts are the order-level discount adjustments that OrderUtils computes from
    // the order and its subtotal.
    List<Discount> currentDiscounts = OrderUtils.getDiscountAdjustments(order, OrderUtils.subtotal(order));
    ListView discountAppliedList = (ListView) content.findViewById(R.id.discountAppliedList);
    discountAppliedList.setAdapter(new DiscountsAdapter(getActivity(), R.id.discountItem, currentDiscounts));
  }

  private void finishEditDiscounts(){
    // Finishes the host only when it was launched with the show-discount extra; otherwise the
    // dialog's own dismissal is the only effect.
    if(getActivity().getIntent().getBooleanExtra("com.calvotro.intent.action.REGISTER_SHOW_DISCOUNT", false)){
      getActivity().setResult(Activity.RESULT_OK);
      getActivity().finish();
    }
  }


  /**
   * Each row is a checkbox showing a discount's name and amount, and it writes its selection into
   * the fragment's discountIds.
   */
  private class DiscountsAdapter extends ArrayAdapter<Discount> {
    List<Discount> discountList;
    int discountListItemLayout;

    public DiscountsAdapter(Context context, int resource, List<Discount> objects) {
      super(context, resource, objects);
      this.discountList = objects;
      discountListItemLayout = resource;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
      View listItemView;
      if (convertView == null) { //inflate layout if not provided
        listItemView = getActivity().getLayoutInflater().inflate(R.layout.order_discount_list_item, null);
      } else {
        listItemView = convertView;
      }

      CheckBox discountView = (CheckBox) listItemView.findViewById(R.id.discountItem);
      final Discount disc = discountList.get(position);
      StringBuilder sb = new StringBuilder();
      // The label is the discount name, or a title-cased "discount" when no name is set, then two
      // spaces and the amount formatted in the merchant's currency.
      sb.append( (disc.isNotNullName() ? disc.getName() : Utils.toTitleCase(getString(R.string.discount))) +
          "  " + CurrencyUtils.longToAmountString(merchant.getCurrency(), disc.getAmount())    );
      discountView.setText(sb.toString());
      // The old listener is removed before setChecked, so restoring a recycled row's state does
      // not fire the previous row's listener and change discountIds.
      discountView.setOnCheckedChangeListener(null);
      discountView.setChecked(discountIds.contains(disc.getId()));

      discountView.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
        @Override
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
          if (isChecked) {
            discountIds.add(disc.getId());
          } else {
            discountIds.remove(disc.getId());
          }
          if (removeButton != null) {
            // Remove is enabled exactly while at least one discount id is selected.
            removeButton.setEnabled(!discountIds.isEmpty());
          }
        }
      });

      return listItemView;
    }

  }



}
