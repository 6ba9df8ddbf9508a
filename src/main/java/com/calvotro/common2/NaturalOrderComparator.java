/*
 * Walks both strings together. Where both hold a digit it compares the whole digit runs; otherwise
 * it compares one character from each. Digit runs compare by length after dropping leading zeros,
 * then digit by digit, so nothing is parsed and long runs cannot overflow.
 */
package com.calvotro.common2;

import java.util.Comparator;

/**
 * Orders strings the way people read them: runs of digits compare by their numeric value, so
 * "Bin 2" comes before "Bin 10". Other characters compare ignoring case; null sorts first.
 */
public class NaturalOrderComparator implements Comparator<String> {

  @Override
  public int compare(String a, String b) {
    if (a == null || b == null) {
      return a == null ? (b == null ? 0 : -1) : 1;
    }
    int i = 0;
    int j = 0;
    while (i < a.length() && j < b.length()) {
      char ca = a.charAt(i);
      char cb = b.charAt(j);
      if (Character.isDigit(ca) && Character.isDigit(cb)) {
        int si = i;
        int sj = j;
        while (i < a.length() && Character.isDigit(a.charAt(i))) {
          i++;
        }
        while (j < b.length() && Character.isDigit(b.charAt(j))) {
          j++;
        }
        String na = stripZeros(a.substring(si, i));
        String nb = stripZeros(b.substring(sj, j));
        // E.g. "10" against "2": the lengths 2 and 1 decide, so "2" sorts first.
        if (na.length() != nb.length()) {
          return na.length() - nb.length();
        }
        int c = na.compareTo(nb);
        if (c != 0) {
          return c;
        }
      } else {
        int c = Character.compare(Character.toLowerCase(ca), Character.toLowerCase(cb));
        if (c != 0) {
          return c;
        }
        i++;
        j++;
      }
    }
    // When equal up to here, the string with less left sorts first. If still tied, as with "007"
    // and "7" or "A" and "a", compareTo decides, so unequal strings never compare as 0.
    int c = (a.length() - i) - (b.length() - j);
    return c != 0 ? c : a.compareTo(b);
  }

  private static String stripZeros(String digits) {
    int k = 0;
    // Stops one short so that an all-zero run keeps a single "0".
    while (k < digits.length() - 1 && digits.charAt(k) == '0') {
      k++;
    }
    return digits.substring(k);
  }
}
