/*
 * Request for an incremental catalog sync, holding one string marker per collection from a
 * previous sync plus an optional limit on the response.
 */
package com.calvotro.common.message;

import com.calvotro.core.CoreBaseRequest;

public class ItemSyncRequest extends CoreBaseRequest {

  public String lastSyncMarker;
  public String lastSyncModifierMarker;
  public String lastSyncTagsMarker;
  public String lastLayoutSyncMarker;
  public String lastSyncItemModifierGroupMarker;
  public String lastSyncItemTaxRatesMarker;
  public String lastSyncOptionsMarker;
  public String lastSyncItemOptionsMarker;
  public String lastSyncTaxRatesMarker;
  public String lastSyncPrinterTagsMarker;
  public String lastSyncAttributesMarker;
  public String lastSyncItemGroupsMarker;
  public String lastSyncModifierGroupMarker;
  public String lastSyncItemTagsMarker;
  /**
   * Boxed, so null leaves the limit unset rather than meaning zero.
   */
  public Integer responseLimit;

}
