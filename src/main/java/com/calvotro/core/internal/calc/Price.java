package com.calvotro.core.internal.calc;

import java.math.BigDecimal;
import java.math.RoundingMode;

/**
 * Immutable money amount in cents. Intermediate results keep their fractions; getCents() rounds
 * half up to whole cents, so new Price(300).multiply(0.5) is 150 and new Price(5).multiply(0.5)
 * is 2.5, giving 3 cents.
 */
public final class Price {
  public static final Price ZERO = new Price(0);

  private final BigDecimal cents;

  public Price(long cents) {
    this(BigDecimal.valueOf(cents));
  }

  private Price(BigDecimal cents) {
    this.cents = cents;
  }

  public Price add(Price other) {
    return new Price(cents.add(other.cents));
  }

  public Price subtract(Price other) {
    return new Price(cents.subtract(other.cents));
  }

  public Price multiply(Decimal factor) {
    return new Price(cents.multiply(factor.toBigDecimal()));
  }

  public long getCents() {
    return cents.setScale(0, RoundingMode.HALF_UP).longValue();
  }

  @Override
  public boolean equals(Object o) {
    return o instanceof Price && cents.compareTo(((Price) o).cents) == 0;
  }

  @Override
  public int hashCode() {
    return cents.signum() == 0 ? 0 : cents.stripTrailingZeros().hashCode();
  }

  @Override
  public String toString() {
    return Long.toString(getCents());
  }
}
