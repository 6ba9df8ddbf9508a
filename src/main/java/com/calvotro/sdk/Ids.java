package com.calvotro.sdk;

import java.security.SecureRandom;

/**
 * Random ids: 13-character base32 record ids (64 random bits) and 128-bit request UUIDs.
 */
public final class Ids {
  private static final char[] BASE32 = "0123456789ABCDEFGHJKMNPQRSTVWXYZ".toCharArray();
  private static final char[] HEX = "0123456789abcdef".toCharArray();
  private static final SecureRandom RANDOM = new SecureRandom();

  private Ids() {
  }

  /** A new random record id, as encodeBase32(uuid64()). */
  public static String nextBase32Id() {
    return encodeBase32(uuid64());
  }

  /** 64 random bits. */
  public static long uuid64() {
    return RANDOM.nextLong();
  }

  /** 128 random bits laid out as a version 4 UUID. */
  public static byte[] uuid128() {
    byte[] b = new byte[16];
    RANDOM.nextBytes(b);
    b[6] = (byte) ((b[6] & 0x0f) | 0x40);
    b[8] = (byte) ((b[8] & 0x3f) | 0x80);
    return b;
  }

  /** The 64 bits as 13 base32 digits, most significant first (the first digit holds 4 bits). */
  public static String encodeBase32(long value) {
    char[] out = new char[13];
    for (int i = 12; i >= 0; i--) {
      out[i] = BASE32[(int) (value & 0x1f)];
      value >>>= 5;
    }
    return new String(out);
  }

  /** The 16 bytes in the 8-4-4-4-12 hex form. */
  public static String toUUID(byte[] bytes) {
    StringBuilder sb = new StringBuilder(36);
    for (int i = 0; i < 16; i++) {
      if (i == 4 || i == 6 || i == 8 || i == 10) {
        sb.append('-');
      }
      sb.append(HEX[(bytes[i] >> 4) & 0x0f]).append(HEX[bytes[i] & 0x0f]);
    }
    return sb.toString();
  }
}
