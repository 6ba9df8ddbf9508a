package com.calvotro.common.util;

import android.content.Context;
import android.view.View;

import com.calvotro.common2.CommonActivity;
import com.calvotro.sdk.Merchant;
import com.calvotro.sdk.MerchantApplication;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Currency;
import java.util.List;
import java.util.Locale;

/**
 * Money formatting and parsing. Amounts are longs in the currency's minor units (cents for a
 * two-decimal currency) and are shown in the default locale's currency format, e.g. 123450 in USD
 * is "$1,234.50".
 */
public final class CurrencyUtils {

  /** Most digits an amount typed on a keypad may have, e.g. 9,999,999.99 in a two-decimal currency. */
  private static final int MAX_KEYPAD_DIGITS = 9;

  /** Bills and coins, in whole currency units, that cash suggestions round up to. */
  private static final long[] CASH_DENOMINATIONS = {1, 5, 10, 20, 50, 100};

  private CurrencyUtils() {
  }

  /** The merchant's currency as seen from the given context, else the default locale's, else USD. */
  public static Currency getCurrency(Context context) {
    if (context instanceof CommonActivity && ((CommonActivity) context).getClover() != null) {
      return ((CommonActivity) context).getClover().getJavaCurrency();
    }
    Merchant merchant = MerchantApplication.getMerchant(context);
    if (merchant != null && merchant.getCurrency() != null) {
      return Currency.getInstance(merchant.getCurrency().name());
    }
    try {
      return Currency.getInstance(Locale.getDefault());
    } catch (IllegalArgumentException e) {
      return Currency.getInstance("USD");
    }
  }

  public static String currencySymbol(Currency currency) {
    return currency.getSymbol(Locale.getDefault());
  }

  private static int fractionDigits(Currency currency) {
    int digits = currency != null ? currency.getDefaultFractionDigits() : 2;
    return digits < 0 ? 0 : digits;
  }

  private static NumberFormat currencyFormat(Currency currency) {
    NumberFormat format = NumberFormat.getCurrencyInstance(Locale.getDefault());
    if (currency != null) {
      format.setCurrency(currency);
    }
    int digits = fractionDigits(currency);
    format.setMinimumFractionDigits(digits);
    format.setMaximumFractionDigits(digits);
    return format;
  }

  private static BigDecimal toMajorUnits(Currency currency, long amount) {
    return BigDecimal.valueOf(amount).movePointLeft(fractionDigits(currency));
  }

  /** Formats an amount in minor units, e.g. 1234 in USD gives "$12.34". */
  public static String longToAmountString(Currency currency, long amount) {
    return currencyFormat(currency).format(toMajorUnits(currency, amount));
  }

  /** Formats with the caller's format, set to the currency and its number of decimals. */
  public static String longToAmountString(Currency currency, long amount, DecimalFormat format) {
    if (format == null) {
      return longToAmountString(currency, amount);
    }
    DecimalFormat f = (DecimalFormat) format.clone();
    if (currency != null) {
      f.setCurrency(currency);
    }
    int digits = fractionDigits(currency);
    f.setMinimumFractionDigits(digits);
    f.setMaximumFractionDigits(digits);
    return f.format(toMajorUnits(currency, amount));
  }

  /**
   * Formats a text amount in minor units, e.g. "1234" gives "$12.34", or "12.34" when
   * withoutSymbol. Text that is not a whole number gives "".
   */
  public static String centsToDollarString(Currency currency, String cents, boolean withoutSymbol) {
    long amount;
    try {
      amount = Long.parseLong(cents == null ? "" : cents.trim());
    } catch (NumberFormatException e) {
      return "";
    }
    if (withoutSymbol) {
      return stripCurrencyAndGrouping(currency, longToAmountString(currency, amount));
    }
    return longToAmountString(currency, amount);
  }

