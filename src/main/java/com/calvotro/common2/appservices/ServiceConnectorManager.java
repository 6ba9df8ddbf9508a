/*
 * Caches service connectors by id, creating and connecting them on demand and disconnecting them
 * as a group. getConnector checks the cache first, then the resolveConnector hook for subclasses,
 * then the factory. connect asks for five fixed ids, and disconnect tears down every cached
 * connector and empties the map. removeConnector drops a single entry by object identity.
 */
package com.calvotro.common2.appservices;

import android.accounts.Account;
import android.content.Context;

import com.calvotro.appservices.ServiceLocator;
import com.calvotro.common.analytics.ALog;
import com.calvotro.common2.ServiceConnectorFactory;
import com.calvotro.sdk.v1.ServiceConnector;

import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class ServiceConnectorManager implements ServiceLocator.AppService {
    /**
     * Concurrent map, so lookups, inserts and removals from different threads need no outside
     * lock.
     */
    final Map<String, ServiceConnector> connectors = new ConcurrentHashMap<String, ServiceConnector>();
    Context mContext;
    Account mAccount;
    ServiceConnector.OnServiceConnectedListener mConnectListener;

    public ServiceConnectorManager(Context context, Account account, ServiceConnector.OnServiceConnectedListener listener) {
        mContext = context;
        mAccount = account;
        mConnectListener = listener;
    }

    @SuppressWarnings("unchecked")
    public <S extends ServiceConnector> S get(String connectorId) {
        return (S) connectors.get(connectorId);
    }

    @SuppressWarnings("unchecked")
    public <S extends ServiceConnector> S                 getConnector(String connectorId) {
        S connector = (S) connectors.get(connectorId);
        if (connector == null) {
            connector = resolveConnector(mAccount, connectorId);
        }
        if (connector == null) {
            connector = (S) createConnector(mContext, mAccount, connectorId, mConnectListener);
        }
        if (connector != null) {
            connectors.put(connectorId, connector);
            connector.connect();
        }
        return connector;
    }

    /**
     * Returns null here, so the base class always falls through to the factory.
     */
    protected <S extends ServiceConnector> S resolveConnector(Account account, String connectorId) {
        return null;
    }

    /**
     * Passes the manager's own context, account and listener to the factory.
     */
    public ServiceConnector createConnector(Context context, Account account, String connectorId, ServiceConnector.OnServiceConnectedListener listener) {
        return ServiceConnectorFactory.getConnector(
                mContext,
                mAccount,
                connectorId,
                mConnectListener);
    }

    /**
     * Connects the employee, inventory, clover, printer and order services.
     */
    public boolean connect() {
        // rc records whether any of the five connectors came back null and is used only in the log
        // line.
        boolean rc = true;
        ALog.i(this, "%s +connect", this);
        // employee
        if (getConnector("employee") == null) rc = false;
        // inventory
        if (getConnector("inventory") == null) rc = false;
        // clover
        if (getConnector("clover") == null) rc = false;
        // printer
        if (getConnector("printer") == null) rc = false;
        // order
        if (getConnector("order") == null) rc = false;
        ALog.i(this, "%s -connect rc: %s", this, rc);
        return true;
    }

    public void disconnect() {
        ALog.i(this, "%s +disconnect", this);
        // Disconnects every cached connector, then clears the map so later getConnector calls
        // build fresh ones.
        for (ServiceConnector connector : connectors.values()) {
            connector.disconnect();
        }

        connectors.clear();
        ALog.i(this, "%s -disconnect", this);
    }

    public void removeConnector(ServiceConnector connector) {
        // Uses an explicit iterator so the matching entry can be removed during the loop. Matching
        // is by reference and stops at the first hit.
        Iterator<Map.Entry<String, ServiceConnector>> iter = connectors.entrySet().iterator();
        while(iter.hasNext()) {
            Map.Entry<String, ServiceConnector> entry = iter.next();
            if(entry.getValue() == connector) {
                ALog.i(this, "%s service disconnected name: %s", this, entry.getKey());
                iter.remove();
                break;
            }
        }
    }
}
