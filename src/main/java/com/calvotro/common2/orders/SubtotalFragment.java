/*
 * Shows the order's subtotal, tax, discounts and service charge, picking one of three layouts:
 * customer mode first, then the "isRedesign" argument. Each time the order loads, updateInternal
 * fills the rows from the order's calculations and hides those that do not apply. Tax is hidden
 * for VAT merchants, subtotal for VAT orders without a service charge, discounts when there are
 * none, and the service charge when absent or turned off by the service plan. The show summary
 * button exists only outside the redesign and switches the device into customer mode.
 */
package com.calvotro.common2.orders;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.TextView;

import com.calvotro.common.base.Money;
import com.calvotro.common.base.ServiceCharges;
import com.calvotro.common.merchant.ServicePlanFeatures;
import com.calvotro.common.util.CurrencyUtils;
import com.calvotro.common2.R;
import com.calvotro.common2.orders.v3.OrderUtils;
import com.calvotro.sdk.util.CustomerMode;
import com.calvotro.sdk.util.Platform;
import com.calvotro.sdk.v3.base.ServiceCharge;
import com.calvotro.sdk.v3.order.Discount;
import com.calvotro.sdk.v3.order.OrderCalc;

import java.util.List;

public class SubtotalFragment extends BaseOrderFragment {
    public TextView subtotalAmount;
    public TextView taxAmount;
    public LinearLayout subtotalLayout;
    public LinearLayout taxLayout;
    public LinearLayout discountLayout;
    public TextView discountAmount;
    public boolean showTaxRemoved;
    private Button showSummaryButton;
    private boolean maybeShowSummary = true;
    public TextView taxLabel;
    public View serviceChargeLayout;
    public TextView serviceChargeText;
    public TextView serviceChargeAmount;
    private boolean isRedesign;

