/*
 * Serializable data object for an order type, with boxed Boolean flags that stay null unless they
 * are set.
 */
package com.calvotro.core.api.order_types;

import java.io.Serializable;

/**
 * DTO for OrderType
 * 
 */
public class OrderType implements Serializable {
  /**
   * A fixed serial version lets serialized instances read back even after the class is recompiled.
   */
  private static final long serialVersionUID = -9215497370514036186L;
  public String id;
  public String systemId;
  public String label;
  public String labelKey;
  public Boolean isDefault;
  public Boolean isTaxable;
  public Boolean isDeleted;
  public Boolean isQsr;
  public Boolean isFsr;
  public Boolean isRetail;

  public OrderType() {}

  /**
   * Sets only three of the six flags, so isQsr, isFsr and isRetail stay null.
   */
  public OrderType(String id, String systemId, String label, String labelKey, boolean isDefault, boolean isDeleted, boolean isTaxable) {
    this.id = id;
    this.systemId = systemId;
    this.label = label;
    this.labelKey = labelKey;
    this.isDefault = isDefault;
    this.isDeleted = isDeleted;
    this.isTaxable = isTaxable;
  }
}
