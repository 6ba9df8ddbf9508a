/*
 * Represents a stored card by its token together with display details such as the leading and
 * trailing digits, holder name and expiry. Each of these is kept as a string key in a JSON object
 * owned by a GenericClient. Getters and setters only read and write those keys, and validate
 * checks nothing, so no format is enforced on any field. CREATOR rebuilds an instance from a
 * parcel, and JSON_CREATOR builds one from JSON.
 */
package com.calvotro.sdk.v3.payments;

import android.os.Parcel;
import android.os.Parcelable;

import com.calvotro.sdk.GenericClient;
import com.calvotro.sdk.GenericParcelable;
import com.calvotro.sdk.JSONifiable;
import com.calvotro.sdk.v3.JsonParcelHelper;
import com.calvotro.sdk.v3.Validator;

import org.json.JSONObject;

/**
 * A card kept by token for later payments.
 */
public class VaultedCard extends GenericParcelable implements JSONifiable, Validator {

  private GenericClient<VaultedCard> genClient = new GenericClient<VaultedCard>(this);

  public VaultedCard() {
    super();
  }

  public VaultedCard(JSONObject jsonObject) {
    this();
    genClient.setJsonObject(jsonObject);
  }

  /**
   * Kept as text, so digit strings keep any leading zeros.
   */
  public String getFirst6() {
    return genClient.extractOther("first6", String.class);
  }

  public String getLast4() {
    return genClient.extractOther("last4", String.class);
  }

  public String getCardholderName() {
    return genClient.extractOther("cardholderName", String.class);
  }

  /**
   * The expiration date stays a plain string; its format is whatever the JSON or the setter
   * supplied.
   */
  public String getExpirationDate() {
    return genClient.extractOther("expirationDate", String.class);
  }

  public String getToken() {
    return genClient.extractOther("token", String.class);
  }

  public VaultedCard setFirst6(String first6) {
    return genClient.setOther(first6, "first6");
  }

  public VaultedCard setLast4(String last4) {
    return genClient.setOther(last4, "last4");
  }

  public VaultedCard setCardholderName(String cardholderName) {
    return genClient.setOther(cardholderName, "cardholderName");
  }

  public VaultedCard setExpirationDate(String expirationDate) {
    return genClient.setOther(expirationDate, "expirationDate");
  }

  public VaultedCard setToken(String token) {
    return genClient.setOther(token, "token");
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

  public static final Parcelable.Creator<VaultedCard> CREATOR = new Parcelable.Creator<VaultedCard>() {
    @Override
    public VaultedCard createFromParcel(Parcel in) {
      // The JSON must be read first, since the two bundles follow it in the parcel.
      VaultedCard instance = new VaultedCard(JsonParcelHelper.ObjectWrapper.CREATOR.createFromParcel(in).unwrap());
      instance.genClient.setBundle(in.readBundle(getClass().getClassLoader()));
      instance.genClient.setChangeLog(in.readBundle());
      return instance;
    }

    @Override
    public VaultedCard[] newArray(int size) {
      return new VaultedCard[size];
    }
  };

  public static final JSONifiable.Creator<VaultedCard> JSON_CREATOR = new JSONifiable.Creator<VaultedCard>() {
    @Override
    public VaultedCard create(JSONObject jsonObject) {
      // Takes the same path as the JSONObject constructor, for places where a JSONifiable.Creator
      // is expected.
      return new VaultedCard(jsonObject);
    }
  };
}
