/*
 * Holds one card read outcome as immutable public fields and travels between processes as a
 * Serializable extra. Builder collects the settable values, and build() decides which tracks
 * survive based on the secure flag. toString hides track data unless LogConfig.DEBUG is set.
 */
package com.calvotro.common.cardreader;

import com.calvotro.common.util.Hex;
import com.calvotro.common2.LogConfig;

import java.io.Serializable;
import java.util.UUID;

public class ReadCardResult implements Serializable {

  /**
   * Only uuid, tracks, token, status and secure have setters, so every built result has lrc 0 and
   * null masked tracks, serial, dukpt and fingerprint.
   */
  public static class Builder {

    private UUID uuid = null;

    private byte lrc = (byte) 0;

    private String track1 = null;

    private String track2 = null;

    private String track3 = null;

    private String maskedTrack1 = null;

    private String maskedTrack2 = null;

    private String maskedTrack3 = null;

    private String serial = null;

    private String dukpt = null;

    private String token = null;

    private String status = null;

    private String fingerprint = null;

    /**
     * Defaults to true, so tracks are kept unless secure(false) is called.
     */
    protected boolean secure = true;

    public Builder() {
    }

    public Builder uuid(UUID uuid) {
      this.uuid = uuid;
      return this;
    }

    public Builder track1(String track1) {
      this.track1 = track1;
      return this;
    }

    public Builder track2(String track2) {
      this.track2 = track2;
      return this;
    }

    public Builder track3(String track3) {
      this.track3 = track3;
      return this;
    }

    public Builder token(String token) {
      this.token = token;
      return this;
    }

    public Builder status(String status) {
      this.status = status;
      return this;
    }

    public Builder secure(boolean secure) {
      this.secure = secure;
      return this;
    }

    public ReadCardResult build() {
      // When secure is false, track1 and track2 become null while track3 is still passed through.
      return new ReadCardResult(uuid, lrc, secure ? track1 : null,
          secure ? track2 : null, track3, maskedTrack1, maskedTrack2, maskedTrack3,
              serial, dukpt, token, status, fingerprint);
    }

  }

  /**
   * Returns true for null or empty input; otherwise stops at the first byte outside 32..126.
   */
  public static boolean isAsciiPrintable(byte[] data) {
    boolean asciiPrintable = true;

    if (data != null) {
      char currChar;
      for (int i = 0; i < data.length; i++) {
        // Casting a negative byte sign-extends it, e.g. (byte) 0x80 becomes char 0xFF80, so any
        // byte with the high bit set counts as not printable.
        currChar = (char) data[i];
        if (!isAsciiPrintable(currChar)) {
          asciiPrintable = false;
          break;
        }
      }
    }

    return asciiPrintable;
  }

  public static boolean isAsciiPrintable(byte data) {
    return isAsciiPrintable((char) data);
  }

  public static boolean isAsciiPrintable(char ch) {
    // Space (32) through tilde (126) pass; DEL (127) and control characters do not.
    return ch >= 32 && ch < 127;
  }

  public final UUID uuid;

  public final byte lrc;

  public final String track1;

  public final String track2;

  public final String track3;

  public final String maskedTrack1;

  public final String maskedTrack2;

  public final String maskedTrack3;

  public final String serial;

  public final String dukpt;

  public final String token;

  public final String status;

  public final String fingerprint;

  /**
   * The constructor is private, so instances come only from Builder.build().
   */
  private ReadCardResult(UUID uuid, byte lrc, String track1, String track2, String track3,
      String maskedTrack1, String maskedTrack2, String maskedTrack3, String serial, String dukpt,
      String token, String status, String fingerprint) {
    this.uuid = uuid;
    this.lrc = lrc;
    this.track1 = track1;
    this.track2 = track2;
    this.track3 = track3;
    this.maskedTrack1 = maskedTrack1;
    this.maskedTrack2 = maskedTrack2;
    this.maskedTrack3 = maskedTrack3;
    this.serial = serial;
    this.dukpt = dukpt;
    this.token = token;
    this.status = status;
    this.fingerprint = fingerprint;
  }

  @Override
  public String toString() {
    Object[] args;
    if (LogConfig.DEBUG) {
      args = new Object[] { getClass().getSimpleName(), uuid.toString(), new Hex(lrc).toString(),
          track1, track2, track3, maskedTrack1, maskedTrack2, maskedTrack3, serial, dukpt, token,
          status, fingerprint };
    } else {
      // Outside debug builds all six track fields print as ***, while serial, dukpt, token, status
      // and fingerprint still print as stored.
      args = new Object[] { getClass().getSimpleName(), uuid.toString(), new Hex(lrc).toString(),
          "***", "***", "***", "***", "***", "***", serial, dukpt, token, status, fingerprint };
    }

    return String.format(
        "%s{uuid=%s, lrc=%s, track1=%s, track2=%s, track3=%s, maskedTrack1=%s, maskedTrack2=%s, maskedTrack3=%s, serial=%s, dukpt=%s, token=%s, status=%s, fingerprint=%s}",
        args);
  }

}
