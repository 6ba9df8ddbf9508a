/*
 * Builds a ServiceCharge from the cursor's current row, reading name, percentage,
 * percentageDecimal and id by column name. Enabled is true only when the stored integer is 1. The
 * cursor must already be positioned on a row.
 */
package com.calvotro.common2.orders.v3;

import android.database.Cursor;

import com.calvotro.core.internal.calc.Decimal;
import com.calvotro.sdk.v3.base.ServiceCharge;

public class ServiceChargeUtils {
  private static final Decimal HUNDRED = new Decimal("100");

  public static ServiceCharge fromCursor(Cursor c){
    ServiceCharge sc = new ServiceCharge();
    sc.setName(c.getString(c.getColumnIndex("name")));
    sc.setEnabled(c.getInt(c.getColumnIndex("enabled")) == 1);
    sc.setPercentage(c.getLong(c.getColumnIndex("percentage")));
    sc.setPercentageDecimal(c.getLong(c.getColumnIndex("percentageDecimal")));
    sc.setId(c.getString(c.getColumnIndex("id")));
    return sc;
  }
}
