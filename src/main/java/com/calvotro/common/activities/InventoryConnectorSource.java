package com.calvotro.common.activities;

import com.calvotro.sdk.v3.inventory.InventoryConnector;

/**
 * Something, usually an activity, that hands out its bound inventory connector.
 */
public interface InventoryConnectorSource {
  InventoryConnector getInventoryConnector();
}
