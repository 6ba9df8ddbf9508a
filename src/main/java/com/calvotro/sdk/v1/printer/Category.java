package com.calvotro.sdk.v1.printer;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * What a printer is set up to print: customer receipts or order (kitchen) tickets. Parcelled by
 * name.
 */
public enum Category implements Parcelable {
  RECEIPT, ORDER;

  @Override
  public int describeContents() {
    return 0;
  }

  @Override
  public void writeToParcel(Parcel dest, int flags) {
    dest.writeString(name());
  }

  public static final Creator<Category> CREATOR = new Creator<Category>() {
    @Override
    public Category createFromParcel(Parcel in) {
      return Category.valueOf(in.readString());
    }

    @Override
    public Category[] newArray(int size) {
      return new Category[size];
    }
  };
}
