/*
 * Builds a short display label for a payment's tender from its card transaction, then appends the
 * card's last four digits. The constructor captures the tender and card transaction from the
 * payment. createTenderExtraString calls createTenderExtra, which gives no label for transactions
 * authorized over the STAR network. Otherwise the label comes from the card function for EBT cards
 * and from the card type name for other cards. Discover and gift card names are shortened when
 * isSmallScreen reports true.
 */
package com.calvotro.common2;

import com.calvotro.common.util.Utils;
import com.calvotro.sdk.util.Platform;
import com.calvotro.sdk.v3.base.Tender;
import com.calvotro.sdk.v3.payments.CardTransaction;
import com.calvotro.sdk.v3.payments.CardType;
import com.calvotro.sdk.v3.payments.Payment;

import java.util.ArrayList;
import java.util.List;

public class TenderInfoFactory {

    private Tender tender;
    private CardTransaction cardTransaction;
    private Platform platform;

    public TenderInfoFactory(Payment payment) {
        this.tender = payment.getTender();
        this.cardTransaction = payment.getCardTransaction();
    }

    /**
     * Joins the label and last4 with a single space and drops either part when it is null or
     * empty. For example, label "VISA" with last4 "1234" gives "VISA 1234", and last4 alone gives
     * "1234". The result is null when both parts are missing.
     */
    public String createTenderExtraString() {
        String tenderExtra = null;
        String tenderName = createTenderExtra();
        String last4 = (cardTransaction == null) ? null : cardTransaction.getLast4();

        List<String> extras = new ArrayList<String>();
        if (!Utils.nullOrEmpty(tenderName))
            extras.add(tenderName);
        if (!Utils.nullOrEmpty(last4))
            extras.add(last4);

        if (!extras.isEmpty())
            tenderExtra = join(" ", extras);

        return tenderExtra;
    }

    /**
     * Returns null when there is no card transaction or when the authorizing network is STAR,
     * compared without case. In those cases createTenderExtraString shows only the last four
     * digits.
     */
    public String createTenderExtra() {
        String tenderExtra = null;
        if (cardTransaction != null){
            if (isStarAuthNetwork(cardTransaction)) {
                tenderExtra = null;
            } else {
                tenderExtra = createTenderExtraByCardTransaction(cardTransaction);
            }
        }
        return tenderExtra;
    }

    /**
     * An EBT card with a "func" extra is labelled by its function. Cards of any other type, and
     * EBT cards without that extra, fall back to the card type name. A null card type gives null.
     */
    private String createTenderExtraByCardTransaction(CardTransaction cardTransaction) {
        String tenderExtra = null;
        if (cardTransaction.getCardType() != null) {
            if ((cardTransaction.getCardType() == CardType.EBT) && cardTransaction.getExtra() != null && cardTransaction.getExtra().get("func") != null) {
                tenderExtra = createTenderExtraByCardFunction(cardTransaction.getExtra().get("func"));
            }

            if (tenderExtra == null) {
                tenderExtra = createTenderExtraByCardType(cardTransaction.getCardType());
            }
        }
        return tenderExtra;
    }

    private String createTenderExtraByCardType(CardType cardType) {
        // Underscores become spaces, so GIFT_CARD becomes "GIFT CARD" unless the small-screen case
        // below shortens it.
        String cardTypeString = cardType.toString().replaceAll("_", " ");
        switch (cardType) {
        case DISCOVER:
            if (isSmallScreen())
                cardTypeString = "DISC";
            break;
        case GIFT_CARD:
            if (isSmallScreen())
                cardTypeString = "GIFT";
            break;
        default:
            break;
        }
        return cardTypeString;
    }

    private String createTenderExtraByCardFunction(String cardFunction) {
        String tenderExtra;
        // Matches without case. A function of "ebt" maps to "CASH". Any other function is
        // upper-cased with underscores turned into spaces, so "food_stamp" gives "FOOD STAMP".
        switch (cardFunction.toUpperCase()) {
        case "EBT":
            tenderExtra = "CASH";
            break;
        default:
            cardFunction = cardFunction.replaceAll("_", " ");
            tenderExtra = cardFunction.toUpperCase();
            break;
        }
        return tenderExtra;
    }

    /**
     * Any platform other than C100 or C500 counts as small. When no platform is set, this reports
     * false.
     */
    private boolean isSmallScreen() {
        boolean isSmall = false;
        if (this.platform != null) {
            switch (platform) {
                case C100:
                case C500:
                    break;
                default:
                    isSmall = true;
                    break;
            }
        }
        return isSmall;
    }

    private boolean isStarAuthNetwork(CardTransaction tran) {
        return tran.getExtra() != null && "STAR".equalsIgnoreCase(tran.getExtra().get("authorizingNetworkName"));
    }

    @SuppressWarnings("unchecked")
    private String join(CharSequence delimiter, Iterable tokens) {
        StringBuilder sb = new StringBuilder();
        boolean firstTime = true;
        for (Object token: tokens) {
            if (firstTime) {
                firstTime = false;
            } else {
                sb.append(delimiter);
            }
            sb.append(token);
        }
        return sb.toString();
    }

}
