/*
 * Maps address verification codes from payment gateways onto one shared set of outcomes.
 * getAVSResultByGatewayAndCard chooses the table by gateway name. IPG uses three-letter codes on
 * their own, while FDCRC and FDCRCIP use a one-letter code whose meaning depends on the card type
 * name. Other gateways, and null or unlisted IPG codes, give null.
 */
package com.calvotro.core;

public enum AVSResult {
  SUCCESS,
  ZIP_CODE_MATCH,
  ZIP_CODE_MATCH_ADDRESS_NOT_CHECKED,
  ADDRESS_MATCH,
  ADDRESS_MATCH_ZIP_NOT_CHECKED,
  NEITHER_MATCH,
  SERVICE_FAILURE,
  SERVICE_UNAVAILABLE,
  NOT_CHECKED,
  ZIP_CODE_NOT_MATCHED_ADDRESS_NOT_CHECKED,
  ADDRESS_NOT_MATCHED_ZIP_CODE_NOT_CHECKED;

  /**
   * Gets AVS result from gateway api, code from the response and card type, who issued payment card.
   * Will return {@code null} for an unsupported gateway, or when the gateway mapping yields no result.
   * 
   * @param gatewayAPI - name of gateway api
   * @param cardType - type of payment card, which authorizing the payment
   * @param avsResult - code of AVS from gateway response
   * @return - status of AVS check
   */
  public static AVSResult getAVSResultByGatewayAndCard(String gatewayAPI, String cardType, String avsResult) {
    // Gateway names are matched ignoring case, so "ipg" goes to the IPG table, "fdcrcip" to the
    // FDCRC table, and any other name returns null.
    if ("IPG".equalsIgnoreCase(gatewayAPI)) {
      return fromIpgString(avsResult);
    } else if (!"FDCRC".equalsIgnoreCase(gatewayAPI) && !"FDCRCIP".equalsIgnoreCase(gatewayAPI)) {
      return null;
    } else {
      return fromFdcrcValueAndCard(avsResult, cardType);
    }
  }

  /**
   * Gets AVS result from result code for IPG gateway API
   *
   * @param avsZipRespCode AVS result code from IPG API
   * @return Clover API AVS result
   */
  public static AVSResult fromIpgString(String avsZipRespCode) {
    // Stays null for a null, empty or unlisted code such as "ABC".
    AVSResult avsResult = null;
    if (avsZipRespCode != null && !avsZipRespCode.isEmpty()) {
      // Matching is exact and case-sensitive, so "yyy" is not recognized. In this table the first
      // letter tracks the address and the second the zip, with Y for matched, N for not matched
      // and P for not checked; for example, YPX gives ADDRESS_MATCH_ZIP_NOT_CHECKED.
      if (avsZipRespCode.equals("PPX")) {
        avsResult = NOT_CHECKED;
      } else if (avsZipRespCode.equals("YYY")) {
        avsResult = SUCCESS;
      } else if (avsZipRespCode.equals("YNA")) {
        avsResult = ADDRESS_MATCH;
      } else if (avsZipRespCode.equals("NYZ")) {
        avsResult = ZIP_CODE_MATCH;
      } else if (avsZipRespCode.equals("NNN")) {
        avsResult = NEITHER_MATCH;
      } else if (avsZipRespCode.equals("YPX")) {
        avsResult = ADDRESS_MATCH_ZIP_NOT_CHECKED;
      } else if (avsZipRespCode.equals("PYX")) {
        avsResult = ZIP_CODE_MATCH_ADDRESS_NOT_CHECKED;
      } else if (avsZipRespCode.equals("NPX")) {
        avsResult = ADDRESS_NOT_MATCHED_ZIP_CODE_NOT_CHECKED;
      } else if (avsZipRespCode.equals("PNX")) {
        avsResult = ZIP_CODE_NOT_MATCHED_ADDRESS_NOT_CHECKED;
      } else if (avsZipRespCode.equals("XXU") || avsZipRespCode.equals("XPX")) {
        avsResult = NOT_CHECKED;
      }
    }

    return avsResult;
  }

