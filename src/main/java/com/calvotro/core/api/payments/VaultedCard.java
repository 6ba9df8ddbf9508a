/*
 * Holds a stored card's token, first six and last four digits, cardholder name and extra fields.
 * isValid needs all three set and a non-empty extra with an "exp" key.
 */
package com.calvotro.core.api.payments;

import java.util.Map;

public class VaultedCard {
  public String token;
  public String first6;
  public String last4;
  public Map<String, String> extra;
  public String cardholderName;

  public static boolean isValid(VaultedCard vaultedCard) {
    return vaultedCard.token != null && vaultedCard.first6 != null && vaultedCard.last4 != null
        && vaultedCard.extra != null && !vaultedCard.extra.isEmpty()
        && vaultedCard.extra.containsKey("exp");
  }
}
