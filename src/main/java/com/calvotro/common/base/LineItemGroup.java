package com.calvotro.common.base;

import java.util.ArrayList;

/**
 * Legacy line items that are alike (LineItem.inSameGroup), shown as one row with a quantity.
 */
public class LineItemGroup extends ArrayList<LineItem> {
}
