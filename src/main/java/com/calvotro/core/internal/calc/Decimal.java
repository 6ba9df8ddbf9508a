package com.calvotro.core.internal.calc;

import java.math.BigDecimal;
import java.math.RoundingMode;

/**
 * Immutable decimal number for money and quantity maths, backed by a BigDecimal. Arithmetic is
 * exact unless a scale and rounding mode are given. toString() gives the plain value without
 * trailing zeros, e.g. 1500 / 1000 prints "1.5".
 */
public final class Decimal extends Number implements Comparable<Decimal> {
  private final BigDecimal value;

  public Decimal(String value) {
    this(new BigDecimal(value));
  }

  public Decimal(long value) {
    this(BigDecimal.valueOf(value));
  }

  public Decimal(BigDecimal value) {
    this.value = value;
  }

  public static Decimal valueOf(long value) {
    return new Decimal(value);
  }

  public static Decimal valueOf(double value) {
    return new Decimal(BigDecimal.valueOf(value));
  }

  public BigDecimal toBigDecimal() {
    return value;
  }

  public Decimal add(Decimal other) {
    return new Decimal(value.add(other.value));
  }

  public Decimal subtract(Decimal other) {
    return new Decimal(value.subtract(other.value));
  }

  public Decimal multiply(Decimal other) {
    return new Decimal(value.multiply(other.value));
  }

  /** Divides with the given number of decimal places, e.g. 1 / 3 at scale 2 HALF_UP is 0.33. */
  public Decimal divide(Decimal other, int scale, RoundingMode roundingMode) {
    return new Decimal(value.divide(other.value, scale, roundingMode));
  }

  public Decimal setScale(int scale, RoundingMode roundingMode) {
    return new Decimal(value.setScale(scale, roundingMode));
  }

  public int signum() {
    return value.signum();
  }

  @Override
  public int intValue() {
    return value.intValue();
  }

  @Override
  public long longValue() {
    return value.longValue();
  }

  @Override
  public float floatValue() {
    return value.floatValue();
  }

  @Override
  public double doubleValue() {
    return value.doubleValue();
  }

  @Override
  public int compareTo(Decimal other) {
    return value.compareTo(other.value);
  }

  /** Equal when numerically equal, so 1.50 equals 1.5. */
  @Override
  public boolean equals(Object o) {
    return o instanceof Decimal && value.compareTo(((Decimal) o).value) == 0;
  }

  @Override
  public int hashCode() {
    return value.signum() == 0 ? 0 : value.stripTrailingZeros().hashCode();
  }

  @Override
  public String toString() {
    return value.signum() == 0 ? "0" : value.stripTrailingZeros().toPlainString();
  }
}
