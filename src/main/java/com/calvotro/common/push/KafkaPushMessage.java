/*
 * Represents a push message carried as JSON inside a GenericClient, which all field access goes
 * through. It can be built from a JSONObject directly or through JSON_CREATOR, and rebuilt from a
 * parcel through CREATOR. Constraints lists ten fields, messageId, data, orgDeviceId, appId,
 * pushOperation, event, delayInMillis, merchants, deviceUuid and groupSize, none required.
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

public class KafkaPushMessage extends GenericParcelable implements JSONifiable, Validator {

  /**
   * Initialized before any constructor body runs, so the JSON constructor can hand it the object
   * at once.
   */
  private GenericClient<KafkaPushMessage> genClient = new GenericClient<KafkaPushMessage>(this);

  public KafkaPushMessage()
  {

    super();
  }

  @Override
  protected GenericClient getGenericClient() {

    return genClient;
  }

  public interface Constraints {
    /**
     * All ten flags are false, so validate has nothing to enforce.
     */
    public boolean MESSAGEID_IS_REQUIRED = false;
    public boolean DATA_IS_REQUIRED = false;
    public boolean ORGDEVICEID_IS_REQUIRED = false;
    public boolean APPID_IS_REQUIRED = false;
    public boolean PUSHOPERATION_IS_REQUIRED = false;
    public boolean EVENT_IS_REQUIRED = false;
    public boolean DELAYINMILLIS_IS_REQUIRED = false;
    public boolean MERCHANTS_IS_REQUIRED = false;
    public boolean DEVICEUUID_IS_REQUIRED = false;
    public boolean GROUPSIZE_IS_REQUIRED = false;
  }
  
  public static final Parcelable.Creator<KafkaPushMessage> CREATOR = new Parcelable.Creator<KafkaPushMessage>() {
    public KafkaPushMessage createFromParcel(Parcel in) {
      // The JSON payload is read first, before either bundle; this sequence has to follow the
      // parcel's write order or later reads get the wrong data.
      KafkaPushMessage obj = new KafkaPushMessage(JsonParcelHelper.ObjectWrapper.CREATOR.createFromParcel(in).unwrap()); /* slower way */
      // The anonymous creator's class loader is used to unmarshal the bundle contents.
      obj.genClient.setBundle(in.readBundle(this.getClass().getClassLoader()));
      // The change log bundle is read with no class loader.
      obj.genClient.setChangeLog(in.readBundle());
      return obj;
    }
    public KafkaPushMessage[] newArray(int size) {
      return new KafkaPushMessage[size];
    }
  };

  public static final JSONifiable.Creator<KafkaPushMessage> JSON_CREATOR = new JSONifiable.Creator<KafkaPushMessage>() {
    public KafkaPushMessage create(JSONObject in) {
      return new KafkaPushMessage(in);
    }
  };

  public KafkaPushMessage(JSONObject jsonObject) {
    // Runs the no-arg constructor, and so super(), before the JSON is attached.
    this();
    genClient.setJsonObject(jsonObject);
  }

  public JSONObject getJSONObject() {
    return genClient.getJSONObject();
  }

    /**
     * Performs no checks and never throws.
     */
    public void validate()
    {
    }
}
