/*
 * Offers quick cash tender buttons for an order's remaining balance: an exact amount, two
 * suggested amounts, and a custom button that launches a separate cash tender activity. When the
 * order loads, the amount left to pay is stored and fed to CurrencyUtils.getCashSuggestions to
 * label the buttons. A click parses the label back into a long amount and pays only if that amount
 * covers the current balance. makeCashPayment may first ask for an order title and save the order
 * before running CashPaymentTask, whose Callback either prints a receipt and shows the change or
 * opens the receipt screen. The payment only goes ahead when the host is a PointOfSaleActivity.
 */
package com.calvotro.register.fragments.orders;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.Toast;

import com.calvotro.common.analytics.ALog;
import com.calvotro.common.base.Money;
import com.calvotro.common.util.CurrencyUtils;
import com.calvotro.common2.orders.BaseOrderActivity;
import com.calvotro.common2.orders.BaseOrderFragment;
import com.calvotro.common2.orders.v3.OrderUtils;
import com.calvotro.register.CashPaymentTask;
import com.calvotro.register.R;
import com.calvotro.register.activities.PointOfSaleActivity;
import com.calvotro.sdk.OrderTitle;
import com.calvotro.sdk.v3.order.Order;
import com.calvotro.sdk.v3.payments.Payment;

import java.util.List;

public class FastPayFragment extends BaseOrderFragment {
  private static final String TAG = FastPayFragment.class.getSimpleName();

  private Button mAmountExactButton;
  private Button mAmountOneButton;
  private Button mAmountTwoButton;
  private Button mAmountCustomButton;

  /**
   * Set only by newInstance; a fragment created with the no-argument constructor keeps the title
   * visible.
   */
  private boolean titleVisible = true;

  private boolean mEnabled = true;

  /**
   * The amount left to pay as of the last update. It stays 0 until an order is present, and it is
   * passed as the verify amount for the preset buttons.
   */
  private long mButtonSetPrice = 0L;

  public static FastPayFragment newInstance(boolean titleVisible) {
    FastPayFragment fastPayFragment = new FastPayFragment();
    fastPayFragment.titleVisible = titleVisible;
    return fastPayFragment;
  }

  public FastPayFragment() {
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    View view = inflater.inflate(R.layout.fast_pay_fragment, container, false);

    mAmountExactButton = (Button) view.findViewById(R.id.amountExactButton);
    mAmountOneButton = (Button) view.findViewById(R.id.amountOneButton);
    mAmountTwoButton = (Button) view.findViewById(R.id.amountTwoButton);
    mAmountCustomButton = (Button) view.findViewById(R.id.amountCustomButton);

    if (!titleVisible) {
      view.findViewById(R.id.fast_pay_title).setVisibility(View.GONE);
    }

    return view;
  }

  public void setEnabled(boolean state) {
    mEnabled = state;
    // Before setup the buttons may not be bound yet; onOrderLoaded applies mEnabled once they are.
    if (isSetupComplete()) {
      updateButtonsEnabled();
    }
  }

  private void updateButtonsEnabled() {
    mAmountExactButton.setEnabled(mEnabled);
    mAmountOneButton.setEnabled(mEnabled);
    mAmountTwoButton.setEnabled(mEnabled);
    mAmountCustomButton.setEnabled(mEnabled);
  }

  private void setupQuickCashButton(Button button, List<Long> cashSuggestions, int index) {
    // Buttons hidden with GONE are left alone. A missing or non-positive suggestion makes the
    // button INVISIBLE so it keeps its slot: with two suggestions, index 2 yields -1 and the
    // button disappears.
    if (button.getVisibility() != View.GONE) {
      long amount = cashSuggestions.size() > index ? cashSuggestions.get(index) : -1;
      if (amount > 0) {
        button.setVisibility(View.VISIBLE);
        button.setText(new Money(amount, clover.getCloverCurrency()).toString());
        button.setOnClickListener(mCashButtonOnClickListener);
      } else {
        button.setVisibility(View.INVISIBLE);
      }
    }
  }

