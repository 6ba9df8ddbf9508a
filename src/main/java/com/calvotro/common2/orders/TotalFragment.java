/*
 * Shows the order total and, when enabled, the tip amount, choosing the layout by customer mode
 * first and then the "isRedesign" argument. Each time the order loads, updateInternal writes the
 * total text and shows the tip row only when showTips is set and the order's tip is non-zero.
 */
package com.calvotro.common2.orders;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.calvotro.common.base.Money;
import com.calvotro.common2.R;
import com.calvotro.common2.orders.v3.OrderUtils;
import com.calvotro.sdk.v3.order.Order;

public class TotalFragment extends BaseOrderFragment {
    public TextView totalText;
    public View tipLayout;
    public TextView tipAmount;
    /**
     * Read on every update, so it must be set before the order loads to affect the first display.
     */
    public boolean showTips = false;
    private boolean isRedesign;

    @Override
    public void onCreate(Bundle icicle) {
        super.onCreate(icicle);
        isRedesign = getArguments() != null && getArguments().getBoolean("isRedesign", false);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    	View v;
    	if(getOrderActivity().isCustomerMode()) {
    		v = inflater.inflate(R.layout.customer_total_fragment, container, false);
        } else if (isRedesign) {
            v = inflater.inflate(R.layout.total_fragment_redesign, container, false);
        } else {
    		v = inflater.inflate(R.layout.total_fragment, container, false);
    	}
        totalText = (TextView) v.findViewById(R.id.totalText);
        tipLayout = v.findViewById(R.id.orderTipsLayout);
        tipAmount = (TextView) v.findViewById(R.id.orderListTipsAmount);
        return v;
    }

    @Override
    protected void onOrderLoaded() {
        updateInternal();
    }

    private void updateInternal() {
        // Null until onCreateView has run, so an order that loads earlier is skipped.
        if (totalText == null) {
            return;
        }

        Order order = getOrder();
        if (order == null) {
            return;
        }

        totalText.setText(OrderUtils.totalString(order));

        boolean showTipAmount = false;
        if (showTips) {
            long tips = OrderUtils.tip(getOrder());
            // A tip of 0 leaves the row hidden even when showTips is on.
            if (tips != 0) {
                showTipAmount = true;
                com.calvotro.sdk.Currency currency =
                        com.calvotro.sdk.Currency.valueOf(getOrder().getCurrency());
                tipAmount.setText(new Money(tips, currency).toString());
            }
        }
        tipLayout.setVisibility(showTipAmount && showTips ? View.VISIBLE : View.GONE);
    }
}
