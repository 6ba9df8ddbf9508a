package com.calvotro.common2.printer.job;

import android.content.Context;

import com.calvotro.common2.payments.DeclineReason;
import com.calvotro.sdk.v1.printer.job.StaticCreditPrintJob;
import com.calvotro.sdk.v3.payments.Credit;

/**
 * The receipt of a credit (manual refund) that was declined or voided, carrying the reason text.
 * Its builder makes a StaticCreditPrintJob.
 */
public class StaticCreditDeclinePrintJob {

  private StaticCreditDeclinePrintJob() {
  }

  public static class Builder extends StaticCreditPrintJob.Builder {
    /** Sets the printed reason to the text of declineReason. */
    public Builder declineReason(Context context, DeclineReason declineReason) {
      reason(context.getString(declineReason.getMessageId()));
      return this;
    }

    @Override
    public Builder credit(Credit credit) {
      super.credit(credit);
      return this;
    }
  }
}
