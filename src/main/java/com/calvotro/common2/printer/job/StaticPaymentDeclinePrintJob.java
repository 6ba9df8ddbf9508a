package com.calvotro.common2.printer.job;

import android.content.Context;

import com.calvotro.common2.payments.DeclineReason;
import com.calvotro.sdk.v1.printer.job.StaticPaymentPrintJob;
import com.calvotro.sdk.v3.payments.Payment;

/**
 * The receipt of a payment that was declined or voided: the payment receipt with the reason text
 * in place of the approval. Its builder makes a StaticPaymentPrintJob.
 */
public class StaticPaymentDeclinePrintJob {

  private StaticPaymentDeclinePrintJob() {
  }

  public static class Builder extends StaticPaymentPrintJob.Builder {
    /** Sets the printed reason to the text of declineReason. */
    public Builder declineReason(Context context, DeclineReason declineReason) {
      reason(context.getString(declineReason.getMessageId()));
      return this;
    }

    @Override
    public Builder payment(Payment payment) {
      super.payment(payment);
      return this;
    }

    @Override
    public Builder printToAny(boolean printToAny) {
      super.printToAny(printToAny);
      return this;
    }
  }
}
