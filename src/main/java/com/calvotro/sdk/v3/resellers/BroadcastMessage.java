/*
 * Wraps a broadcast message as JSON kept in a GenericClient, with one typed key, type, read and
 * written through the client. It can be created from a JSONObject, from JSON text, through
 * JSON_CREATOR, or from a parcel through CREATOR.
 */
package com.calvotro.sdk.v3.resellers;

import android.os.Parcel;
import android.os.Parcelable;

import com.calvotro.sdk.GenericClient;
import com.calvotro.sdk.GenericParcelable;
import com.calvotro.sdk.JSONifiable;
import com.calvotro.sdk.v3.JsonParcelHelper;
import com.calvotro.sdk.v3.Validator;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A reseller's broadcast message (e.g. a promotion) of a type, as the provider returns it in JSON.
 */
public class BroadcastMessage extends GenericParcelable implements JSONifiable, Validator {

  /**
   * Each accessor reads or writes this client's JSON; no other instance field holds data.
   */
  private GenericClient<BroadcastMessage> genClient = new GenericClient<BroadcastMessage>(this);

  public BroadcastMessage() {
    super();
  }

  public BroadcastMessage(JSONObject jsonObject) {
    this();
    genClient.setJsonObject(jsonObject);
  }

  /** Parses the JSON text; bad text throws IllegalArgumentException. */
  public BroadcastMessage(String json) {
    this();
    try {
      // The whole text is parsed here, so malformed input fails in the constructor instead of on a
      // later getter call.
      genClient.setJsonObject(new JSONObject(json));
    } catch (JSONException e) {
      throw new IllegalArgumentException(e);
    }
  }

  public String getType() {
    return genClient.extractOther("type", String.class);
  }

  public BroadcastMessage setType(String type) {
    return genClient.setOther(type, "type");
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
   * No checks are made, so a message with no type validates without error.
   */
  @Override
  public void validate() {
  }

  public static final Parcelable.Creator<BroadcastMessage> CREATOR = new Parcelable.Creator<BroadcastMessage>() {
    @Override
    public BroadcastMessage createFromParcel(Parcel in) {
      BroadcastMessage instance = new BroadcastMessage(JsonParcelHelper.ObjectWrapper.CREATOR.createFromParcel(in).unwrap());
      // Read after the JSON and before the change log, matching the order of the parcel's
      // contents; the loader is taken from this creator's class.
      instance.genClient.setBundle(in.readBundle(getClass().getClassLoader()));
      instance.genClient.setChangeLog(in.readBundle());
      return instance;
    }

    @Override
    public BroadcastMessage[] newArray(int size) {
      return new BroadcastMessage[size];
    }
  };

  public static final JSONifiable.Creator<BroadcastMessage> JSON_CREATOR = new JSONifiable.Creator<BroadcastMessage>() {
    @Override
    public BroadcastMessage create(JSONObject jsonObject) {
      return new BroadcastMessage(jsonObject);
    }
  };
}
