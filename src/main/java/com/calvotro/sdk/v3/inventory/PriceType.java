package com.calvotro.sdk.v3.inventory;

/**
 * How an item is priced: a fixed price, a price entered at sale, or a price per unit of measure.
 * The inventory provider stores the ordinal, so the order of the constants is fixed.
 */
public enum PriceType {
  FIXED, VARIABLE, PER_UNIT
}
