/*
 * Pulls masked card details out of swipe, chip and manually keyed data, and classifies card
 * numbers by their leading digits. Each parser class first runs its regular expression over the
 * text as given. If nothing matches, it decodes the text as hex into characters and tries again.
 * Fields it cannot fill stay null, and panLength stays 0. The static getters try the chip track 2
 * format, then magnetic track 1, then magnetic track 2, with a masked manual PAN as the last
 * resort for first6 and last4, and return the first value found. getCardType tests prefixes in a
 * fixed order, uses matchesBINOrRange for digit ranges and falls back to UNKNOWN.
 */
package com.calvotro.core.api.payments;

import com.calvotro.core.CardType;
import com.calvotro.core.internal.Lists;

import java.util.Arrays;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class PaymentCardHelper {

  /**
   * Result of parseNames. Either field is null when the input has no such part; non-null values
   * are already trimmed.
   */
  public static class Names {
    public String first = null;
    public String last = null;
  }

  public static class MsrTrack1 {

    /**
     * The PAN part is optional, so a track holding only "^NAME^YYMM" still yields name and expiry.
     * The greedy middle group backtracks so last4 is always the four digits right before the first
     * caret. Example: "411111******1111^DOE/JOHN^2512101" gives first6 411111, last4 1111, name
     * DOE/JOHN, year 25, month 12, service code 101.
     */
    private final Pattern PATTERN =
        Pattern.compile("(?:(\\d{6})(.+)(\\d{4}))?\\^(.{2,26})\\^(\\d{2})(\\d{2})(\\d{3})?");

    public String first6 = null;
    public String last4 = null;
    public int panLength = 0;
    public String name = null;
    public String first = null;
    public String last = null;
    public String expireMonth = null;
    public String expireYear = null;
    public String serviceCode = null;

    public MsrTrack1(String msrMaskedTrack1) {
      parse(msrMaskedTrack1);
    }

    /**
     * A null input leaves every field at its default. The constructor calls this once, so fields
     * are set before the object is returned.
     */
    private void parse(String msrMaskedTrack1) {
      if (msrMaskedTrack1 != null) {
        Matcher m = PATTERN.matcher(msrMaskedTrack1);
        if (m.find()) {
          capture(m);
        } else {
          // Retry on the hex-decoded form. An odd-length input decodes to an empty string, which
          // cannot match.
          String ascii = toAsciiString(msrMaskedTrack1);
          m = PATTERN.matcher(ascii);
          if (m.find()) {
            capture(m);
          }
        }
      }
    }

    /**
     * Group 5 precedes group 6 in the track, so the year is read before the month.
     */
    private void capture(Matcher m) {
      this.first6 = m.group(1);
      String middle = m.group(2);
      this.last4 = m.group(3);
	  
      this.name = m.group(4);
      Names names = parseNames(name);
      this.first = names.first;
      this.last = names.last;
	  
      this.expireYear = m.group(5);
      this.expireMonth = m.group(6);
      this.serviceCode = m.group(7);
      // Example: 411111 + ****** + 1111 gives 6 + 6 + 4 = 16. Without a PAN part, groups 1 to 3
      // are null and panLength stays 0.
      if (first6 != null && middle != null && last4 != null) {
        this.panLength = first6.length() + middle.length() + last4.length();
      }
    }
  }

  public static class MsrTrack2 {

    /**
     * The middle must be one or more asterisks, and '=' separates PAN from expiry. Example:
     * "411111******1111=2512101" gives year 25, month 12, service code 101 and panLength 16.
     */
    private final Pattern PATTERN =
        Pattern.compile("(\\d{6})(\\*+)(\\d{4})=(\\d{2})(\\d{2})(\\d{3})?");

    public String first6 = null;
    public String last4 = null;
    public int panLength = 0;
    public String expireMonth = null;
    public String expireYear = null;
    public String serviceCode = null;

    public MsrTrack2(String msrMaskedTrack2) {
      parse(msrMaskedTrack2);
    }

    private void parse(String msrMaskedTrack2) {
      if (msrMaskedTrack2 != null) {
        Matcher m = PATTERN.matcher(msrMaskedTrack2);
        if (m.find()) {
          capture(m);
        } else {
          String ascii = toAsciiString(msrMaskedTrack2);
          m = PATTERN.matcher(ascii);
          if (m.find()) {
            capture(m);
          }
        }
      }
    }

    private void capture(Matcher m) {
      this.first6 = m.group(1);
      String middle = m.group(2);
      this.last4 = m.group(3);
      this.expireYear = m.group(4);
      this.expireMonth = m.group(5);
      this.serviceCode = m.group(6);
      if (first6 != null && middle != null && last4 != null) {
        this.panLength = first6.length() + middle.length() + last4.length();
      }
    }
  }

  public static class EmvTrack2 {

    /**
     * The masked middle is matched lazily and must end in one or more F or f characters. A 'D' or
     * 'd' separates PAN from expiry. Example: "476173FFFFFF0119D2512201" gives first6 476173,
     * middle FFFFFF, last4 0119, year 25, month 12, service code 201 and panLength 16.
     */
    private final Pattern PATTERN =
        Pattern.compile("(\\d{6})(.*?[fF]+)(\\d{4})[dD](\\d{2})(\\d{2})(\\d{3})?");

    public String first6 = null;
    public String last4 = null;
    public int panLength = 0;
    public String expireMonth = null;
    public String expireYear = null;
    public String serviceCode = null;

    public EmvTrack2(String iccMaskedEmv57) {
      parse(iccMaskedEmv57);
    }

    private void parse(String iccMaskedEmv57) {
      if (iccMaskedEmv57 != null) {
        Matcher m = PATTERN.matcher(iccMaskedEmv57);
        if (m.find()) {
          capture(m);
        } else {
          String ascii = toAsciiString(iccMaskedEmv57);
          m = PATTERN.matcher(ascii);
          if (m.find()) {
            capture(m);
          }
        }
      }
    }

    private void capture(Matcher m) {
      this.first6 = m.group(1);
      String middle = m.group(2);
      this.last4 = m.group(3);
      this.expireYear = m.group(4);
      this.expireMonth = m.group(5);
      this.serviceCode = m.group(6);
      if (first6 != null && middle != null && last4 != null) {
        this.panLength = first6.length() + middle.length() + last4.length();
      }
    }
  }

  public static class MaskedManualPan {

    /**
     * Unlike the track parsers, this one is matched only against the hex-decoded text, never the
     * raw input.
     */
    private final Pattern PATTERN = Pattern.compile("(\\d{6})\\*+(\\d{4})");

    public String first6 = null;
    public String last4 = null;
    public int panLength = 0;

    public MaskedManualPan(String maskedManualPan) {
      parse(maskedManualPan);
    }

    private void parse(String maskedManualPan) {
      if (maskedManualPan != null) {
        // If nothing matches, panLength keeps the raw length while first6 and last4 stay null.
        this.panLength = maskedManualPan.length();
        String ascii = toAsciiString(maskedManualPan);
        Matcher m = PATTERN.matcher(ascii);
        if (m.find()) {
          this.first6 = m.group(1);
          this.last4 = m.group(2);
          // Two hex characters decode to one character, so the decoded PAN is half the raw length.
          // Example: 32 hex characters give a panLength of 16.
          this.panLength = maskedManualPan.length() / 2;
        }
      }
    }
  }

  /**
   * Each pair of hex characters becomes one byte, high nibble first. An odd length yields an empty
   * array rather than dropping the last character.
   */
  private static byte[] hexStringToByteArray(String s) {
    int len = s.length();
    byte[] data;
    if (len % 2 != 0) {
      data = new byte[0];
    } else {
      data = new byte[len / 2];
      for (int i = 0; i < len; i += 2) {
        data[i / 2] = (byte) ((Character.digit(s.charAt(i), 16) << 4)
            + Character.digit(s.charAt(i+1), 16));
      }
    }
    return data;
  }

  private static String toAsciiString(String hexString) {
    // Bytes are decoded with the platform default charset.
    return new String(hexStringToByteArray(hexString));
  }

  /**
   * Returns month followed by year, e.g. "1225" for December 2025, or null if no format yields
   * both parts. track2 is tried as chip data before magnetic data, and track1 sits between the
   * two.
   */
  public static String getExpirationFromTrack(String track1, String track2) {
    String s;
    EmvTrack2 emvTrack2 = new EmvTrack2(track2);
    if (emvTrack2.expireYear != null && emvTrack2.expireMonth != null) {
      s = emvTrack2.expireMonth + emvTrack2.expireYear;
    } else {
      MsrTrack1 msrTrack1 = new MsrTrack1(track1);
      if (msrTrack1.expireYear != null && msrTrack1.expireMonth != null) {
        s = msrTrack1.expireMonth + msrTrack1.expireYear;
      } else {
        MsrTrack2 msrTrack2 = new MsrTrack2(track2);
        if (msrTrack2.expireYear != null && msrTrack2.expireMonth != null) {
          s = msrTrack2.expireMonth + msrTrack2.expireYear;
        } else {
          s = null;
        }
      }
    }
    return s;
  }

  /**
   * Null when track1 is null, does not match, or has no '/' in its name field.
   */
  public static String getFirstNameFromTrack(String track1) {
    String s;
    MsrTrack1 msrTrack1 = new MsrTrack1(track1);
    if (msrTrack1.first != null) {
      s = msrTrack1.first;
    } else {
      s = null;
    }
    return s;
  }

  /**
   * With no '/' in the name field, the whole trimmed name comes back here as the last name.
   */
  public static String getLastNameFromTrack(String track1) {
    String s;
    MsrTrack1 msrTrack1 = new MsrTrack1(track1);
    if (msrTrack1.last != null) {
      s = msrTrack1.last;
    } else {
      s = null;
    }
    return s;
  }

  public static String getLast4FromTrack(String track1, String track2) {
    String last4;
    EmvTrack2 emvTrack2 = new EmvTrack2(track2);
    if (emvTrack2.last4 != null) {
      last4 = emvTrack2.last4;
    } else {
      MsrTrack1 msrTrack1 = new MsrTrack1(track1);
      if (msrTrack1.last4 != null) {
        last4 = msrTrack1.last4;
      } else {
        MsrTrack2 msrTrack2 = new MsrTrack2(track2);
        if (msrTrack2.last4 != null) {
          last4 = msrTrack2.last4;
        } else {
          // Checking first6 is enough, because the same match sets first6 and last4 together.
          MaskedManualPan maskedManualPan = new MaskedManualPan(track2);
          if (maskedManualPan.first6 != null) {
            last4 = maskedManualPan.last4;
          } else {
            last4 = null;
          }
        }
      }
    }
    return last4;
  }

  public static String getFirst6FromTrack(String track1, String track2) {
    String first6;
    EmvTrack2 emvTrack2 = new EmvTrack2(track2);
    if (emvTrack2.first6 != null) {
      first6 = emvTrack2.first6;
    } else {
      MsrTrack1 msrTrack1 = new MsrTrack1(track1);
      if (msrTrack1.first6 != null) {
        first6 = msrTrack1.first6;
      } else {
        MsrTrack2 msrTrack2 = new MsrTrack2(track2);
        if (msrTrack2.first6 != null) {
          first6 = msrTrack2.first6;
        } else {
          MaskedManualPan maskedManualPan = new MaskedManualPan(track2);
          if (maskedManualPan.first6 != null) {
            first6 = maskedManualPan.first6;
          } else {
            first6 = null;
          }
        }
      }
    }
    return first6;
  }

  /**
   * Inputs shorter than four characters, and any exception from the char[] overload such as a
   * non-digit prefix in parseInt, all map to UNKNOWN instead of propagating.
   */
  public static CardType getCardType(String pan) {
    CardType cardType;
    if (pan == null || pan.length() < 4) {
      cardType = CardType.UNKNOWN;
    } else {
      try {
        cardType = getCardType(pan.toCharArray());
      } catch (Exception e) {
        cardType = CardType.UNKNOWN;
      }
    }
    return cardType;
  }

  /**
   * Placeholders for an unknown prefix. They match only when the whole number equals four or six
   * 'X' characters.
   */
  static char[] BLANK_FIRST4 = new char[]{'X', 'X', 'X', 'X'};
  static char[] BLANK_FIRST6 = new char[]{'X', 'X', 'X', 'X', 'X', 'X'};

  /**
   * Order matters: earlier branches win. For example, 500427 is checked against the gift and EBT
   * lists before the explicit Visa test, and only then can the broader 50 Maestro branch be
   * reached.
   */
  private static CardType getCardType(char[] pan) throws Exception {
    CardType type;
    if (pan == null || pan.length < 4) {
      throw new IllegalArgumentException("Invalid card swipe/number.");
    } else if (Arrays.equals(pan, BLANK_FIRST4) || Arrays.equals(pan, BLANK_FIRST6)) {
      type = CardType.UNKNOWN;
    } else if (pan[0] == '2' && matchesBINOrRange(new String(pan), "222100-272099")) {
      type = CardType.MC;
    } else if (pan[0] == '4') {
      type = CardType.VISA;
    } else if (pan[0] == '5' && (pan[1] >= '1' && pan[1] <= '5')) {
      type = CardType.MC;
    } else if (pan[0] == '3' && (pan[1] == '4' || pan[1] == '7')) {
      type = CardType.AMEX;
    } else if (pan[0] == '3' && (pan[1] == '6' || pan[1] == '8' || pan[1] == '9')) {
      type = CardType.DINERS_CLUB;
    } else if (pan[0] == '6' && pan[1] == '5') {
      type = CardType.DISCOVER;
    } else if (pan[0] == '3' && Integer.parseInt(new String(Arrays.copyOfRange(pan, 0, 4))) >= 3528
        && Integer.parseInt(new String(Arrays.copyOfRange(pan, 0, 4))) <= 3589) {
      type = CardType.JCB;
    } else if (pan[0] == '3' && Integer.parseInt(new String(Arrays.copyOfRange(pan, 0, 4))) >= 3000
        && Integer.parseInt(new String(Arrays.copyOfRange(pan, 0, 4))) <= 3059) {
      type = CardType.DINERS_CLUB;
    } else if (pan[0] == '3' && Integer.parseInt(new String(Arrays.copyOfRange(pan, 0, 4))) >= 3090
        && Integer.parseInt(new String(Arrays.copyOfRange(pan, 0, 4))) <= 3099) {
      type = CardType.DINERS_CLUB;
    } else if ((pan[0] == '6' || pan[0] == '3')
        && Integer.parseInt(new String(Arrays.copyOfRange(pan, 0, 3))) >= 300
        && Integer.parseInt(new String(Arrays.copyOfRange(pan, 0, 3))) <= 305) {
      type = CardType.CARTE_BLANCHE;
    } else if ((pan[0] == '6' || pan[0] == '3')
        && Integer.parseInt(new String(Arrays.copyOfRange(pan, 0, 3))) >= 644
        && Integer.parseInt(new String(Arrays.copyOfRange(pan, 0, 3))) <= 649) {
      type = CardType.DISCOVER;
    } else if ((pan[0] == '6' || pan[0] == '3')
        && (Integer.parseInt(new String(Arrays.copyOfRange(pan, 0, 4))) == 6011
            || Integer.parseInt(new String(Arrays.copyOfRange(pan, 0, 4))) == 6240
            || Integer.parseInt(new String(Arrays.copyOfRange(pan, 0, 4))) == 6282)) {
      // start Discover
      type = CardType.DISCOVER;
    } else if ((pan[0] == '6' || pan[0] == '3')
        && Integer.parseInt(new String(Arrays.copyOfRange(pan, 0, 4))) >= 6221
        && Integer.parseInt(new String(Arrays.copyOfRange(pan, 0, 4))) <= 6229) {
      type = CardType.DISCOVER;
      // end Discover
    } else {
      // start gift cards
      if (pan.length >= 6) {
        // Needs at least six leading digits. Gift and EBT cards are found by exact six-digit BIN
        // membership, not ranges, and both checks return early.
        Integer bin = Integer.parseInt(new String(Arrays.copyOfRange(pan, 0, 6)));
        List<Integer> ranges = Lists.newArrayList(601056, 603753, 605011, 611160, 611161,
            611162, 611163, 611164, 611165, 611166, 611167, 611168, 611169,
            610510, 610511, 610512, 610513, 610514, 610515, 610516, 610517,
            610518, 610519, 603359, 603571, 603225, 601334, 627209, 627361, 627622);
        if (ranges.contains(bin)) {
          type = CardType.GIFT_CARD;
          return type;
        }
        // end gift cards

        // ebt
        List<Integer> ebtRanges = Lists.newArrayList(507680, 507695, 507706, 610093, 507719, 507681, 600890,
                507707, 507713, 508139, 508148, 578036, 507698, 507692, 601453, 507704, 627485, 601413, 507709, 504476,
                507703, 600528, 600875, 507711, 610423, 507718, 507683, 507714, 507716, 507715, 507701, 610434, 586616,
                600486, 508161, 508132, 507700, 508147, 507693, 600760, 507712, 507682, 610470, 508132, 507702, 610098, 507721,
                601036, 507705, 622044, 507710, 507720, 507708, 505349);
        if (ebtRanges.contains(bin)) {
          type = CardType.EBT;
          return type;
        }
      }
      // Shorter numbers skip the explicit Visa BIN test and go straight to the prefix checks.
      if (pan.length >= 6 && pan[0] == '5' && pan[1] == '0' && pan[2] == '0' && pan[3] == '4' && pan[4] == '2'
          && (pan[5] == '7' || pan[5] == '8')) {
        type = CardType.VISA;
      } else if (pan[0] == '5'
          && (pan[1] == '0' || pan[1] == '6' || pan[1] == '7' || pan[1] == '8'
              || pan[1] == '9')) {
        type = CardType.MAESTRO;
      } else if (pan[0] == '6'
          && (pan[1] == '0' || pan[1] == '1' || pan[1] == '2' || pan[1] == '3' || pan[1] == '4'
              || pan[1] == '7')) {
        type = CardType.MAESTRO;
      } else {
        type = CardType.UNKNOWN;
      }
    }
    return type;
  }

  /**
   * Splits a track name field on '/', last name first. "DOE/JOHN" gives last DOE and first JOHN.
   * With no slash, the whole value is the last name. Input of only slashes splits to zero parts,
   * and three or more parts count as one last name; in both cases the untrimmed input becomes the
   * last name before trimming.
   */
  public static Names parseNames(String name) {
    Names names = new Names();
    if (name != null) {
      String[] parts = name.split("/");
      if (parts.length == 0) {
        names.last = name;
      } else if (parts.length == 1) {
        names.last = parts[0];
      } else if (parts.length == 2) {
        names.last = parts[0];
        names.first = parts[1];
      } else {
        names.last = name;
      }
    }
    if (names.last != null) {
      names.last = names.last.trim();
    }
    if (names.first != null) {
      names.first = names.first.trim();
    }
    return names;
  }

  /**
   * binPrefix is a single prefix or "start-end". Both ends are padded to the longer one's length,
   * start with '0' and end with '9', and the card is cut or zero-padded to that length. Example:
   * prefix "51" and card "5512" compare 55 with 51 to 51 and return false. Null or blank arguments
   * return false, a non-digit first character throws, and values that overflow int make parseInt
   * throw.
   */
  public static boolean matchesBINOrRange(String cardStart, String binPrefix) {
    if (cardStart == null || cardStart.trim().length() == 0 ||
        binPrefix == null || binPrefix.trim().length() == 0) {
      return false;
    } else {
      if (!cardStart.matches("[0-9].*") || !binPrefix.matches("[0-9].*")) {
        throw new IllegalArgumentException("Passed argument cannot be parsed as a number");
      }

      String rangeStart, rangeEnd;
      if (binPrefix.indexOf('-') >= 0) {
        String[] startAndEnd = binPrefix.split("-");
        rangeStart = startAndEnd[0];
        rangeEnd = startAndEnd[1];
      } else {
        rangeStart = rangeEnd = binPrefix;
      }

      int numDigitsStart = rangeStart.length();
      int numDigitsEnd = rangeEnd.length();
      // create range arrays with number of digits of the larger range
      int numDigitsToCompare = Math.max(numDigitsStart, numDigitsEnd);
      char rangeStartArr[] = createArrayForCompare(rangeStart, numDigitsToCompare, '0');
      char rangeEndArr[] = createArrayForCompare(rangeEnd, numDigitsToCompare, '9');
      char cardNbrArr[] = createArrayForCompare(cardStart, numDigitsToCompare, '0');

      // compare 
      int rangeStartInt = Integer.parseInt(new String(rangeStartArr));
      int rangeEndInt = Integer.parseInt(new String(rangeEndArr));
      int cardNbrInt = Integer.parseInt(new String(cardNbrArr));

      if (cardNbrInt >= rangeStartInt && cardNbrInt <= rangeEndInt) {
        return true;
      }
      return false;
    }
  }

  /**
   * Copies at most digits characters and fills the rest with pad, so longer input is truncated.
   */
  private static char[] createArrayForCompare(String toCompare, int digits, char pad) {
    char result[] = new char[digits];
    for (int i = 0; i < digits; i++) {
      if (i < toCompare.length()) {
        result[i] = toCompare.charAt(i);
      } else {
        result[i] = pad;
      }
    }
    return result;
  }
}
