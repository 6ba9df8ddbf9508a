package com.calvotro.common.base;

/**
 * How a legacy order is being paid: in full, or split by guest, by item or by a custom amount.
 */
@Deprecated
public enum PayType {
  FULL,
  SPLIT_GUEST,
  SPLIT_ITEM,
  SPLIT_CUSTOM
}
