package com.calvotro.core;

import com.calvotro.core.internal.Objects;

import java.sql.Timestamp;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Pattern;

/** Filters generic objects. */
public class Condition {
  /**
   * Each constant carries the text that toString returns and fromString accepts. EQUALS_OR_NULL
   * and IN_SAFE use their own names rather than an operator.
   */
  public enum Comparator {
    /** Equals: a = 5 */
    EQUALS("="),
    /** Equals or else null values */
    EQUALS_OR_NULL("EQUALS_OR_NULL"),
    /** Not equals: a != 5 */
    NOT_EQUALS("!="),
    /** In an array of values: a IN (5, 6, 7) */
    IN("IN"),
    /** In a safe array of values: a IN ("A", "B", "C") */
    IN_SAFE("IN_SAFE"),
    /** Less: a < 5 */
    LESS("<"),
    /** Greater: a > 5 */
    GREATER(">"),
    /** Less, Equals: a <= 5 */
    LESS_OR_EQUALS("<="),
    /** Greater, Equals: a >= 5 */
    GREATER_OR_EQUALS(">="),
    /** IS NULL */
    NULL("IS NULL"),
    /** IS NOT NULL */
    NOT_NULL("IS NOT NULL"),
    /** LIKE "%string%" **/
    LIKE("LIKE");

    private final String string;
    Comparator(String string) {
      this.string = string;
    }

    public String toString() {
      return string;
    }

    /**
     * Built once from every constant's text, so each text must stay unique or a later constant
     * replaces an earlier one.
     */
    private static final Map<String, Comparator> stringToComparator = new HashMap<String, Comparator>();
    static {
      for (Comparator c : values()) {
        stringToComparator.put(c.string, c);
      }
    }

    private static final Pattern PAT_WHITESPACE = Pattern.compile("\\s+");

    public static Comparator fromString(String string) {
      if (string == null) {
        return null;
      }
      // Exact match first. Only on a miss is the text normalized, so " is   not null" becomes "IS
      // NOT NULL" and maps to NOT_NULL. Unknown text returns null.
      Comparator comparator = stringToComparator.get(string);
      if (comparator == null) {
        // normalize
        String normalized = PAT_WHITESPACE.matcher(string).replaceAll(" ").trim().toUpperCase();
        comparator = stringToComparator.get(normalized);
      }
      return comparator;
    }

    /**
     * Returns true if this comparator requires a non-null value.
     */
    public boolean requiresValue() {
      return !(this == NULL || this == NOT_NULL);
    }
  }

  /**
   * Compares field "0" with 0 by NOT_EQUALS. Filter.Builder adds it where an IN list has no
   * values.
   */
  public static final Condition NULL_CONDITION = new Condition("0", Comparator.NOT_EQUALS, 0);

  public final String field;
  public final Comparator comparator;
  public final Object value;

  public Condition(String field, Comparator comparator, Object value) {
    if (field == null) {
      throw new NullPointerException("field cannot be null");
    }
    if (comparator == null) {
      throw new NullPointerException("comparator cannot be null");
    }
    if (comparator.requiresValue() && value == null) {
      throw new IllegalArgumentException("Comparator " + comparator + " requires a non-null value");
    }

    this.field = field;
    this.comparator = comparator;
    this.value = value;
  }

  /**
   * Helper method for returning the value as a Timestamp. Useful when working with
   * a condition that has been parsed, which may not know the context yet.
   */
  public Timestamp getValueAsTimestamp() throws NumberFormatException {
    final Timestamp value;
    if (this.value instanceof Timestamp) {
      value = (Timestamp)this.value;
    } else if (this.value instanceof Number) {
      // Assume number is a Timestamp
      long timeValue = ((Number)this.value).longValue();
      value = new Timestamp(timeValue);
    } else {
      // Assume value is a string, and parse it
      String stringValue = this.value.toString();
      long timeValue = Long.parseLong(stringValue);
      value = new Timestamp(timeValue);
    }
    return value;
  }

  @Override public int hashCode() {
    return Arrays.hashCode(new Object[]{ field, comparator, value });
  }

  @Override public boolean equals(Object obj) {
    boolean result = false;
    if (obj instanceof Condition) {
      Condition other = (Condition) obj;
      result = Objects.equal(field, other.field) &&
          Objects.equal(comparator, other.comparator) &&
          Objects.equal(value, other.value);
    }
    return result;
  }

  @Override public String toString() {
    return Objects.toStringHelper(this)
        .add("field", field)
        .add("comparator", comparator)
        .add("value", value)
    .toString();
  }
}
