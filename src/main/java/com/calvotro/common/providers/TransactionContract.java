/*
 * Defines the base content URI for the transactions provider and the column-name strings for
 * payments, transactions, refunds, credit refunds and credits. Each record kind pairs several
 * separate columns with a blob column, and all five use created_time for CREATED. Only
 * TransactionsColumns extends BaseColumns, so it alone inherits _ID and _COUNT; the other four
 * expose a UUID constant instead.
 */
package com.calvotro.common.providers;

import android.net.Uri;
import android.provider.BaseColumns;

public class TransactionContract {
  /**
   * Base URI of the com.calvotro.transactions provider.
   */
  public static final Uri AUTHORITY_URI = Uri.parse("content://com.calvotro.transactions");

  /**
   * CREATED and MODIFIED map to created_time and modified_time rather than to their constant
   * names.
   */
  public interface PaymentColumns {
    public static final String ORDER_ID = "order_id";
    public static final String TENDER_ID = "tender_id";
    public static final String EMPLOYEE_ID = "employee_id";
    public static final String DEVICE_ID = "device_id";
    public static final String AMOUNT = "amount";
    public static final String TIP_AMOUNT = "tip_amount";
    public static final String CARD_TRANSACTION_TYPE = "card_transaction_type";
    public static final String CLOSED_STATE = "closed_state";
    public static final String OFFLINE = "offline";
    public static final String RESULT = "result";
    public static final String TRANSACTION_NO = "transaction_no";
    /**
     * Constant name and column string differ: the column is cash_adv_no.
     */
    public static final String CASH_ADVANCE_SERIAL_NO = "cash_adv_no";
    public static final String CREATED = "created_time";
    public static final String MODIFIED = "modified_time";

    // Non-normalized Payment blob.
    public static final String BLOB = "blob";
    /**
     * The identifier column is named id, not uuid; RefundColumns, CreditRefundColumns and
     * CreditColumns do the same.
     */
    public static final String UUID = "id";
  }

  /**
   * Has no order id, amount or modified column; instead it holds id columns for a payment, credit,
   * refund and credit refund.
   */
  public interface TransactionsColumns extends BaseColumns {
    public static final String TENDER_ID = "tender_id";
    public static final String EMPLOYEE_ID = "employee_id";
    public static final String DEVICE_ID = "device_id";
    public static final String CARD_TRANSACTION_TYPE = "card_transaction_type";
    public static final String CLOSED_STATE = "closed_state";
    public static final String OFFLINE = "offline";
    public static final String RESULT = "result";
    public static final String TRANSACTION_NO = "transaction_no";
    public static final String CASH_ADVANCE_SERIAL_NO = "cash_adv_no";
    public static final String CREATED = "created_time";
    public static final String BLOB = "blob";
    /**
     * Stored as transaction_payment_id, while RefundColumns.PAYMENT_ID is payment_id; same
     * constant name, different column.
     */
    public static final String PAYMENT_ID = "transaction_payment_id";
    public static final String CREDIT_ID = "transaction_credit_id";
    public static final String REFUND_ID = "transaction_refund_id";
    public static final String CREDIT_REFUND_ID = "transaction_credit_refund_id";
  }

  public interface RefundColumns {
    public static final String ORDER_ID = "order_id";
    public static final String PAYMENT_ID = "payment_id";
    public static final String TENDER_ID = "tender_id";
    public static final String EMPLOYEE_ID = "employee_id";
    public static final String DEVICE_ID = "device_id";
    public static final String AMOUNT = "amount";
    public static final String CREATED = "created_time";
    public static final String MODIFIED = "modified_time";
    // Non-normalized Refund blob.
    public static final String BLOB = "blob";
    public static final String UUID = "id";
  }

  /**
   * Has no tender or amount column, only order and credit ids.
   */
  public interface CreditRefundColumns {
    public static final String ORDER_ID = "order_id";
    public static final String CREDIT_ID = "credit_id";

    public static final String EMPLOYEE_ID = "employee_id";
    public static final String DEVICE_ID = "device_id";

    public static final String CREATED = "created_time";
    public static final String MODIFIED = "modified_time";

    // Blob contains CreditRefunds.
    public static final String BLOB = "blob";

    public static final String UUID = "id";
  }

  /**
   * Uses the payment strings for order, tender, employee, device, amount and timestamps, without
   * the result or offline columns.
   */
  public interface CreditColumns {
    public static final String ORDER_ID = "order_id";
    public static final String TENDER_ID = "tender_id";
    public static final String EMPLOYEE_ID = "employee_id";
    public static final String DEVICE_ID = "device_id";
    public static final String AMOUNT = "amount";
    public static final String CREATED = "created_time";
    public static final String MODIFIED = "modified_time";
    // Non-normalized Credit blob.
    public static final String BLOB = "blob";
    public static final String UUID = "id";
  }

}
