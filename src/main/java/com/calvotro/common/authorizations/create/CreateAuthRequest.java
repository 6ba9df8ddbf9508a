/*
 * Carries the amount, optional card read result, order ID and employee ID for one authorization,
 * built either with the Builder or from the intent that launched CreateAuthActivity. toIntent and
 * the intent constructor use the same extra keys, so a request survives the round trip into the
 * activity.
 */
package com.calvotro.common.authorizations.create;

import android.content.Context;
import android.content.Intent;

import com.calvotro.common.authorizations.AuthRequest;
import com.calvotro.common.cardreader.ReadCardResult;

/**
 * An authorization request.
 */
public class CreateAuthRequest extends AuthRequest {

  final long authAmount;
  final ReadCardResult readCardResult;
  final String orderId;
  final String employeeId;

  CreateAuthRequest(Intent intent) {
    // A missing amount reads as 0, and the other three fields become null when their extras are
    // absent.
    this.authAmount = intent.getLongExtra("com.calvotro.common.auth.EXTRA_AUTH_AMOUNT", 0);
    this.readCardResult =
        (ReadCardResult) intent.getSerializableExtra("com.calvotro.common.auth.EXTRA_CARD_RESULT");
    this.orderId = intent.getStringExtra("com.calvotro.common.auth.EXTRA_ORDER_ID");
    this.employeeId = intent.getStringExtra("com.calvotro.common.auth.EXTRA_EMPLOYEE_ID");
  }

  CreateAuthRequest(long authAmount, ReadCardResult readCardResult, String orderId,
      String employeeId) {
    this.authAmount = authAmount;
    this.readCardResult = readCardResult;
    this.orderId = orderId;
    this.employeeId = employeeId;
  }

  @Override protected Intent toIntent(Context context) {
    // Each key here must match the one read in the intent constructor, or the activity gets 0 or
    // null for that field.
    Intent intent = new Intent(context, CreateAuthActivity.class);
    intent.putExtra("com.calvotro.common.auth.EXTRA_AUTH_AMOUNT", authAmount);
    intent.putExtra("com.calvotro.common.auth.EXTRA_CARD_RESULT", readCardResult);
    intent.putExtra("com.calvotro.common.auth.EXTRA_ORDER_ID", orderId);
    intent.putExtra("com.calvotro.common.auth.EXTRA_EMPLOYEE_ID", employeeId);
    return intent;
  }

  /**
   * @return The {@link com.calvotro.common.cardreader.ReadCardResult} if passed in originally,
   * may be {@code null}
   */
  public ReadCardResult getReadCardResult() {
    return readCardResult;
  }

  /**
   * Fluent builder; each setter returns this so calls can be chained.
   */
  public static class Builder {

    private long authAmount;
    private ReadCardResult readCardResult;
    private String orderId;
    private String employeeId;

    public Builder setAuthAmount(long authAmount) {
      this.authAmount = authAmount;
      return this;
    }

    public Builder setReadCardResult(ReadCardResult readCardResult) {
      this.readCardResult = readCardResult;
      return this;
    }

    public Builder setOrderId(String orderId) {
      this.orderId = orderId;
      return this;
    }

    public Builder setEmployeeId(String employeeId) {
      this.employeeId = employeeId;
      return this;
    }


    /**
     * Fields never set stay at 0 or null, and nothing is checked here, so the activity receives
     * whatever was given.
     */
    public CreateAuthRequest build() {
      return new CreateAuthRequest(authAmount, readCardResult, orderId, employeeId);
    }
  }
}