    @Override
    public void onCreate(Bundle icicle) {
        super.onCreate(icicle);
        // Read in onCreate because onCreateView needs it to choose the layout and to decide
        // whether the summary button exists.
        isRedesign = getArguments() != null && getArguments().getBoolean("isRedesign", false);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
    	View v;
    	// Customer mode takes precedence over the redesign flag.
    	if(getOrderActivity().isCustomerMode()) {
    		v = inflater.inflate(R.layout.customer_subtotal_fragment, container, false);
    	} else if (isRedesign) {
            v = inflater.inflate(R.layout.subtotal_fragment_redesign, container, false);
        } else {
    		v = inflater.inflate(R.layout.subtotal_fragment, container, false);
    	}
       
    	subtotalAmount = (TextView) v.findViewById(R.id.orderListSubtotalText);
        discountAmount = (TextView) v.findViewById(R.id.orderListDiscountText);
        discountLayout = (LinearLayout) v.findViewById(R.id.orderListDiscountLayout);
        taxAmount = (TextView) v.findViewById(R.id.orderListTaxText);
        taxLabel = (TextView) v.findViewById(R.id.orderListTaxLabel);
        subtotalLayout = (LinearLayout) v.findViewById(R.id.orderListSubtotalLayout);
        taxLayout = (LinearLayout) v.findViewById(R.id.orderListTaxLayout);
        serviceChargeLayout = v.findViewById(R.id.orderServiceLayout);
        serviceChargeText = (TextView) v.findViewById(R.id.orderServiceText);
        serviceChargeAmount = (TextView) v.findViewById(R.id.orderServiceAmount);
        // In the redesign showSummaryButton stays null, so every later use of it first checks
        // isRedesign.
        if (!isRedesign) {
            showSummaryButton = (Button) v.findViewById(R.id.showSummary);
            showSummaryButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View arg0) {
                    CustomerMode.enable(getActivity());
                }
            });
        }

        // Outside the redesign, the button and total header are hidden in customer mode, off the
        // Clover platform, or on a Clover Station.
        if ((!isRedesign)
                && (getOrderActivity().isCustomerMode()
                    || (!Platform.isClover() || Platform.isCloverStation()))) {
            showSummaryButton.setVisibility(View.GONE);
            v.findViewById(R.id.orderListTotalHeaderLayout).setVisibility(View.GONE);
        }
        
        
		return v;
    }
    
    protected void updateDiscountView() {
        // Discount rows are rebuilt from scratch on each call, so old ones are removed first.
        discountLayout.removeAllViews();
        
        // Discounts are worked out against the order's current subtotal.
        List<Discount> discounts = OrderUtils.getDiscountAdjustments(getOrder(), OrderUtils.subtotal(getOrder()));
        ListAdapter adjustmentAdapter = new AdjustmentAdapter(this.getActivity(), R.id.totalText, discounts, false, merchant.getCurrency());

        // The adapter only builds views: each row is inflated fresh, with no recycled view, and
        // added directly to the layout.
        for (int i = 0; i < adjustmentAdapter.getCount(); i++) {
            View view = adjustmentAdapter.getView(i, null, discountLayout);
            discountLayout.addView(view);
        }

        discountLayout.setVisibility(discounts.size() > 0 ? View.VISIBLE : View.GONE);
    }

    @Override
    protected void onOrderLoaded() {
        updateInternal();
    }

    private void updateInternal() {
        // A null taxLayout means the view has not been created yet, so there is nothing to fill.
        if (taxLayout == null || getOrder() == null) {
            return;
        }
        com.calvotro.sdk.Currency currency = com.calvotro.sdk.Currency.valueOf(getOrder().getCurrency());
        // VAT merchants get no tax row; otherwise showTaxRemoved switches the label when the
        // order's tax has been removed.
        if (merchant.isVat()) {
            taxLayout.setVisibility(View.GONE);
        } else {
            if (showTaxRemoved && getOrder().getTaxRemoved()) {
              taxLabel.setText(R.string.orderTaxRemoved);
            } else {
              taxLabel.setText(R.string.orderTax);
            }

            taxAmount.setText(new Money(OrderUtils.tax(getOrder()), currency).toString());
            taxLayout.setVisibility(View.VISIBLE);
        }

        // The subtotal is hidden only for VAT merchants whose order has no service charge.
        if (merchant.isVat() && getOrder().getServiceCharge() == null) {
            subtotalLayout.setVisibility(View.GONE);
        } else {
            subtotalAmount.setText(new Money(OrderUtils.subtotal(getOrder()), currency).toString());
            subtotalLayout.setVisibility(View.VISIBLE);
        }

        updateDiscountView();
        updateServiceChargeView();

        if (!isRedesign) {
            // The button is hidden in customer mode or after showSummary(false); nothing here
            // makes it visible again.
            if (getOrderActivity().isCustomerMode() || !maybeShowSummary) {
              showSummaryButton.setVisibility(View.GONE);
            }
        }
    }

    protected void updateServiceChargeView(ServiceCharge serviceCharge) {
        ServicePlanFeatures sp = getOrderActivity().getServicePlan();

        // A null service plan counts as allowing service charges.
        if (sp != null && !sp.isShowServiceCharges()) {
            serviceChargeLayout.setVisibility(View.GONE);
        } else {
            serviceChargeLayout.setVisibility(View.VISIBLE);
            Double perc = ServiceCharges.toDouble(serviceCharge);

            serviceChargeText.setText(serviceCharge.getName() + " (" + perc + "%)");

            // The amount shown comes from OrderCalc for the whole order, not from the percentage
            // in the label.
            OrderCalc orderCalc = new OrderCalc(getOrder());
            long calculatedServiceCharge = orderCalc.getServiceCharge();

            serviceChargeAmount.setText(CurrencyUtils.longToAmountString(merchant.getCurrency(), calculatedServiceCharge));
        }
    }

    protected void updateServiceChargeView() {
        // Orders without a service charge hide the row.
        if (getOrder().getServiceCharge() != null) {
            updateServiceChargeView(getOrder().getServiceCharge());
        } else {
            serviceChargeLayout.setVisibility(View.GONE);
        }
    }

    /**
     * Takes effect only at the next updateInternal, which happens when the order loads.
     */
    public void showSummary(boolean maybeShow) {
        maybeShowSummary = maybeShow;
    }
}
