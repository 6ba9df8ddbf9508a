/*
 * Runs order changes for the authorization flow against an OrderConnector off the calling thread
 * and reports each outcome as an event. Both constructors connect the connector at once and
 * onCleared disconnects it, so an instance is held until it is cleared. The one-argument
 * constructor creates a single-thread executor, which runs tasks one at a time in submission
 * order, and marks it owned so that onCleared shuts it down. addPreAuth and updateOrder each
 * submit a task that calls the connector. The task then calls postSticky on the inherited event
 * bus with either a success event holding the returned order or an OperationFailedEvent holding
 * the caught exception.
 */
package com.calvotro.common.authorizations.internal.data;

import android.os.RemoteException;

import com.calvotro.common.analytics.ALog;
import com.calvotro.common.authorizations.internal.AuthController;
import com.calvotro.sdk.v1.BindingException;
import com.calvotro.sdk.v1.ClientException;
import com.calvotro.sdk.v1.ServiceException;
import com.calvotro.sdk.v3.order.Order;
import com.calvotro.sdk.v3.order.OrderConnector;
import com.calvotro.sdk.v3.payments.Payment;
import com.calvotro.sdk.v3.payments.Result;

import java.util.concurrent.Executor;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class EngineConnectedAuthController extends AuthController {
    private OrderConnector connector;
    private Executor executor;
    private boolean ownsExecutor;

    public EngineConnectedAuthController(OrderConnector connector) {
        this(connector, Executors.newSingleThreadExecutor());
        // Set only after this(...) returns, so the two-argument constructor leaves it false and an
        // executor supplied by the caller is never shut down by this class.
        ownsExecutor = true;
    }

    public EngineConnectedAuthController(OrderConnector connector, Executor executor) {
        this.connector = connector;
        this.executor = executor;
        this.connector.connect();
    }

    @Override
    public void addPreAuth(final Payment pendingPayment) {
        ALog.i(this, "Adding PreAuth");
        // A payment whose result is anything other than AUTH fails at once on the calling thread,
        // and no background task is submitted.
        if (pendingPayment.getResult() != Result.AUTH) {
            OperationFailedEvent event = new OperationFailedEvent(new IllegalArgumentException("payment is not a pre-auth"));
            getEventBus().postSticky(event);
        } else {
            executeInBackground(new Runnable() {
                @Override
                public void run() {
                    // getActiveOrderId() is read when the task runs on the executor, not at the
                    // moment addPreAuth is called.
                    try {
                        // The pre-auth is added to the active order, so the event carries the
                        // order as the connector returns it after the payment.
                        Order updatedOrder = connector.addPayment2(getActiveOrderId(), pendingPayment, null);
                        PreAuthAddedEvent preAuthAddedEvent = new PreAuthAddedEvent(updatedOrder);
                        getEventBus().postSticky(preAuthAddedEvent);
                    } catch (BindingException | ClientException | RemoteException | ServiceException e) {
                        OperationFailedEvent event = new OperationFailedEvent(e);
                        getEventBus().postSticky(event);
                    }
                }
            });
        }
    }

    @Override
    public void updateOrder(final Order order) {
        executeInBackground(new Runnable() {
            @Override
            public void run() {
                try {
                    Order updatedOrder = connector.updateOrder(order);
                    OrderUpdatedEvent orderUpdatedEvent = new OrderUpdatedEvent(updatedOrder);
                    getEventBus().postSticky(orderUpdatedEvent);
                } catch (BindingException | ClientException | RemoteException | ServiceException e) {
                    OperationFailedEvent event = new OperationFailedEvent(e);
                    getEventBus().postSticky(event);
                }
            }
        });
    }

    private void executeInBackground(Runnable runnable) {
        executor.execute(runnable);
    }

    @Override
    public void onCleared() {
        // Releases the connection opened in the constructor and any executor the controller created.
        connector.disconnect();
        if (ownsExecutor) {
            ((ExecutorService) executor).shutdown();
        }
    }
}
