package com.calvotro.common2.orders;

import android.app.Activity;
import android.view.View;
import android.widget.TextView;

import com.calvotro.common.analytics.ALog;
import com.calvotro.common2.CommonFragment;
import com.calvotro.common2.R;
import com.calvotro.common2.orders.v3.OrderSource2;
import com.calvotro.sdk.v3.order.Order;

/**
 * Base class for fragments related to a current order.
 */
public abstract class BaseOrderFragment extends CommonFragment {
    /**
     * Loads that arrive before setup completes are ignored, and onSetupComplete handles the
     * initial order instead.
     */
    private BaseOrderActivity.OnOrderLoadedListener mOnOrderLoadedListener = new BaseOrderActivity.OnOrderLoadedListener() {
        @Override
        public void onOrderLoaded(Order order) {
            if (isSetupComplete()) {
                handleOrderLoaded();
            }
        }
    };

    /**
     * Returns the current order held by the hosting activity
     * @return the order from the activity
     */
    public Order getOrder() {
        // Requires the host activity to implement OrderSource2. Callers must ensure the fragment
        // is attached, because getActivity() is not checked here.
        return ((OrderSource2) getActivity()).getOrder();
    }

    public BaseOrderActivity getOrderActivity() {
        return (BaseOrderActivity) getActivity();
    }

    @Override
    public void onStart() {
        super.onStart();
        // Registered only between onStart and onStop, so loads while the fragment is stopped are
        // not delivered.
        getOrderActivity().addOnOrderLoadedListener(mOnOrderLoadedListener);
    }

    @Override
    public void onStop() {
        super.onStop();
        getOrderActivity().removeOnOrderLoadedListener(mOnOrderLoadedListener);
    }

    @Override
    protected void onSetupComplete() {
        super.onSetupComplete();
        handleOrderLoaded();
    }

    private void handleOrderLoaded() {
        // activity was deallocated or the dialog container is gone
        if (getActivity() == null || isDetached() || isDismissed()) {
            return;
        }
        if (getOrder() != null) {
            onOrderLoaded();
        }
    }

    protected abstract void onOrderLoaded();

    public interface OrderSafeRunnable {
        void run(Order order);
    }

    /**
     * Run code on {@code order} if it's not null. Else, do nothing.
     *
     * @param runnable Interface to run code with order as a consumer.
     */
    public void getOrderAndRun(OrderSafeRunnable runnable) {
        if (getActivity() == null) {
            ALog.e(this, "getActivity is null, will not run");
            return;
        }
        Order order = getOrder();
        if (order != null) {
            ALog.d(this, "order is not null, will run on orderId: %s", order.getId());
            runnable.run(order);
        } else {
            ALog.e(this, "order is null, will not run");
        }
    }

    public static void showFragmentTitle(Activity context, String title, View v) {
        final TextView customTitle;
        // The supplied view is searched first, then the activity. If neither has a customTitle
        // view, nothing happens.
        if (v != null) {
            customTitle = (TextView) v.findViewById(R.id.customTitle);
        } else {
            customTitle = (TextView) context.findViewById(R.id.customTitle);
        }
        if (customTitle != null) {
            customTitle.setText(title);
            customTitle.setVisibility(View.VISIBLE);
        }
    }
}
