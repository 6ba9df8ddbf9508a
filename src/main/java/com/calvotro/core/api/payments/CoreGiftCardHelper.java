/*
 * Parses a Track 2 string into fixed-position fields and derives a gift card account number from
 * them. The translation constructor reads the first seven characters, slices the rest only for
 * bins outside the Mercury set, and reports problems through the caller's provider;
 * getAccountNumberFromTrack2 then picks a rule by bin.
 */
package com.calvotro.core.api.payments;

public class CoreGiftCardHelper {

  public interface Track2TransactionExceptionProvider {
    public void handleStringOutofBounds(StringIndexOutOfBoundsException e);

    public void handleInvalidTrackLength();
  }

  static class Track2Translation {
    public String data;
    public String ss;
    public String bin;
    public String partialAccountNumber;
    public String sep;
    public String cd;
    public String expDate;
    public String serviceCode;
    public String pvki;
    public String pvv;
    public String leadingDigit1;
    public String leadingDigit2;
    public String leadingDigit3;
    public String checkSum;
    public String es;

    Track2Translation(String track2, Track2TransactionExceptionProvider exceptionProvider) {

      try {
        data = track2;
        ss = data.substring(0, 1); // 1 char
        bin = data.substring(1, 7); // 6 chars

        if (!GiftCardBin.MERCURY.containsBin(bin)) {
          // The length is only reported; parsing continues, so a longer string still slices and a
          // shorter one reaches the out-of-bounds handler.
          if (data.length() != 39) {
            exceptionProvider.handleInvalidTrackLength();
          }

          partialAccountNumber = data.substring(7, 16); // 9 chars
          cd = data.substring(16, 17); // 1 char
          sep = data.substring(17, 18); // 1 char
          expDate = data.substring(18, 22); // 4 chars
          serviceCode = data.substring(22, 25); // 3 chars
          pvki = data.substring(25, 26); // 1 char
          pvv = data.substring(26, 30); // 4 chars
          leadingDigit1 = data.substring(30, 31); // 1 char
          leadingDigit2 = data.substring(31, 32); // 1 char
          leadingDigit3 = data.substring(32, 34); // 2 chars
          checkSum = data.substring(34, 38); // 4 chars
          es = data.substring(38, 39); // 1 char
        }
      } catch (StringIndexOutOfBoundsException e) {
        // Fields after the failing slice stay null; a null track2 instead throws a
        // NullPointerException that is not caught here.
        exceptionProvider.handleStringOutofBounds(e);
      }
    }
  }

  public static enum GiftCardBin {
    VALUELINK("601056"),
    MERCURY("605011", "603359");

    public String[] bins;

    GiftCardBin(String... bins) {
      this.bins = bins;
    }

    public boolean containsBin(String bin) {
      boolean contains = false;
      // A null bin matches nothing, so the result is false.
      for (String b : bins) {
        if (b.equals(bin)) {
          contains = true;
          break;
        }
      }
      return contains;
    }
  }

  /**
   * Extracts the gift card account number from Track2 data. The track2 data format is not the same
   * across all bins/providers.
   */
  public static String getAccountNumberFromTrack2(
      String track2, Track2TransactionExceptionProvider exceptionProvider) {
    String accountNumber = "";
    Track2Translation track2Translation = new Track2Translation(track2, exceptionProvider);

    if (GiftCardBin.MERCURY.containsBin(track2Translation.bin)) {
      // Drops the first character and keeps what precedes the first '=', so ;6050110000001234=...
      // yields 6050110000001234.
      accountNumber = track2Translation.data.split("=")[0].substring(1);
    } else if (track2Translation.checkSum != null) {
      // Joins 1 + 2 + 9 + 4 characters from positions 30, 32–33, 7–15 and 34–37 into a
      // 16-character number.
      accountNumber =
          track2Translation.leadingDigit1
              + track2Translation.leadingDigit3
              + track2Translation.partialAccountNumber
              + track2Translation.checkSum;
    }

    return accountNumber;
  }
}
