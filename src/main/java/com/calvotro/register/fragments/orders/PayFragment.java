package com.calvotro.register.fragments.orders;

import android.app.Activity;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;

import com.calvotro.common.analytics.ALog;
import com.calvotro.common2.clover.Clover;
import com.calvotro.common2.orders.BaseOrderActivity;
import com.calvotro.common2.orders.BaseOrderFragment;
import com.calvotro.register.R;
import com.calvotro.register.activities.PayActionState;
import com.calvotro.register.activities.PointOfSaleActivity;
import com.calvotro.sdk.OrderTitle;
import com.calvotro.sdk.ReceiptProperties;
import com.calvotro.sdk.v3.order.Order;

/**
 * A fragment that offers buttons for paying and saving the order.
 * <p>
 * <p>Activities that contain this fragment must implement the {@link PayFragment.OnActionListener}
 * interface to handle Pay and Save events.
 */
public class PayFragment extends BaseOrderFragment implements PayActionState.StateObserver {
  @SuppressWarnings("unused")
  private static final String TAG = PayFragment.class.getSimpleName();
  private Button saveButton;
  private Button payButton;
  private OnActionListener listener;
  private PayActionState payActionState;

  /**
   * Master switch over both buttons. A button is enabled only when this flag and payActionState
   * both allow it. The flag is kept across recreation under "BUTTONS_ENABLED".
   */
  private boolean enabled = true;

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    // Inflate the layout for this fragment
    View v = inflater.inflate(R.layout.pay_fragment, container, false);
    payButton = (Button)v.findViewById(R.id.payButton);
    payButton.setOnClickListener(view -> onPayButtonClicked(view));
    saveButton = (Button)v.findViewById(R.id.paySaveButton);
    if (listener == null) {
      v.setVisibility(View.GONE);
    }
    if (savedInstanceState != null) {
      enabled = savedInstanceState.getBoolean("BUTTONS_ENABLED");
    }
    return v;
  }

  @Override
  public void onSaveInstanceState(Bundle outState) {
    super.onSaveInstanceState(outState);
    outState.putBoolean("BUTTONS_ENABLED", enabled);
  }

  public void setEnabled(boolean v) {
    enabled = v;
    // Before setup the buttons may not exist yet. The flag is still stored and applied by the next
    // updateButtonState().
    if (isSetupComplete()) {
      payButton.setEnabled(enabled && (payActionState == null || payActionState.canPay()));
      saveButton.setEnabled(enabled && (payActionState == null || payActionState.canSave()));
    }
  }

  /**
   * The fragment unregisters from the previous state first, so it observes at most one
   * PayActionState at a time.
   */
  private void setPayActionState(PayActionState payActionState) {
    if (this.payActionState != null) this.payActionState.removeObserver(this);
    this.payActionState = payActionState;
    if (this.payActionState != null) this.payActionState.addObserver(this);
  }

  private void updateButtonState() {
    final Order order = getOrder();
    if (order == null || payActionState == null) {
      // We should still have an order, even if it's in an "empty" state...
      return;
    }
    payActionState.getAction();
    // We should always show a generic label above, so we'll set
    // that here separately
    payButton.setText(R.string.payButton);
    payButton.setEnabled(enabled && payActionState.canPay());
    saveButton.setEnabled(enabled && payActionState.canSave());
  }

  public void onPayButtonClicked(View view) {
    listener.onPayClicked();
  }

  @Override
  protected void onOrderLoaded() {
    updateInternal();
  }

  @Override
  public void onPayActionStateChanged(PayActionState payActionState) {
    update();
  }

  public void update() {
    if (isSetupComplete() && getOrder() != null) {
      updateInternal();
    }
  }

  private void updateInternal() {
    // hide the save button in self-service mode.
    LinearLayout payRow = (LinearLayout) getView().findViewById(R.id.payRow);

    if(clover.isSelfServiceEnabled()) {
      if(payRow != null) {
        payRow.setWeightSum(2);
      }
      saveButton.setVisibility(View.GONE);
    }

    if (saveButton != null) {
      // Every update replaces the click listener, so it always uses the current clover settings.
      saveButton.setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(View v) {
          if (getOrder() != null) {
            // With manual titles and no title yet, the title screen comes first. Saving or firing
            // happens only in its callback, so cancelling it leaves the order unsaved.
            if (clover.getOrderTitleType() == OrderTitle.MANUAL && TextUtils.isEmpty(getOrder().getTitle())) {
              OrderTitleFragment dlg = new OrderTitleFragment();
              dlg.setListener(new OrderTitleFragment.Listener() {
                @Override
                public void orderTitleChanged(String title) {
                  getOrder().setTitle(title);
                  ReceiptProperties rp = clover.getReceiptProperties();
                  // The receipt settings decide whether Save fires the order with a receipt or
                  // only saves it.
                  if (rp.shouldFireOrderReceiptOnSave()) {
                    getPointOfSaleActivity().fireOrder(rp.isPrintManuallyIfItemNotPrinted());
                  } else {
                    listener.onSaveOrderClicked();
                  }
                }
              });
              // Any open title screen is dismissed first, so at most one is stacked.
              getBaseOrderActivity().dismissFragmentsByType(OrderTitleFragment.class, true);
              getBaseOrderActivity().stackFragment(dlg, R.id.mainFragment);
            } else {
              ReceiptProperties rp = clover.getReceiptProperties();
              if (rp.shouldFireOrderReceiptOnSave()) {
                getPointOfSaleActivity().fireOrder(rp.isPrintManuallyIfItemNotPrinted());
              } else {
                listener.onSaveOrderClicked();
              }
            }
          }
        }
      });
    }
    updateButtonState();
  }

  BaseOrderActivity getBaseOrderActivity() {
    return (BaseOrderActivity)getActivity();
  }

  PointOfSaleActivity getPointOfSaleActivity() {
    return (PointOfSaleActivity)getActivity();
  }

  @Override
  public void onCloverChanged(Clover clover) {
    super.onCloverChanged(clover);
    update();
  }

  @Override
  public void onStop() {
    super.onStop();
    ALog.d(this, "OnStop called ---");
  }

  @Override
  public void onAttach(Activity activity) {
    super.onAttach(activity);
    // The bin screen (ItemSelectActivity) shows the order without paying or saving it: no
    // listener, no pay state, and onCreateView hides the buttons.
    if (!(activity instanceof PointOfSaleActivity)) {
      return;
    }
    try {
      // The point of sale implements OnActionListener and holds the pay state.
      listener = (OnActionListener) activity;
    } catch (ClassCastException e) {
      throw new RuntimeException(activity + " must implement OnActionListener");
    }
    setPayActionState(getPointOfSaleActivity().getPayActionState());
  }

  @Override
  public void onDetach() {
    super.onDetach();
    listener = null;
    // Unregistering here keeps a detached fragment from receiving state callbacks.
    setPayActionState(null);
  }

  /**
   * This interface must be implemented by activities that contain this
   * fragment to allow an interaction in this fragment to be communicated
   * to the activity.
   */
  public interface OnActionListener {
    void onPayClicked();

    void onSaveOrderClicked();
  }
}
