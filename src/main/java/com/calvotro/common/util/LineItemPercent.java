package com.calvotro.common.util;

import java.math.BigDecimal;
import java.math.RoundingMode;

/**
 * The share of a legacy line item that one payment of a split covers. Percentages are longs scaled
 * so that 10000000 is 100%; amounts scaled by a share round half up to whole cents.
 */
public class LineItemPercent {

  private static final long ONE_HUNDRED_PERCENT = 10000000L;

  public static final LineItemPercent ONE_HUNDRED = new LineItemPercent(ONE_HUNDRED_PERCENT);

  private final long percent;

  public LineItemPercent(long percent) {
    this.percent = percent;
  }

  /** amount times this share, rounded half up: 50% of 101 is 51. */
  public long multiply(long amount) {
    if (percent == ONE_HUNDRED_PERCENT) {
      return amount;
    }
    return BigDecimal.valueOf(amount).multiply(BigDecimal.valueOf(percent))
        .divide(BigDecimal.valueOf(ONE_HUNDRED_PERCENT), 0, RoundingMode.HALF_UP).longValue();
  }
}
