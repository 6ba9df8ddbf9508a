/*
 * Maps a connector type string to a new SDK connector bound to the given context, account and
 * connection listener. Each call constructs a fresh connector. Matching is exact and
 * case-sensitive, and an unknown or null type returns null, so callers must check the result.
 */
package com.calvotro.common2;

import android.accounts.Account;
import android.content.Context;

import com.calvotro.common2.clover.CloverConnector;
import com.calvotro.common2.shift.ShiftConnector;
import com.calvotro.sdk.v1.ServiceConnector;
import com.calvotro.sdk.v1.customer.CustomerConnector;
import com.calvotro.sdk.v1.merchant.MerchantConnector;
import com.calvotro.sdk.v1.printer.PrinterConnector;
import com.calvotro.sdk.v3.employees.EmployeeConnector;
import com.calvotro.sdk.v3.inventory.InventoryConnector;
import com.calvotro.sdk.v3.order.OrderConnector;

/**
 * Helper class for getting Clover SDK connectors by type
 */
public class ServiceConnectorFactory {
    public static ServiceConnector getConnector(Context context, Account account, String connectorType, ServiceConnector.OnServiceConnectedListener listener) {
        if ("merchant".equals(connectorType)) {
            return new MerchantConnector(context, account, listener);
        } else if ("employee".equals(connectorType)) {
            return new EmployeeConnector(context, account, listener);
        } else if ("clover".equals(connectorType)) {
            return new CloverConnector(context, account, listener);
        } else if ("customer".equals(connectorType)) {
            return new CustomerConnector(context, account, listener);
        } else if ("printer".equals(connectorType)) {
            return new PrinterConnector(context, account, listener);
        } else if ("shift".equals(connectorType)) {
            return new ShiftConnector(context, account, listener);
        } else if ("inventory".equals(connectorType)) {
            return new InventoryConnector(context, account, listener);
        } else if ("order".equals(connectorType)) {
            return new OrderConnector(context, account, listener);
        }
        // Reached for any type not listed above, including null, because each comparison calls
        // equals on the string literal.
        return null;
    }

}
