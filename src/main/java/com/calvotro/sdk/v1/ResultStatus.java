package com.calvotro.sdk.v1;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Outcome of one service call: an HTTP-style status code and a message. The connector hands a
 * fresh one to each call; it starts as OK and the service sets another code when the call fails.
 * Codes 400-499 are client errors, everything else outside 200-299 a service error.
 */
public class ResultStatus implements Parcelable {
  public static final int OK = 200;
  public static final int FORBIDDEN = 403;
  public static final int NOT_FOUND = 404;
  public static final int SERVICE_ERROR = 500;

  private int statusCode = OK;
  private String statusMessage = "OK";

  public ResultStatus() {
  }

  public ResultStatus(int statusCode, String statusMessage) {
    setStatus(statusCode, statusMessage);
  }

  protected ResultStatus(Parcel in) {
    readFromParcel(in);
  }

  public void setStatus(int statusCode, String statusMessage) {
    this.statusCode = statusCode;
    this.statusMessage = statusMessage;
  }

  public int getStatusCode() {
    return statusCode;
  }

  public String getStatusMessage() {
    return statusMessage;
  }

  public boolean isSuccess() {
    return statusCode >= 200 && statusCode < 300;
  }

  public boolean isClientError() {
    return statusCode >= 400 && statusCode < 500;
  }

  @Override
  public String toString() {
    return "ResultStatus{" + statusCode + " " + statusMessage + "}";
  }

  @Override
  public int describeContents() {
    return 0;
  }

  @Override
  public void writeToParcel(Parcel dest, int flags) {
    dest.writeInt(statusCode);
    dest.writeString(statusMessage);
  }

  public void readFromParcel(Parcel in) {
    statusCode = in.readInt();
    statusMessage = in.readString();
  }

  public static final Parcelable.Creator<ResultStatus> CREATOR = new Parcelable.Creator<ResultStatus>() {
    @Override
    public ResultStatus createFromParcel(Parcel in) {
      return new ResultStatus(in);
    }

    @Override
    public ResultStatus[] newArray(int size) {
      return new ResultStatus[size];
    }
  };
}
