/*
 * Pins down money arithmetic and text handling: fixed-scale division with half-up cent rounding,
 * US-dollar formatting, parsing and cash suggestions, and email validation.
 */
package com.calvotro.common.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.calvotro.core.internal.calc.Calc;
import com.calvotro.core.internal.calc.Decimal;
import com.calvotro.core.internal.calc.Price;
import java.util.Arrays;
import java.util.Currency;
import java.util.Locale;
import org.junit.Test;

public class MoneyRulesTest {

  private static final Currency USD = Currency.getInstance("USD");

  @Test
  public void calcRoundsHalfUpOnlyAtTheCent() {
    Decimal third = Calc.divideFixedScale(Decimal.valueOf(1), Decimal.valueOf(3));
    // Division keeps twelve decimal places, while 1500/1000 prints as 1.5 with no trailing zeros.
    assertEquals("0.333333333333", third.toString());
    assertEquals("1.5", Calc.divideFixedScale(Decimal.valueOf(1500), Decimal.valueOf(1000)).toString());
    // 5 cents × 0.5 = 2.5, which rounds half up to 3; × 0.49 = 2.45, which rounds to 2.
    assertEquals(3, new Price(5).multiply(new Decimal("0.5")).getCents());
    assertEquals(2, new Price(5).multiply(new Decimal("0.49")).getCents());
    // fractions are kept until the end: 0.4 + 0.4 cents rounds to 1, not 0
    Price p = new Price(1).multiply(new Decimal("0.4"));
    // Each p is an unrounded 0.4 cents, and their 0.8 sum rounds to 1.
    assertEquals(1, p.add(p).getCents());
    // -2.5 gives -3, so halves round away from zero.
    assertEquals(-3, new Price(-5).multiply(new Decimal("0.5")).getCents());
  }

  @Test
  public void currencyFormatsParsesAndSuggestsCash() {
    // Formatting follows the default locale, so it is fixed to US first.
    Locale.setDefault(Locale.US);
    assertEquals("$1,234.50", CurrencyUtils.longToAmountString(USD, 123450));
    assertEquals("1234.50", CurrencyUtils.stripCurrencyAndGrouping(USD, "$1,234.50"));
    assertEquals("123450", CurrencyUtils.stripAmountStr(USD, "$1,234.50"));
    assertEquals(123450, CurrencyUtils.amountStringToLong("1234.50", USD));
    assertEquals("12.34", CurrencyUtils.centsToDollarString(USD, "1234", true));
    assertEquals("$1.23", CurrencyUtils.formatAmountForEditText(USD, "$0.12", null, false, "3", false));
    assertEquals("$0.12", CurrencyUtils.formatAmountForEditText(USD, "$1.23", null, true, null, false));
    // 1234 cents suggests itself, then the next whole dollar (1300) and the next five (1500). 2000
    // is already round, so 5000 and 10000 follow it.
    assertEquals(Arrays.asList(1234L, 1300L, 1500L), CurrencyUtils.getCashSuggestions(USD, 1234, 3));
    assertEquals(Arrays.asList(2000L, 5000L, 10000L), CurrencyUtils.getCashSuggestions(USD, 2000, 3));
    // JPY has no minor unit, so "12" parses to 12, not 1200.
    assertEquals(12, CurrencyUtils.amountStringToLong("12", Currency.getInstance("JPY")));
  }

  @Test
  public void emailValidatorAcceptsAddressesOnly() {
    EmailValidator v = EmailValidator.getInstance();
    assertTrue(v.isValid("pat.lee+receipts@shop.example.com"));
    assertFalse(v.isValid("pat@localhost"));
    assertFalse(v.isValid("pat@@example.com"));
    assertFalse(v.isValid("pat example@example.com"));
    assertFalse(v.isValid(""));
  }
}
