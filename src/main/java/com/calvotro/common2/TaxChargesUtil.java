/*
 * Handles tax removal and service charge changes for the order shown in a BaseOrderActivity.
 * shouldHaveRemoveTax decides whether tax removal applies. toggleTax flips the order's tax-removed
 * flag and saves the order asynchronously. toggleService adds or removes a service charge through
 * the order connector in the background and then refreshes the activity. Each toggle has a busy
 * flag that turns away a second request with a toast until the first one finishes.
 */
package com.calvotro.common2;

import android.os.RemoteException;
import android.util.Pair;
import android.widget.Toast;

import com.calvotro.common.util.TaxRateHelper;
import com.calvotro.common2.clover.Clover;
import com.calvotro.common2.orders.BaseOrderActivity;
import com.calvotro.common2.orders.OrderConnectorAsyncTask;
import com.calvotro.sdk.v1.BindingException;
import com.calvotro.sdk.v1.ClientException;
import com.calvotro.sdk.v1.ServiceException;
import com.calvotro.sdk.v3.base.ServiceCharge;
import com.calvotro.sdk.v3.order.Order;
import com.calvotro.sdk.v3.order.OrderConnector;

public class TaxChargesUtil {

  private BaseOrderActivity activity;
  private boolean isProcessingTax = false;
  private boolean isProcessingServiceCharge = false;

  public TaxChargesUtil(BaseOrderActivity activity) {
    this.activity = activity;
  }

  /**
   * True only when both objects exist, at least one of three conditions holds (removal enabled in
   * settings, order already tax-removed, or order type explicitly not taxable), self-service is
   * off, and the default tax rate is positive; a rate of 0 always gives false.
   */
  public boolean shouldHaveRemoveTax() {
    Clover clover = activity.getClover();
    Order order = activity.getOrder();

    return clover != null && order != null
        && (clover.isRemoveTaxEnabled()
        || (order.isNotNullTaxRemoved() && order.getTaxRemoved())
        || (order.getOrderType() != null && order.getOrderType().getTaxable() != null && !order.getOrderType().getTaxable()))
        && !clover.isSelfServiceEnabled()
        && TaxRateHelper.getDefaultTaxRate(activity) > 0;
  }


  public void toggleTax() {
    final Order order = activity.getOrder();
    // The busy check comes first, so a repeated tap while a save is running only shows the toast.
    if (isProcessingTax) {
      Toast.makeText(activity, activity.getResources().getString(R.string.currently_processing_tax), Toast.LENGTH_SHORT).show();
    } else if (order.isNotEmptyPayments()) {
      // An order that already has payments cannot have its tax toggled.
      Toast.makeText(activity, activity.getResources().getString(R.string.cannot_remove_tax_with_payments), Toast.LENGTH_SHORT).show();
    } else {
      isProcessingTax = true;

      // Only an explicit true becomes false; false and unset both become true.
      if (!order.isNotNullTaxRemoved() || !order.getTaxRemoved()) {
        order.setTaxRemoved(true);
      } else {
        order.setTaxRemoved(false);
      }
      activity.saveOrderAsync(new BaseOrderActivity.OnOrderSavedListener() {
        @Override
        public void onOrderSaved(Order order) {
          // The flag is cleared when the save ends, whether it succeeded or not.
          isProcessingTax = false;
        }

        @Override
        public void onOrderSaveFailed() {
          isProcessingTax = false;
        }
      });
    }
  }

  public void toggleService(final ServiceCharge serviceCharge) {
    if (isProcessingServiceCharge) {
      Toast.makeText(activity, activity.getResources().getString(R.string.currently_processing_service_charge), Toast.LENGTH_SHORT).show();
    } else {
      // Cleared only in onSafePostExecute, after the activity has been refreshed.
      isProcessingServiceCharge = true;
      OrderConnectorAsyncTask<Void> updateServiceChargeTask = new OrderConnectorAsyncTask<Void>(activity) {
        @Override
        protected Pair<Order, Void> doInBackgroundImpl(OrderConnector orderConnector, Order currentOrder) throws RemoteException, ClientException, ServiceException, BindingException {
          // The choice between add and delete reads the activity's order, not the currentOrder
          // passed in. A charge is added from the merchant's enabled one and deleted by the order's
          // own, which the merchant may no longer enable.
          ServiceCharge orderServiceCharge = TaxChargesUtil.this.activity.getOrder().getServiceCharge();
          if (orderServiceCharge == null) {
            // An add uses the id of the charge passed in; a delete uses the id of the charge
            // already on the order.
            currentOrder = orderConnector.addServiceCharge(currentOrder.getId(), serviceCharge.getId());
          } else {
            currentOrder = orderConnector.deleteServiceCharge(currentOrder.getId(), orderServiceCharge.getId());
          }
          return new Pair<>(currentOrder, null);
        }

        @Override
        protected void onSafePostExecute(Order newOrder, Void aVoid) {
          TaxChargesUtil.this.activity.refreshActivity();
          isProcessingServiceCharge = false;
        }
      };
      updateServiceChargeTask.execute();
    }
  }
}
