/*
 * Wraps a merchant's payment gateway record as a JSON-backed object. Every field read or write
 * goes through the GenericClient, which holds the JSON along with a bundle and a change log. A
 * Gateway can be rebuilt from JSON through JSON_CREATOR or from a parcel through CREATOR.
 */
package com.calvotro.common2.clover.v3;

import android.os.Parcel;
import android.os.Parcelable;

import com.calvotro.sdk.GenericClient;
import com.calvotro.sdk.GenericParcelable;
import com.calvotro.sdk.JSONifiable;
import com.calvotro.sdk.v3.JsonParcelHelper;
import com.calvotro.sdk.v3.Validator;

import org.json.JSONObject;

/**
 * The payment gateway a merchant is on.
 */
public class Gateway extends GenericParcelable implements JSONifiable, Validator {

  private GenericClient<Gateway> genClient = new GenericClient<Gateway>(this);

  public Gateway() {
    super();
  }

  public Gateway(JSONObject jsonObject) {
    this();
    genClient.setJsonObject(jsonObject);
  }

  public String getId() {
    return genClient.extractOther("id", String.class);
  }

  public Gateway setId(String id) {
    // Stores the id under the "id" key of the JSON held by genClient; getId reads the same key
    // back as a String.
    return genClient.setOther(id, "id");
  }

  @Override
  protected GenericClient getGenericClient() {
    return genClient;
  }

  @Override
  public JSONObject getJSONObject() {
    return genClient.getJSONObject();
  }

  /**
   * Nothing is checked, so any id, including none, passes validation.
   */
  @Override
  public void validate() {
  }

  public static final Parcelable.Creator<Gateway> CREATOR = new Parcelable.Creator<Gateway>() {
    @Override
    public Gateway createFromParcel(Parcel in) {
      // Reads the wrapped JSON object first, then the bundle, then the change log; the parcel has
      // to hold them in this same order.
      Gateway instance = new Gateway(JsonParcelHelper.ObjectWrapper.CREATOR.createFromParcel(in).unwrap());
      instance.genClient.setBundle(in.readBundle(getClass().getClassLoader()));
      instance.genClient.setChangeLog(in.readBundle());
      return instance;
    }

    @Override
    public Gateway[] newArray(int size) {
      return new Gateway[size];
    }
  };

  public static final JSONifiable.Creator<Gateway> JSON_CREATOR = new JSONifiable.Creator<Gateway>() {
    @Override
    public Gateway create(JSONObject jsonObject) {
      return new Gateway(jsonObject);
    }
  };
}
