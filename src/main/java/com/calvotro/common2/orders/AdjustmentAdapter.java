package com.calvotro.common2.orders;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.calvotro.common.util.CurrencyUtils;
import com.calvotro.common2.R;
import com.calvotro.sdk.v3.order.Discount;

import java.util.Currency;
import java.util.List;

/**
 * Rows of order adjustments (discounts with their amounts worked out): the name and the amount,
 * in the customer-facing layout when isCustomerMode. A discount without a name shows the generic
 * discount label; one without an amount shows its percentage.
 */
public class AdjustmentAdapter extends ArrayAdapter<Discount> {

  private final LayoutInflater inflater;
  private final boolean isCustomerMode;
  private final Currency currency;

  public AdjustmentAdapter(Context context, int textViewResourceId, List<Discount> adjustments,
      boolean isCustomerMode, Currency currency) {
    super(context, textViewResourceId, adjustments);
    this.inflater = LayoutInflater.from(context);
    this.isCustomerMode = isCustomerMode;
    this.currency = currency;
  }

  @Override
  public View getView(int position, View convertView, ViewGroup parent) {
    View v = convertView;
    if (v == null) {
      v = inflater.inflate(isCustomerMode ? R.layout.customer_adjustment_item : R.layout.adjustment_item,
          parent, false);
    }
    Discount discount = getItem(position);
    TextView name = (TextView) v.findViewById(R.id.adjustmentItemType);
    TextView amount = (TextView) v.findViewById(R.id.adjustmentItemAmount);
    name.setText(discount.isNotNullName() ? discount.getName() : getContext().getString(R.string.discount));
    if (discount.getAmount() != null) {
      amount.setText(CurrencyUtils.longToAmountString(currency, discount.getAmount()));
    } else if (discount.getPercentage() != null) {
      amount.setText(discount.getPercentage() + "%");
    } else {
      amount.setText("");
    }
    return v;
  }
}
