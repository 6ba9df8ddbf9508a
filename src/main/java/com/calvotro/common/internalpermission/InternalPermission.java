/*
 * Wraps a JSON object describing an internal permission, holding a label and a name, in a
 * GenericClient. Instances come from JSON through JSON_CREATOR or from a Parcel through CREATOR.
 * Getters resolve fields through the CacheKey enum, and validate() limits both strings to 127
 * characters.
 */
package com.calvotro.common.internalpermission;

import android.os.Parcel;
import android.os.Parcelable;

import com.calvotro.sdk.GenericClient;
import com.calvotro.sdk.GenericParcelable;
import com.calvotro.sdk.JSONifiable;
import com.calvotro.sdk.ValueExtractorEnum;
import com.calvotro.sdk.v3.JsonParcelHelper;
import com.calvotro.sdk.v3.Validator;

import org.json.JSONObject;

public class InternalPermission extends GenericParcelable implements JSONifiable, Validator {

  public static final JSONifiable.Creator<InternalPermission> JSON_CREATOR = new JSONifiable.Creator<InternalPermission>() {
    public InternalPermission create(JSONObject jsonObject) {
      return new InternalPermission(jsonObject);
    }
  };
  public static final Parcelable.Creator<InternalPermission> CREATOR = new Parcelable.Creator<InternalPermission>() {
    // Rebuilds the JSON first, then the extras bundle with a class loader, then the change-log
    // bundle. These reads are positional and must follow the order used when writing.
    public InternalPermission createFromParcel(Parcel in) {
      InternalPermission instance = new InternalPermission(JsonParcelHelper.ObjectWrapper.CREATOR.createFromParcel(in).unwrap());
      instance.genClient.setBundle(in.readBundle(this.getClass().getClassLoader()));
      instance.genClient.setChangeLog(in.readBundle());
      return instance;
    }

    public InternalPermission[] newArray(int size) {
      return new InternalPermission[size];
    }
  };

  /**
   * Sole store of this object's data. The JSON constructor or the parcel creator fills it, and
   * every getter reads from it.
   */
  private GenericClient<InternalPermission> genClient = new GenericClient<InternalPermission>(this);


  public String getLabel() {
    return (String) genClient.cacheGet(CacheKey.label);
  }

  public String getName() {
    return (String) genClient.cacheGet(CacheKey.name);
  }

  public InternalPermission() {
    super();
  }

  protected GenericClient getGenericClient() {
    return genClient;
  }

  public InternalPermission(JSONObject jsonObject) {
    this();
    genClient.setJsonObject(jsonObject);
  }

  public JSONObject getJSONObject() {
    return genClient.getJSONObject();
  }

  public void validate() {
    genClient.validateLength(
        getLabel(),
        127);
    genClient.validateLength(
        getName(),
        127);
  }

  /**
   * Constant names double as JSON keys. For example, the name constant reads the field "name"
   * because extractValue passes this.name() to extractOther.
   */
  private enum CacheKey implements ValueExtractorEnum<InternalPermission> {
    label {
      public Object extractValue(InternalPermission instance) {
        return instance.genClient.extractOther(this.name(), String.class);
      }
    },
    name {
      public Object extractValue(InternalPermission instance) {
        return instance.genClient.extractOther(this.name(), String.class);
      }
    },
  }

  /**
   * Mirrors validate(): both fields are optional and capped at 127 characters.
   */
  public interface Constraints {

    public final static boolean LABEL_IS_REQUIRED = false;
    public final static long LABEL_MAX_LEN = 127;


    public final static boolean NAME_IS_REQUIRED = false;
    public final static long NAME_MAX_LEN = 127;


  }

}