  /**
   * Removes the currency symbol, grouping separators and spaces and writes the decimal separator
   * as '.', e.g. "$1,234.50" gives "1234.50".
   */
  public static String stripCurrencyAndGrouping(Currency currency, String amount) {
    if (amount == null) {
      return null;
    }
    DecimalFormatSymbols symbols = DecimalFormatSymbols.getInstance(Locale.getDefault());
    String s = amount;
    if (currency != null) {
      s = s.replace(currencySymbol(currency), "").replace(currency.getCurrencyCode(), "");
    }
    char grouping = symbols.getGroupingSeparator();
    char decimal = symbols.getMonetaryDecimalSeparator();
    StringBuilder sb = new StringBuilder();
    for (int i = 0; i < s.length(); i++) {
      char c = s.charAt(i);
      if (Character.isDigit(c)) {
        sb.append(c);
      } else if (c == decimal || (c == '.' && grouping != '.')) {
        sb.append('.');
      } else if (c == '-' || c == symbols.getMinusSign()) {
        sb.append('-');
      }
      // grouping separators, spaces and other symbol characters are dropped
    }
    return sb.toString();
  }

  public static String stripDollarAndComma(Currency currency, String amount) {
    return stripCurrencyAndGrouping(currency, amount);
  }

  /** Keeps only the digits (and a minus sign), e.g. "$12.34" gives "1234", read as minor units. */
  public static String stripAmountStr(Currency currency, String amount) {
    if (amount == null) {
      return null;
    }
    String stripped = stripCurrencyAndGrouping(currency, amount);
    boolean negative = stripped.startsWith("-");
    String digits = stripped.replace(".", "").replace("-", "");
    return negative ? "-" + digits : digits;
  }

  /**
   * Parses an amount in major units, e.g. "1234.50" in USD gives 123450. Throws
   * NumberFormatException for text that is not a number.
   */
  public static long amountStringToLong(String amount, Currency currency) {
    if (amount == null) {
      throw new NumberFormatException("null amount");
    }
    try {
      return new BigDecimal(amount.trim()).movePointRight(fractionDigits(currency))
          .setScale(0, RoundingMode.HALF_UP).longValueExact();
    } catch (ArithmeticException e) {
      throw new NumberFormatException(amount);
    }
  }

  /**
   * Keypad entry on a formatted amount: the digits of currentText, less the last one when
   * isDelete, with the digits of toAdd appended, formatted again as an amount in minor units.
   * Input that would pass the most digits allowed is ignored. When the "00" key is given it is
   * enabled only while two more digits still fit. When negative the amount is shown negative.
   */
  public static String formatAmountForEditText(Currency currency, String currentText, View b00,
      boolean isDelete, String toAdd, boolean negative) {
    String digits = stripAmountStr(currency, currentText == null ? "" : currentText).replace("-", "");
    // leading zeros carry no value
    digits = digits.replaceFirst("^0+", "");
    if (isDelete && digits.length() > 0) {
      digits = digits.substring(0, digits.length() - 1);
    }
    if (toAdd != null) {
      String added = digits + toAdd.replaceAll("[^0-9]", "");
      added = added.replaceFirst("^0+", "");
      if (added.length() <= MAX_KEYPAD_DIGITS) {
        digits = added;
      }
    }
    if (b00 != null) {
      b00.setEnabled(digits.length() + 2 <= MAX_KEYPAD_DIGITS);
    }
    long amount = digits.isEmpty() ? 0L : Long.parseLong(digits);
    return longToAmountString(currency, negative ? -amount : amount);
  }

  /**
   * Amounts a customer is likely to hand over for amount: the exact amount first, then the next
   * amounts rounded up to whole bills (1, 5, 10, 20, 50, 100 units), without repeats, up to count
   * values in all.
   */
  public static List<Long> getCashSuggestions(Currency currency, long amount, int count) {
    List<Long> suggestions = new ArrayList<Long>();
    if (count <= 0) {
      return suggestions;
    }
    suggestions.add(amount);
    long unit = BigDecimal.ONE.movePointRight(fractionDigits(currency)).longValue();
    for (long denomination : CASH_DENOMINATIONS) {
      if (suggestions.size() >= count) {
        break;
      }
      long step = denomination * unit;
      long rounded = amount <= 0 ? step : ((amount + step - 1) / step) * step;
      if (rounded > amount && !suggestions.contains(rounded)) {
        suggestions.add(rounded);
      }
    }
    return suggestions;
  }
}
