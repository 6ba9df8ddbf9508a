package com.calvotro.common2.orders;

import android.os.RemoteException;
import android.util.Pair;

import com.calvotro.common.metrics.Counters;
import com.calvotro.common2.ConnectorSafeAsyncTask;
import com.calvotro.sdk.v1.BindingException;
import com.calvotro.sdk.v1.ClientException;
import com.calvotro.sdk.v1.ResultStatusException;
import com.calvotro.sdk.v1.ServiceException;
import com.calvotro.sdk.v3.order.Order;
import com.calvotro.sdk.v3.order.OrderConnector;

/**
 * Simplifies fetching the order from the {@link BaseOrderFragment} or {@link BaseOrderActivity},
 * running a potentially off UI thread operation, and then dealing with the result on the UI thread.
 * 
 * @param <Result> the expected return result type from the task.
 */
public abstract class OrderConnectorAsyncTask<Result>
    extends ConnectorSafeAsyncTask<Void, Void, Pair<Order, Result>> {
  /**
   * The order is captured when the task is constructed. doInBackgroundImpl works on that snapshot
   * even if the activity's order changes before the task runs.
   */
  private final BaseOrderActivity mBaseOrderActivity;
  private final Order mOrderParam;

  protected OrderConnectorAsyncTask(BaseOrderActivity baseOrderActivity) {
    super(baseOrderActivity);
    mBaseOrderActivity = baseOrderActivity;
    mOrderParam = baseOrderActivity.getOrder();
  }

  protected OrderConnectorAsyncTask(BaseOrderFragment baseOrderFragment) {
    super(baseOrderFragment);
    // The hosting order activity supplies the connector and receives the resulting order.
    mBaseOrderActivity = baseOrderFragment.getOrderActivity();
    mOrderParam = baseOrderFragment.getOrder();
  }


  /**
   * Override the {@link #doInBackgroundImpl(OrderConnector, Order)} method instead to perform order
   * related tasks.
   *
   * @param params not used.
   * @return The new Order, Result pair.  This new order will automatically be set to the
   *         {@link BaseOrderActivity}, and will be passed back up to
   *         {@link #onSafePostExecute(Pair)}.
   */
  @Override
  protected final Pair<Order, Result> doInBackground(Void... params) {
    final Order aOrder = mOrderParam;
    // The connector is read when the task runs, not at construction.
    final OrderConnector aOrderConnector = mBaseOrderActivity.getOrderConnector();
    final Pair<Order, Result> defaultPair = new Pair<Order, Result>(null, null);
    try {
      return doInBackgroundImpl(aOrderConnector, aOrder);
    } catch (ResultStatusException e) {
      // Failures are counted, not rethrown. The counter name carries the exception class, plus the
      // status code for result-status errors, or -1 when none is attached; e.g.
      // OrderConnectorAsyncTask.exception.ResultStatusException.-1.
      int statusCode = e.getResultStatus() != null ? e.getResultStatus().getStatusCode() : -1;
      Counters.instance(mBaseOrderActivity)
          .increment(OrderConnectorAsyncTask.class.getSimpleName() + ".exception." + e.getClass().getSimpleName() + "." + statusCode);
      e.printStackTrace();
    } catch (Exception e) {
      Counters.instance(mBaseOrderActivity)
          .increment(OrderConnectorAsyncTask.class.getSimpleName() + ".exception." + e.getClass().getSimpleName());
      e.printStackTrace();
    }
    // After a failure the (null, null) pair reaches onSafePostExecute, so the activity's order is
    // left unchanged and the subclass sees null for both.
    return defaultPair;
  }

  /**
   * Asynchronous post execution with a new Order.  This method sets a non-null resulting order on
   * the {@link BaseOrderActivity} before calling {@link #onSafePostExecute(Order, Object)}.
   *
   * @param orderObjectPair The new order and object that we want to set on the mBaseOrderActivity.
   *                        This can be null or the Order/Object pair can be null.
   */
  @Override
  protected final void onSafePostExecute(Pair<Order, Result> orderObjectPair) {
    // A null order never replaces the activity's current order.
    if (orderObjectPair != null && orderObjectPair.first != null) {
      mBaseOrderActivity.setOrder(orderObjectPair.first);
    }
    if (orderObjectPair != null) {
      // The subclass hook always runs, with nulls when the pair itself is null.
      onSafePostExecute(orderObjectPair.first, orderObjectPair.second);
    } else {
      onSafePostExecute(null, null);
    }
  }

  /**
   * Asynchronous post execution with a new Order.
   * @param newOrder the new Order, can be null.
   * @param result The result value from {@link #doInBackground(Void...)}, can be null.
   */
  protected void onSafePostExecute(Order newOrder, Result result) {
  }

  /**
   * Override this method to perform order related tasks.
   *
   * @param aOrderConnector OrderConnector instance.
   * @param aOrder the current Order.
   * @return a new Pair consisting of the resulting order and the object result we want to set back
   *         on the UI thread in {@link #onSafePostExecute(Order, Object)}.  This can be null or one
   *         or both of the Pair elements can be null.
   * @throws RemoteException
   * @throws ClientException
   * @throws ServiceException
   * @throws BindingException
   */
  protected abstract Pair<Order, Result> doInBackgroundImpl(OrderConnector aOrderConnector,
      Order aOrder) throws RemoteException, ClientException, ServiceException, BindingException;
}