  /**
   * Mapping methods for FDCRC and FDCRCIP gateway API
   *
   * @param avsZipCode AVS result code from FDCRC / FDCRCIP API
   * @param cardType card type which issued payment card
   * @return Clover API AVS result or {@code null} if avsZipCode or cardType is {@code null}.
   */
  public static AVSResult fromFdcrcValueAndCard(String avsZipCode, String cardType) {
    // Past this check every path assigns a value, and unlisted codes fall through to
    // SERVICE_UNAVAILABLE, so the result is null only for null inputs.
    if (cardType == null || avsZipCode == null) {
      return null;
    }
    AVSResult avsResult;
    // cardType is compared case-sensitively with enum constant names, so "VISA" matches but "Visa"
    // falls through to the generic branch and gets SERVICE_UNAVAILABLE.
    if (CardType.VISA.name().equals(cardType)) {
      // Visa: A or B gives ADDRESS_MATCH, N or C gives NEITHER_MATCH, P or Z gives ZIP_CODE_MATCH,
      // Y gives SUCCESS, R gives SERVICE_FAILURE, and any other code gives SERVICE_UNAVAILABLE.
      if (!avsZipCode.equals("A") && !avsZipCode.equals("B")) {
        if (!avsZipCode.equals("N") && !avsZipCode.equals("C")) {
          if (!avsZipCode.equals("P") && !avsZipCode.equals("Z")) {
            if (avsZipCode.equals("Y")) {
              avsResult = SUCCESS;
            } else if (avsZipCode.equals("R")) {
              avsResult = SERVICE_FAILURE;
            } else if (!avsZipCode.equals("S") && !avsZipCode.equals("U") && !avsZipCode.equals("D") && !avsZipCode.equals("F") && !avsZipCode.equals("G")
                    && !avsZipCode.equals("I") && !avsZipCode.equals("M")) {
              avsResult = SERVICE_UNAVAILABLE;
            } else {
              avsResult = SERVICE_UNAVAILABLE;
            }
          } else {
            avsResult = ZIP_CODE_MATCH;
          }
        } else {
          avsResult = NEITHER_MATCH;
        }
      } else {
        avsResult = ADDRESS_MATCH;
      }
    } else if (CardType.MC.name().equals(cardType)) {
      // MC: A gives ADDRESS_MATCH, E gives SERVICE_FAILURE, N or R gives NEITHER_MATCH, W or Z
      // gives ZIP_CODE_MATCH, X or Y gives SUCCESS, and any other code gives SERVICE_UNAVAILABLE.
      // R means something different here than it does for Visa.
      if (avsZipCode.equals("A")) {
        avsResult = ADDRESS_MATCH;
      } else if (avsZipCode.equals("E")) {
        avsResult = SERVICE_FAILURE;
      } else if (!avsZipCode.equals("N") && !avsZipCode.equals("R")) {
        if (!avsZipCode.equals("W") && !avsZipCode.equals("Z")) {
          if (!avsZipCode.equals("X") && !avsZipCode.equals("Y")) {
            if (!avsZipCode.equals("S") && !avsZipCode.equals("U") && !avsZipCode.equals("B") && !avsZipCode.equals("C") && !avsZipCode.equals("D")
                    && !avsZipCode.equals("F") && !avsZipCode.equals("G") && !avsZipCode.equals("I") && !avsZipCode.equals("M")
                    && !avsZipCode.equals("P")) {
              avsResult = SERVICE_UNAVAILABLE;
            } else {
              avsResult = SERVICE_UNAVAILABLE;
            }
          } else {
            avsResult = SUCCESS;
          }
        } else {
          avsResult = ZIP_CODE_MATCH;
        }
      } else {
        avsResult = NEITHER_MATCH;
      }
    } else if (CardType.AMEX.name().equals(cardType)) {
      // AMEX: A, O or F gives ADDRESS_MATCH; N or W gives NEITHER_MATCH; R gives SERVICE_FAILURE;
      // Y, M or E gives SUCCESS; Z, L or D gives ZIP_CODE_MATCH; any other code gives
      // SERVICE_UNAVAILABLE.
      if (!avsZipCode.equals("A") && !avsZipCode.equals("O") && !avsZipCode.equals("F")) {
        if (!avsZipCode.equals("N") && !avsZipCode.equals("W")) {
          if (avsZipCode.equals("R")) {
            avsResult = SERVICE_FAILURE;
          } else if (!avsZipCode.equals("Y") && !avsZipCode.equals("M") && !avsZipCode.equals("E")) {
            if (!avsZipCode.equals("Z") && !avsZipCode.equals("L") && !avsZipCode.equals("D")) {
              if (!avsZipCode.equals("K") && !avsZipCode.equals("S") && !avsZipCode.equals("U")) {
                avsResult = SERVICE_UNAVAILABLE;
              } else {
                avsResult = SERVICE_UNAVAILABLE;
              }
            } else {
              avsResult = ZIP_CODE_MATCH;
            }
          } else {
            avsResult = SUCCESS;
          }
        } else {
          avsResult = NEITHER_MATCH;
        }
      } else {
        avsResult = ADDRESS_MATCH;
      }
    } else if (!CardType.DISCOVER.name().equals(cardType) && !CardType.JCB.name().equals(cardType)) {
      if (CardType.DINERS_CLUB.name().equals(cardType)
              || CardType.MAESTRO.name().equals(cardType)
              || CardType.SOLO.name().equals(cardType)
              || CardType.LASER.name().equals(cardType)
              || CardType.CHINA_UNION_PAY.name().equals(cardType)
              || CardType.CARTE_BLANCHE.name().equals(cardType)
              || CardType.GIFT_CARD.name().equals(cardType)) {
        avsResult = SERVICE_UNAVAILABLE;
      } else {
        avsResult = SERVICE_UNAVAILABLE;
      }
    } else if (avsZipCode.equals("A")) {
      avsResult = SUCCESS;
    } else if (avsZipCode.equals("N")) {
      avsResult = NEITHER_MATCH;
    } else if (avsZipCode.equals("R")) {
      avsResult = SERVICE_FAILURE;
    } else if (avsZipCode.equals("W") || avsZipCode.equals("X") || avsZipCode.equals("Z")) {
      avsResult = ZIP_CODE_MATCH;
    } else if (avsZipCode.equals("Y")) {
      avsResult = ADDRESS_MATCH;
    } else if (!avsZipCode.equals("T") && !avsZipCode.equals("U") && !avsZipCode.equals("S") && !avsZipCode.equals("G")) {
      avsResult = SERVICE_UNAVAILABLE;
    } else {
      avsResult = SERVICE_UNAVAILABLE;
    }

    return avsResult;
  }

}
