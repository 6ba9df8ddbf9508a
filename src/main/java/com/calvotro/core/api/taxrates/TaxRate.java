package com.calvotro.core.api.taxrates;

import java.math.BigDecimal;

public class TaxRate
{
  public static final BigDecimal TAX_RATE_MULTIPLIER = new BigDecimal(10000000);
  public static final BigDecimal TAX_RATE_PERCENT_MULTIPLIER = new BigDecimal(100000);

  public String id;
  public String name;
  public Long rate;
  public Boolean isDefault;
  public Boolean deleted;
  public Boolean isVat = null;

  public TaxRate() {
  }

  public TaxRate(String id, String name, Long rate, Boolean isDefault, Boolean deleted) {
    this(id, name, rate, isDefault, deleted, null);
  }

  /**
   * @param isVat {@code true} to identify this tax rate as Value Added Tax,
   *     {@code false} to say it isn't, {@code null} for one of the above without paying
   *     attention to which
   */
  public TaxRate(String id, String name, Long rate, Boolean isDefault, Boolean deleted, Boolean isVat) {
    this.id = id;
    this.name = name;
    this.rate = rate;
    this.isDefault = isDefault;
    this.deleted = deleted;
    this.isVat = isVat;
  }

  /**
   * Rates are stored scaled by 100000, so 825000 becomes "8.25". Dividing by a power of ten always
   * terminates, so divide needs no rounding mode. A null rate throws when unboxed.
   */
  public static String toPercentString(Long rate) {
     return new BigDecimal(rate).divide(TAX_RATE_PERCENT_MULTIPLIER).toString();
  }
}
