/*
 * Moves a JSONObject through a Parcel as a single string. ObjectWrapper writes the object's text,
 * and its CREATOR parses that text into a fresh JSONObject, so the receiver gets an equal but
 * separate object. A null object round-trips as null.
 */
package com.calvotro.sdk.v3;

import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Carries a JSON object through a Parcel as its text.
 */
public final class JsonParcelHelper {

  private JsonParcelHelper() {
  }

  public static ObjectWrapper wrap(JSONObject jsonObject) {
    return new ObjectWrapper(jsonObject);
  }

  public static final class ObjectWrapper implements Parcelable {
    private final JSONObject jsonObject;

    public ObjectWrapper(JSONObject jsonObject) {
      this.jsonObject = jsonObject;
    }

    public JSONObject unwrap() {
      return jsonObject;
    }

    @Override
    public int describeContents() {
      return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
      out.writeString(jsonObject == null ? null : jsonObject.toString());
    }

    public static final Parcelable.Creator<ObjectWrapper> CREATOR = new Parcelable.Creator<ObjectWrapper>() {
      @Override
      public ObjectWrapper createFromParcel(Parcel in) {
        String json = in.readString();
        // Text that does not parse as a JSON object is reported as an IllegalArgumentException
        // carrying the JSONException, because createFromParcel cannot throw a checked exception.
        try {
          return new ObjectWrapper(json == null ? null : new JSONObject(json));
        } catch (JSONException e) {
          throw new IllegalArgumentException("Bad JSON in parcel", e);
        }
      }

      @Override
      public ObjectWrapper[] newArray(int size) {
        return new ObjectWrapper[size];
      }
    };
  }
}
