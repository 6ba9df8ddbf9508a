package com.calvotro.core.external.tlv.clover;

/**
 * Byte and hex conversions for building TLV data.
 */
public final class ByteUtils {
  /** Byte order of a multi-byte integer. */
  public enum Endian { BIG, LITTLE }

  private static final char[] HEX = "0123456789ABCDEF".toCharArray();

  private ByteUtils() { }

  /** The int as 4 big-endian bytes: 0x01020304 gives {1, 2, 3, 4}. */
  public static byte[] intToByteArray4(int value) {
    return intToByteArray4(value, Endian.BIG);
  }

  public static byte[] intToByteArray4(int value, Endian endian) {
    byte[] b = new byte[4];
    for (int i = 0; i < 4; i++) {
      int shift = endian == Endian.BIG ? 8 * (3 - i) : 8 * i;
      b[i] = (byte) (value >>> shift);
    }
    return b;
  }

  /**
   * Parses hex text, two digits a byte, either case: "9F1a" gives {0x9F, 0x1A}. An odd length or
   * a non-hex character throws IllegalArgumentException.
   */
  public static byte[] fromHexString(String hex) {
    if (hex.length() % 2 != 0) {
      throw new IllegalArgumentException("odd hex length: " + hex);
    }
    byte[] data = new byte[hex.length() / 2];
    for (int i = 0; i < data.length; i++) {
      int hi = Character.digit(hex.charAt(2 * i), 16);
      int lo = Character.digit(hex.charAt(2 * i + 1), 16);
      if (hi < 0 || lo < 0) {
        throw new IllegalArgumentException("not hex: " + hex);
      }
      data[i] = (byte) ((hi << 4) | lo);
    }
    return data;
  }

  /** Uppercase hex, two characters a byte. */
  public static String byteArrayToHexString(byte[] bytes) {
    char[] out = new char[bytes.length * 2];
    for (int i = 0; i < bytes.length; i++) {
      int v = bytes[i] & 0xFF;
      out[2 * i] = HEX[v >>> 4];
      out[2 * i + 1] = HEX[v & 0x0F];
    }
    return new String(out);
  }
}
