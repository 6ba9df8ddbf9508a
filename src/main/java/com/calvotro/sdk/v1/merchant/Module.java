package com.calvotro.sdk.v1.merchant;

/**
 * Service plan modules a merchant has; stored by name in the merchant's "modules" JSON array.
 */
public enum Module {
  BAR_TAB_MANAGEMENT,
  ORDER_PRINTERS,
  WEIGH_PER_UNIT_ITEMS,
  COMBINE_ASSIGN_ORDERS,
  ITEM_VARIANTS,
  SERVICE_CHARGES,
  ITEM_MODIFIERS,
  ORDER_TYPES,
  ITEM_EXCHANGES
}
