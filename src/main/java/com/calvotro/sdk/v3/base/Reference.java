/*
 * Wraps a single "id" key in a JSON object held by a GenericClient, with a getter, a setter and
 * isNotNullId for it. validate is the one check among these records: it passes the id and 13 to
 * validateLength. A parcel carries the JSON text followed by a bundle and a change log, which
 * CREATOR reads back in that order.
 */
package com.calvotro.sdk.v3.base;

import android.os.Parcel;
import android.os.Parcelable;

import com.calvotro.sdk.GenericClient;
import com.calvotro.sdk.GenericParcelable;
import com.calvotro.sdk.JSONifiable;
import com.calvotro.sdk.v3.JsonParcelHelper;
import com.calvotro.sdk.v3.Validator;

import org.json.JSONObject;

/**
 * A link to another record by its id.
 */
public class Reference extends GenericParcelable implements JSONifiable, Validator {

  private GenericClient<Reference> genClient = new GenericClient<Reference>(this);

  public Reference() {
    super();
  }

  public Reference(JSONObject jsonObject) {
    this();
    genClient.setJsonObject(jsonObject);
  }

  public String getId() {
    return genClient.extractOther("id", String.class);
  }

  /**
   * Asks the client about the id key rather than extracting it, so callers can test for it before
   * calling getId.
   */
  public boolean isNotNullId() {
    return genClient.isNotNull("id");
  }

  public Reference setId(String id) {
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

  @Override
  public void validate() {
    genClient.validateLength(getId(), 13);
  }

  public static final Parcelable.Creator<Reference> CREATOR = new Parcelable.Creator<Reference>() {
    @Override
    public Reference createFromParcel(Parcel in) {
      // The read order follows the parcel: JSON text, then the data bundle loaded with the
      // creator's class loader, then the change log bundle.
      Reference instance = new Reference(JsonParcelHelper.ObjectWrapper.CREATOR.createFromParcel(in).unwrap());
      instance.genClient.setBundle(in.readBundle(getClass().getClassLoader()));
      instance.genClient.setChangeLog(in.readBundle());
      return instance;
    }

    @Override
    public Reference[] newArray(int size) {
      return new Reference[size];
    }
  };

  public static final JSONifiable.Creator<Reference> JSON_CREATOR = new JSONifiable.Creator<Reference>() {
    @Override
    public Reference create(JSONObject jsonObject) {
      return new Reference(jsonObject);
    }
  };
}
