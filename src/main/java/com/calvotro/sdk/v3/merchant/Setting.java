/*
 * Holds one named setting as JSON in a GenericClient: an id, a name, a text value and an optional
 * device Reference. Each getter and setter passes a fixed key to genClient, and getJSONObject
 * returns that client's JSON, so values set through the setters are what the JSON carries. The two
 * creators rebuild a Setting from a Parcel or from a JSONObject.
 */
package com.calvotro.sdk.v3.merchant;

import android.os.Parcel;
import android.os.Parcelable;

import com.calvotro.sdk.GenericClient;
import com.calvotro.sdk.GenericParcelable;
import com.calvotro.sdk.JSONifiable;
import com.calvotro.sdk.v3.JsonParcelHelper;
import com.calvotro.sdk.v3.Validator;
import com.calvotro.sdk.v3.base.Reference;

import org.json.JSONObject;

/**
 * A named setting stored as text, merchant-wide or, with a device reference, for one device.
 */
public class Setting extends GenericParcelable implements JSONifiable, Validator {

  private GenericClient<Setting> genClient = new GenericClient<Setting>(this);

  public Setting() {
    super();
  }

  public Setting(JSONObject jsonObject) {
    this();
    genClient.setJsonObject(jsonObject);
  }

  public String getId() {
    return genClient.extractOther("id", String.class);
  }

  public Setting setId(String id) {
    return genClient.setOther(id, "id");
  }

  public String getName() {
    return genClient.extractOther("name", String.class);
  }

  public Setting setName(String name) {
    return genClient.setOther(name, "name");
  }

  public String getValue() {
    return genClient.extractOther("value", String.class);
  }

  public Setting setValue(String value) {
    // The value is typed as a String, so a caller storing any other kind of value must turn it
    // into text first.
    return genClient.setOther(value, "value");
  }

  public Reference getDevice() {
    // The device is read as a nested record built by Reference.JSON_CREATOR rather than as a plain
    // value, and isNotNullDevice asks genClient about the same key.
    return genClient.extractRecord("device", Reference.JSON_CREATOR);
  }

  public Setting setDevice(Reference device) {
    return genClient.setRecord(device, "device");
  }

  public boolean isNotNullDevice() {
    return genClient.isNotNull("device");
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
  }

  public static final Parcelable.Creator<Setting> CREATOR = new Parcelable.Creator<Setting>() {
    @Override
    public Setting createFromParcel(Parcel in) {
      Setting instance = new Setting(JsonParcelHelper.ObjectWrapper.CREATOR.createFromParcel(in).unwrap());
      // Parcel reads run in write order: JSON first, then the bundle loaded with this creator's
      // class loader so its Parcelable contents can be rebuilt, then the change log.
      instance.genClient.setBundle(in.readBundle(getClass().getClassLoader()));
      instance.genClient.setChangeLog(in.readBundle());
      return instance;
    }

    @Override
    public Setting[] newArray(int size) {
      return new Setting[size];
    }
  };

  public static final JSONifiable.Creator<Setting> JSON_CREATOR = new JSONifiable.Creator<Setting>() {
    @Override
    public Setting create(JSONObject jsonObject) {
      return new Setting(jsonObject);
    }
  };
}
