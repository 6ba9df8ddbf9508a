package com.calvotro.common2.printer;

import com.calvotro.common2.clover.Clover;
import com.calvotro.common2.orders.v3.OrderUtils;
import com.calvotro.sdk.v3.order.Order;
import com.calvotro.sdk.v3.payments.CvmResult;
import com.calvotro.sdk.v3.payments.Payment;

/**
 * Whether a card payment needs the cardholder's signature, and whether it is taken on the paper
 * receipt rather than on screen. A signature is needed when the card's verification asked for one
 * and the charged amount (with tip) reaches the merchant's signature threshold; it goes on paper
 * when the merchant takes tip signatures on paper or the receipt flags ask for it.
 */
public class SignatureHelperV3 {

  /** Receipt flag: the signature is collected on the printed receipt. */
  public static final int FLAG_SIGNATURE_ON_PAPER = 0x100;

  private final boolean requiresSignature;
  private final boolean requiresOnPaperSignature;

  public SignatureHelperV3(Clover clover, Order order, long amount, CvmResult cvmResult, int receiptFlags) {
    long threshold = clover != null && clover.getSignatureThreshold() != null ? clover.getSignatureThreshold() : 0L;
    requiresSignature = isSignatureCvm(cvmResult) && amount >= threshold;
    requiresOnPaperSignature = requiresSignature
        && ((clover != null && clover.isOnPaperTipSignatures()) || (receiptFlags & FLAG_SIGNATURE_ON_PAPER) != 0);
  }

  /** For the payment with this id on the order; an unknown payment needs no signature. */
  public SignatureHelperV3(Clover clover, Order order, String paymentId, int receiptFlags) {
    this(clover, order, amountOf(order, paymentId), cvmOf(order, paymentId), receiptFlags);
  }

  private static long amountOf(Order order, String paymentId) {
    Payment p = order != null ? OrderUtils.getPaymentById(order, paymentId) : null;
    if (p == null || p.getAmount() == null) {
      return 0;
    }
    return p.getAmount() + (p.getTipAmount() == null ? 0 : p.getTipAmount());
  }

  private static CvmResult cvmOf(Order order, String paymentId) {
    Payment p = order != null ? OrderUtils.getPaymentById(order, paymentId) : null;
    return p != null ? OrderUtils.getCvmResultEnum(p.getCardTransaction()) : null;
  }

  private static boolean isSignatureCvm(CvmResult cvmResult) {
    return cvmResult == CvmResult.SIGNATURE || cvmResult == CvmResult.SIGNATURE_AND_PIN;
  }

  public boolean isRequiresSignature() {
    return requiresSignature;
  }

  public boolean isRequiresOnPaperSignature() {
    return requiresOnPaperSignature;
  }
}
