/*
 * Represents a content push message whose fields live in a JSONObject held by a GenericClient, so
 * all reads and writes go through that client. Instances come from JSON via the JSON constructor
 * or JSON_CREATOR, or from a parcel via CREATOR. Constraints marks where, whereArgs, uri, method
 * and values as optional.
 */
package com.calvotro.common.push;

import android.os.Parcel;
import android.os.Parcelable;

import com.calvotro.sdk.GenericClient;
import com.calvotro.sdk.GenericParcelable;
import com.calvotro.sdk.JSONifiable;
import com.calvotro.sdk.v3.JsonParcelHelper;
import com.calvotro.sdk.v3.Validator;

import org.json.JSONObject;

public class ContentPush extends GenericParcelable implements JSONifiable, Validator {

  /**
   * Field initializers run before any constructor body, so genClient exists before the JSON
   * constructor calls setJsonObject.
   */
  private GenericClient<ContentPush> genClient = new GenericClient<ContentPush>(this);

  public ContentPush()
  {

    super();
  }

  @Override
  protected GenericClient getGenericClient() {

    return genClient;
  }

  public interface Constraints {
    /**
     * Every flag is false, so no field is required.
     */
    public boolean WHERE_IS_REQUIRED = false;
    public boolean WHEREARGS_IS_REQUIRED = false;
    public boolean URI_IS_REQUIRED = false;
    public boolean METHOD_IS_REQUIRED = false;
    public boolean VALUES_IS_REQUIRED = false;
  }
  
  public static final Parcelable.Creator<ContentPush> CREATOR = new Parcelable.Creator<ContentPush>() {
    public ContentPush createFromParcel(Parcel in) {
      ContentPush obj = new ContentPush(JsonParcelHelper.ObjectWrapper.CREATOR.createFromParcel(in).unwrap()); /* slower way */
      // Reads happen in a fixed order, JSON wrapper, then bundle, then change log; it must match
      // the order they were written to the parcel.
      obj.genClient.setBundle(in.readBundle(this.getClass().getClassLoader()));
      // Unlike the bundle above, the change log is read without a class loader.
      obj.genClient.setChangeLog(in.readBundle());
      return obj;
    }
    public ContentPush[] newArray(int size) {
      return new ContentPush[size];
    }
  };

  public static final JSONifiable.Creator<ContentPush> JSON_CREATOR = new JSONifiable.Creator<ContentPush>() {
    public ContentPush create(JSONObject in) {
      return new ContentPush(in);
    }
  };

  public ContentPush(JSONObject jsonObject) {
    // Chaining to the no-arg constructor runs super() first.
    this();
    genClient.setJsonObject(jsonObject);
  }

  public JSONObject getJSONObject() {
    return genClient.getJSONObject();
  }

    /**
     * Has no checks, consistent with every Constraints flag being false.
     */
    public void validate()
    {
    }
}
