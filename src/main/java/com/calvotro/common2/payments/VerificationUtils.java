/*
 * Both public formatters follow the same path: look up a result on the card transaction, map it
 * through a switch to a string resource and a match flag, colour the optional container through
 * the shared color helper, then return the resolved text.
 */
package com.calvotro.common2.payments;

import android.content.Context;
import android.view.View;

import com.calvotro.common2.R;
import com.calvotro.common2.clover.Clover;
import com.calvotro.sdk.v3.payments.AVSResult;
import com.calvotro.sdk.v3.payments.CardTransaction;

import java.util.Map;

/**
 * Texts for the address (AVS) and card code (CVV) checks of a card payment. The container is
 * coloured with matchColorId when the check passed and with noMatchColorId otherwise. Null means
 * there is no result to show.
 */
public final class VerificationUtils {

  private VerificationUtils() {
  }

  public static String formatAVSResult(Clover clover, Context context, View container,
      CardTransaction cardTransaction, int matchColorId, int noMatchColorId) {
    // A null card transaction and a null AVS result both return null before the container is
    // touched, so its background keeps its current colour.
    AVSResult result = cardTransaction != null ? cardTransaction.getAvsResult() : null;
    if (result == null) {
      return null;
    }
    int textId;
    boolean match = false;
    switch (result) {
      // Only SUCCESS counts as a match; partial results such as ZIP_CODE_MATCH or ADDRESS_MATCH
      // get the no-match colour.
      case SUCCESS: textId = R.string.avs_result_success; match = true; break;
      case ZIP_CODE_MATCH: textId = R.string.avs_result_zip_match; break;
      case ZIP_CODE_MATCH_ADDRESS_NOT_CHECKED: textId = R.string.avs_result_zip_match_address_not_chk; break;
      case ADDRESS_MATCH: textId = R.string.avs_result_address_match; break;
      case ADDRESS_MATCH_ZIP_NOT_CHECKED: textId = R.string.avs_result_address_match_zip_not_chk; break;
      case NEITHER_MATCH: textId = R.string.avs_result_match_neither; break;
      case SERVICE_FAILURE: textId = R.string.avs_result_service_failure; break;
      case SERVICE_UNAVAILABLE: textId = R.string.avs_result_service_unavailable; break;
      case ZIP_CODE_NOT_MATCHED_ADDRESS_NOT_CHECKED: textId = R.string.avs_result_zip_not_matched_address_not_chk; break;
      case ADDRESS_NOT_MATCHED_ZIP_CODE_NOT_CHECKED: textId = R.string.avs_result_zip_not_chk_address_not_match; break;
      // Any AVS value not listed above gets the not-checked text and the no-match colour.
      default: textId = R.string.avs_result_not_checked; break;
    }
    color(context, container, match ? matchColorId : noMatchColorId);
    return context.getString(textId);
  }

  /** The CVV result is read from the card transaction's extra "cvvResult". */
  public static String formatCVVResult(Clover clover, Context context, View container,
      CardTransaction cardTransaction, int matchColorId, int noMatchColorId) {
    // The extras map is read only when isNotNullExtra reports it, so a transaction without extras
    // returns null, the same as a missing cvvResult.
    Map<String, String> extra = cardTransaction != null && cardTransaction.isNotNullExtra() ? cardTransaction.getExtra() : null;
    String result = extra != null ? extra.get("cvvResult") : null;
    if (result == null) {
      return null;
    }
    int textId;
    boolean match = false;
    // The String switch compares with equals, so it is case-sensitive: "match" in lower case falls
    // to the default, giving the not-processed text with the no-match colour.
    switch (result) {
      case "MATCH": textId = R.string.cvv_result_match; match = true; break;
      case "NO_MATCH": textId = R.string.cvv_result_no_match; break;
      case "NOT_PRESENT": textId = R.string.cvv_result_not_present; break;
      default: textId = R.string.cvv_result_not_processed; break;
    }
    color(context, container, match ? matchColorId : noMatchColorId);
    return context.getString(textId);
  }

  private static void color(Context context, View container, int colorId) {
    // A null container only skips the colouring; the caller still gets the text.
    if (container != null) {
      container.setBackgroundColor(context.getResources().getColor(colorId));
    }
  }
}
