/*
 * Holds an app listing as a JSON object inside a GenericClient. The constructors hand the JSON to
 * the client, each getter reads one key through extractOther, and each setter writes it through
 * setOther. getJSONObject returns the client's object. Parcelling rebuilds the record from the
 * JSON text, then restores a bundle and a change log into the same client. validate checks
 * nothing.
 */
package com.calvotro.sdk.v3.apps;

import android.os.Parcel;
import android.os.Parcelable;

import com.calvotro.sdk.GenericClient;
import com.calvotro.sdk.GenericParcelable;
import com.calvotro.sdk.JSONifiable;
import com.calvotro.sdk.v3.JsonParcelHelper;
import com.calvotro.sdk.v3.Validator;

import org.json.JSONObject;

/**
 * An installed app's listing: its support, licence and privacy page URLs.
 */
public class App extends GenericParcelable implements JSONifiable, Validator {

  private GenericClient<App> genClient = new GenericClient<App>(this);

  public App() {
    super();
  }

  public App(JSONObject jsonObject) {
    this();
    genClient.setJsonObject(jsonObject);
  }

  public String getSupportUrl() {
    return genClient.extractOther("supportUrl", String.class);
  }

  public App setSupportUrl(String supportUrl) {
    // Returns what setOther returns, typed as App, so setters can be chained.
    return genClient.setOther(supportUrl, "supportUrl");
  }

  public boolean isNotNullSupportUrl() {
    return genClient.isNotNull("supportUrl");
  }

  public String getEula() {
    return genClient.extractOther("eula", String.class);
  }

  public App setEula(String eula) {
    return genClient.setOther(eula, "eula");
  }

  public String getPrivacyPolicy() {
    return genClient.extractOther("privacyPolicy", String.class);
  }

  public App setPrivacyPolicy(String privacyPolicy) {
    return genClient.setOther(privacyPolicy, "privacyPolicy");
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

  public static final Parcelable.Creator<App> CREATOR = new Parcelable.Creator<App>() {
    @Override
    public App createFromParcel(Parcel in) {
      // The reads must follow the parcel's order: JSON text first, then the bundle, then the
      // change log. getClass() here is the anonymous creator's class, and its loader is used for
      // the bundle's values.
      App instance = new App(JsonParcelHelper.ObjectWrapper.CREATOR.createFromParcel(in).unwrap());
      instance.genClient.setBundle(in.readBundle(getClass().getClassLoader()));
      instance.genClient.setChangeLog(in.readBundle());
      return instance;
    }

    @Override
    public App[] newArray(int size) {
      return new App[size];
    }
  };

  public static final JSONifiable.Creator<App> JSON_CREATOR = new JSONifiable.Creator<App>() {
    @Override
    public App create(JSONObject jsonObject) {
      return new App(jsonObject);
    }
  };
}