  @Override
  protected void onOrderLoaded() {
    updateInternal();
    updateButtonsEnabled();
  }

  private void updateInternal() {

    if (getOrder() != null) {
      mButtonSetPrice = OrderUtils.getAmountLeftToPay(getOrder());
    }

    // Three suggestions are requested; the first labels the exact button and the next two go to
    // the quick buttons.
    final List<Long> cashSuggestions = CurrencyUtils.getCashSuggestions(getMerchant().getCurrency(), mButtonSetPrice, 3);

    mAmountExactButton.setText(new Money(cashSuggestions.get(0), clover.getCloverCurrency()).toString());
    mAmountExactButton.setOnClickListener(mCashButtonOnClickListener);

    setupQuickCashButton(mAmountOneButton, cashSuggestions, 1);
    setupQuickCashButton(mAmountTwoButton, cashSuggestions, 2);

    mAmountCustomButton.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View view) {
        Intent intent = new Intent();
        // Request code 1 is what onActivityResult matches to pick up the tendered amount.
        intent.setAction("clover.intent.action.PAY_CASH_TENDER");
        intent.putExtra("com.calvotro.intent.extra.ORDER_ID", getOrder().getId());

        try {
          startActivityForResult(intent, 1);
        } catch (ActivityNotFoundException exception) {
          ALog.e(this, exception, "Fast Pay - PAY_CASH_ACIVITY activity not found");
          Toast.makeText(getActivity(), R.string.pay_cash_activity_not_found, Toast.LENGTH_SHORT).show();
        }

      }
    });
  }

  private void makeCashPayment(final long amount, final long verifyAmount) {
    if (getActivity() instanceof PointOfSaleActivity) {

      final PointOfSaleActivity pointOfSaleActivity = (PointOfSaleActivity) getActivity();
      // When titles are manual and the order has none, payment waits until a title has been
      // entered and the order saved; otherwise it starts right away.
      if (clover.getOrderTitleType() == OrderTitle.MANUAL && TextUtils.isEmpty(getOrder().getTitle())) {
        OrderTitleFragment dlg = new OrderTitleFragment();
        dlg.setListener(new OrderTitleFragment.Listener() {
          @Override
          public void orderTitleChanged(String title) {
            getOrder().setTitle(title);
            pointOfSaleActivity.saveOrderAsync(new BaseOrderActivity.OnOrderSavedListener() {
              @Override
              public void onOrderSaved(Order o) {
                Callback callback = new Callback(amount);
                new CashPaymentTask(getActivity(), getOrder(), amount, verifyAmount, callback).execute();
              }
            });
          }
        });

        // Any open title fragment is dismissed first so only one is stacked.
        pointOfSaleActivity.dismissFragmentsByType(OrderTitleFragment.class, true);
        pointOfSaleActivity.stackFragment(dlg, R.id.mainFragment);
      } else {
        // The progress indicator is shown only on this direct path; both Callback outcomes hide
        // it.
        pointOfSaleActivity.showProgress(true);
        Callback callback = new Callback(amount);
        new CashPaymentTask(getActivity(), getOrder(), amount, verifyAmount, callback).execute();
      }
    }
  }

  private View.OnClickListener mCashButtonOnClickListener = new View.OnClickListener() {
    @Override
    public void onClick(View view) {

      Button b = (Button) view;
      String cashAmount = String.valueOf(b.getText());

      // Remove formatting
      cashAmount = CurrencyUtils.stripCurrencyAndGrouping(merchant.getCurrency(), cashAmount);

      long cashAmountInLongFormat = CurrencyUtils.amountStringToLong(cashAmount, merchant.getCurrency());

      // The balance is read again here rather than taken from mButtonSetPrice. If the labels were
      // set at 1000 and the balance is now 1200, a 1000 button does nothing.
      if (getOrder() != null && OrderUtils.getAmountLeftToPay(getOrder()) <= cashAmountInLongFormat) {
        makeCashPayment(cashAmountInLongFormat, mButtonSetPrice);
      }
    }
  };

  @Override
  public void onActivityResult(int requestCode, int resultCode, Intent data) {
    if (requestCode == 1 && resultCode == Activity.RESULT_OK) {
      // A missing amount extra comes back as -1 and is rejected below.
      long paymentAmount = data.getLongExtra("clover.intent.extra.AMOUNT", -1);
      long verifyAmount = OrderUtils.getAmountLeftToPay(getOrder());
      // Tenders covering the amount left are paid, an exact tender included.
      if (paymentAmount != -1 && getOrder() != null && paymentAmount >= verifyAmount) {
        makeCashPayment(paymentAmount, verifyAmount);
      }
    }
  }

  /**
   * Keeps the tendered amount so the change can be worked out once the payment returns.
   */
  class Callback implements CashPaymentTask.Callback {

    private long amount;

    public Callback(long amount) {
      this.amount = amount;
    }

    @Override
    public void onSuccess(Order o, Payment p) {
      if (getActivity() instanceof PointOfSaleActivity && o != null) {
        ((BaseOrderActivity) getActivity()).setOrder(o);
      }

      // With auto-print and the receipt screen skipped, the receipt is printed and the change
      // shown here; otherwise a PAY intent opens the receipt screen for this payment.
      if (clover.isAutoPrint() && clover.getReceiptProperties().isSkipReceiptScreen()) {
        printCustomerReceipt(p);
        showPopupWindow(amount, p, o);
        if(getCommonActivity() != null && getClover().isAutoLogout())
          getCommonActivity().logout();
      } else {
        Intent intent = new Intent();
        intent.setAction("com.calvotro.intent.action.PAY");
        intent.putExtra("com.calvotro.intent.extra.ORDER_ID", getOrder().getId());
        intent.putExtra("com.calvotro.intent.extra.PAYMENT_ID", p.getId());
        intent.putExtra("com.calvotro.intent.extra.SKIP_TO_RECEIPT_SCREEN", true);
        intent.putExtra("com.calvotro.intent.extra.CASH_REFUND_PAYMENT", true);
        intent.putExtra("com.calvotro.intent.extra.OBEY_AUTO_LOGOUT", true);
        startActivity(intent);
      }
      // Runs after either branch, so progress is always cleared and the activity is told about the
      // fast payment.
      if (getActivity() instanceof PointOfSaleActivity) {
        PointOfSaleActivity pointOfSaleActivity = (PointOfSaleActivity) getActivity();
        pointOfSaleActivity.showProgress(false);
        pointOfSaleActivity.onFastPayOrder();
      }
    }

    @Override
    public void onFailure(Order o, Payment p) {
      if (getActivity() instanceof BaseOrderActivity && o != null) {
        ((BaseOrderActivity) getActivity()).setOrder(o);
      }

      if (getActivity() instanceof PointOfSaleActivity) {
        ((PointOfSaleActivity) getActivity()).showProgress(false);
      }

      // The order returned by the task, if there is one, has already replaced the activity's copy
      // before this notice is shown.
      Toast.makeText(getActivity(), "Payment failed, order total may have changed", Toast.LENGTH_LONG).show();
    }

  }

  private void printCustomerReceipt(Payment payment) {
    if (getActivity() instanceof PointOfSaleActivity) {
      ((PointOfSaleActivity) getActivity()).printFastPayCustomerReceipt(payment.getId());
    }
  }

  private void showPopupWindow(long paidAmount, Payment payment, Order order) {
    if (getActivity() instanceof PointOfSaleActivity) {
      // Change is the tendered amount minus the payment amount: 2000 tendered against a 1850
      // payment shows 150.
      String changeString = CurrencyUtils.longToAmountString(getCommonActivity().getMerchant().getCurrency(), paidAmount - payment.getAmount());
      ((PointOfSaleActivity) getActivity()).showRefundPopupWindow(changeString, payment, order);
    }
  }
}
