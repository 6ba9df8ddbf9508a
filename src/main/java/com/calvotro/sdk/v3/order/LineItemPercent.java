package com.calvotro.sdk.v3.order;

import android.os.Parcel;
import android.os.Parcelable;

import com.calvotro.core.internal.calc.Decimal;

import java.math.BigDecimal;
import java.math.RoundingMode;

/**
 * A share of a line item, such as the part paid by one payment of a split. Percentages are longs
 * scaled so that 10000000 is 100%; amounts scaled by a share round half up to whole cents.
 */
public class LineItemPercent implements Parcelable {

  /** The long value of a whole line item (100%). */
  private static final long ONE_HUNDRED_PERCENT = 10000L * 1000;

  public static final LineItemPercent ONE_HUNDRED = new LineItemPercent(ONE_HUNDRED_PERCENT);

  private static final int SCALE = 12;

  /** The share as a fraction: 1 is the whole line item. */
  private final BigDecimal fraction;

  public LineItemPercent(long percent) {
    this(BigDecimal.valueOf(percent).divide(BigDecimal.valueOf(ONE_HUNDRED_PERCENT), SCALE, RoundingMode.HALF_UP));
  }

  /** The share that part is of whole, e.g. 250 of 1000 is 25%. whole must not be 0. */
  public LineItemPercent(long part, long whole) {
    this(BigDecimal.valueOf(part).divide(BigDecimal.valueOf(whole), SCALE, RoundingMode.HALF_UP));
  }

  private LineItemPercent(BigDecimal fraction) {
    this.fraction = fraction;
  }

  /** amount times this share, rounded half up: 50% of 101 is 51. */
  public long multiply(long amount) {
    return BigDecimal.valueOf(amount).multiply(fraction).setScale(0, RoundingMode.HALF_UP).longValue();
  }

  /** True for anything but exactly 100%. */
  public boolean isFractional() {
    return fraction.compareTo(BigDecimal.ONE) != 0;
  }

  public long longValue() {
    return fraction.multiply(BigDecimal.valueOf(ONE_HUNDRED_PERCENT)).setScale(0, RoundingMode.HALF_UP).longValue();
  }

  /** The share as a fraction (0.5 for 50%). */
  public Decimal getValue() {
    return new Decimal(fraction);
  }

  /** For example "50%" or "33.33%". */
  public String toDisplayString() {
    BigDecimal percent = fraction.multiply(BigDecimal.valueOf(100)).setScale(2, RoundingMode.HALF_UP);
    return percent.stripTrailingZeros().toPlainString() + "%";
  }

  @Override
  public int describeContents() {
    return 0;
  }

  @Override
  public void writeToParcel(Parcel dest, int flags) {
    dest.writeString(fraction.toPlainString());
  }

  public static final Parcelable.Creator<LineItemPercent> CREATOR = new Parcelable.Creator<LineItemPercent>() {
    @Override
    public LineItemPercent createFromParcel(Parcel in) {
      return new LineItemPercent(new BigDecimal(in.readString()));
    }

    @Override
    public LineItemPercent[] newArray(int size) {
      return new LineItemPercent[size];
    }
  };
}
