package com.calvotro.sdk;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Base of the JSON-backed records: parcelling is left to the record's {@link GenericClient}.
 */
public abstract class GenericParcelable implements Parcelable {

  protected abstract GenericClient getGenericClient();

  @Override
  public int describeContents() {
    return 0;
  }

  @Override
  public void writeToParcel(Parcel dest, int flags) {
    getGenericClient().writeToParcel(dest, flags);
  }

  @Override
  public String toString() {
    return getGenericClient().toString();
  }
}
