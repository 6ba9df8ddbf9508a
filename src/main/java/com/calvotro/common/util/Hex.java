package com.calvotro.common.util;

/**
 * Bytes written as hexadecimal text, two digits a byte, e.g. {0x0a, 0xff} gives "0AFF".
 */
public class Hex {

  public enum Case {
    UPPER, LOWER
  }

  private final byte[] bytes;

  public Hex(byte... bytes) {
    this.bytes = bytes != null ? bytes : new byte[0];
  }

  /** Upper case digits with no separator. */
  @Override
  public String toString() {
    return toString(null, Case.UPPER);
  }

  /** The separator, when not null, goes between bytes. */
  public String toString(String separator, Case digitCase) {
    final String digits = digitCase == Case.LOWER ? "0123456789abcdef" : "0123456789ABCDEF";
    StringBuilder sb = new StringBuilder(bytes.length * 2);
    for (int i = 0; i < bytes.length; i++) {
      if (i > 0 && separator != null) {
        sb.append(separator);
      }
      sb.append(digits.charAt((bytes[i] >> 4) & 0x0f)).append(digits.charAt(bytes[i] & 0x0f));
    }
    return sb.toString();
  }
}
