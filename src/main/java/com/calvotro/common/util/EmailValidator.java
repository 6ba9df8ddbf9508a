package com.calvotro.common.util;

import java.util.regex.Pattern;

/**
 * Checks the form of an email address: a local part, one '@', and a domain of dot-separated labels
 * ending in a top-level name of at least two letters.
 */
public final class EmailValidator {

  private static final EmailValidator INSTANCE = new EmailValidator();

  private static final Pattern EMAIL = Pattern.compile(
      "^[A-Za-z0-9!#$%&'*+/=?^_`{|}~-]+(\\.[A-Za-z0-9!#$%&'*+/=?^_`{|}~-]+)*"
          + "@([A-Za-z0-9]([A-Za-z0-9-]{0,61}[A-Za-z0-9])?\\.)+[A-Za-z]{2,}$");

  private EmailValidator() {
  }

  public static EmailValidator getInstance() {
    return INSTANCE;
  }

  public boolean isValid(CharSequence email) {
    return email != null && email.length() <= 254 && EMAIL.matcher(email.toString().trim()).matches();
  }
}
