package com.calvotro.common.base;

import com.calvotro.common.util.CurrencyUtils;
import com.calvotro.common.util.Utils;
import com.calvotro.core.internal.calc.Calc;
import com.calvotro.core.internal.calc.Decimal;
import com.calvotro.sdk.Ids;

import java.math.RoundingMode;
import java.util.Currency;

/**
 * Monetary values are Longs, and percentage is a whole-number percent because calcAmount divides
 * it by 100.
 */
public class Adjustment {
  private static final Decimal MINUS1 = new Decimal("-1");
  private static final Decimal HUNDRED = new Decimal("100");

  public enum AdjustmentType {
    TIP,
    TAX,
    VAT,
    SHIPPING,
    DISCOUNT,
    COMBO_DISCOUNT
  }

  /**
   * Adjustments have four fields not including key (duplicated below):
   * amount - used for adjustment value and also displayed as the amount
   * percentage - if not null, used to calculate amount based on the payment's base amount
   * discountId - if not null, the order level discount the adjustment points to
   * name - if not null the name in the UI
   */
  public String id;
  public AdjustmentType type;
  public Long amount;
  public Long percentage;
  public String discountId;
  public String name;
  public String note;

  public Adjustment() {
  }

  /**
   * Clone constructor
   */
  public Adjustment(Adjustment a) {
    this(a.type, a.amount, a.percentage, a.discountId, a.name);
    this.id = a.id;
    this.note = a.note;
  }

  public Adjustment(AdjustmentType _type, Long _amount) {
    this(_type, _amount, null, null, null);
  }

  public Adjustment(AdjustmentType _type, Long _amount, Long percentage) {
    this(_type, _amount, percentage, null, null);
  }

  public Adjustment(AdjustmentType _type, Long _amount, Long percentage, String discountId) {
    this(_type, _amount, percentage, discountId, null);
  }

  public Adjustment(AdjustmentType _type, Long _amount, Long _percent, String discountId, String _name) {
    id = Ids.nextBase32Id();
    type = _type;
    amount = _amount;
    percentage = _percent;
    this.discountId = discountId;
    name = _name;
  }

  public String displayName() {
    if(name != null) {
      return name;
    } else {
      return Utils.toTitleCase(type.name());
    }
  }

  public String amountString(Currency currency) {
    return CurrencyUtils.longToAmountString(currency, amount);
  }

  /**
   * Percentage wins over the fixed amount; with neither set the result is 0. A null base is
   * treated as 0. A percentage result is always negated: base 1000 at 10 gives -1000 * 10/100 =
   * -100.
   */
  public long calcAmount(Long amount) {
    long result = 0;
    if(percentage != null || this.amount != null) {
      if (percentage != null) {
        if(amount == null) {
          amount = 0l;
        }
        Decimal tmp = new Decimal(amount);
        tmp = MINUS1.multiply(tmp).multiply(Calc.divideFixedScale(new Decimal(percentage), HUNDRED));
        result = tmp.setScale(0, RoundingMode.HALF_UP).longValue();
      } else {
        result = this.amount;
      }
    }
    return result;
  }
}
