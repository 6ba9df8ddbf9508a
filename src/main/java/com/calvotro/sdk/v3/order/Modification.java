/*
 * Wraps one modifier applied to a line item as a JSON record held in a GenericClient: an id, a
 * name, an alternate name, an amount in cents and a Modifier record. Getters and setters pass
 * fixed keys to genClient, and getJSONObject returns its JSON. LineItem rebuilds its modifications
 * list through JSON_CREATOR, and the Parcel CREATOR restores the JSON, the bundle and the change
 * log from a Parcel.
 */
package com.calvotro.sdk.v3.order;

import android.os.Parcel;
import android.os.Parcelable;

import com.calvotro.sdk.GenericClient;
import com.calvotro.sdk.GenericParcelable;
import com.calvotro.sdk.JSONifiable;
import com.calvotro.sdk.v3.JsonParcelHelper;
import com.calvotro.sdk.v3.Validator;
import com.calvotro.sdk.v3.inventory.Modifier;

import org.json.JSONObject;

/**
 * A modifier applied to a line item; amount is in cents and adds to the line price.
 */
public class Modification extends GenericParcelable implements JSONifiable, Validator {

  private GenericClient<Modification> genClient = new GenericClient<Modification>(this);

  public Modification() {
    super();
  }

  public Modification(JSONObject jsonObject) {
    this();
    genClient.setJsonObject(jsonObject);
  }

  public String getId() {
    return genClient.extractOther("id", String.class);
  }

  public Modification setId(String id) {
    return genClient.setOther(id, "id");
  }

  public String getName() {
    return genClient.extractOther("name", String.class);
  }

  public Modification setName(String name) {
    return genClient.setOther(name, "name");
  }

  public String getAlternateName() {
    return genClient.extractOther("alternateName", String.class);
  }

  public Modification setAlternateName(String alternateName) {
    return genClient.setOther(alternateName, "alternateName");
  }

  public Long getAmount() {
    // In cents, and it adds to the line price according to the class comment, so 50 adds 0.50;
    // held as a Long, and isNotNullAmount asks genClient about the same key.
    return genClient.extractOther("amount", Long.class);
  }

  public Modification setAmount(Long amount) {
    return genClient.setOther(amount, "amount");
  }

  public boolean isNotNullAmount() {
    return genClient.isNotNull("amount");
  }

  public Modifier getModifier() {
    // Read through Modifier.JSON_CREATOR, so it comes back as a full Modifier record, not a
    // Reference like the links in Discount and LineItem.
    return genClient.extractRecord("modifier", Modifier.JSON_CREATOR);
  }

  public Modification setModifier(Modifier modifier) {
    return genClient.setRecord(modifier, "modifier");
  }

  public boolean isNotNullModifier() {
    return genClient.isNotNull("modifier");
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

  public static final Parcelable.Creator<Modification> CREATOR = new Parcelable.Creator<Modification>() {
    @Override
    public Modification createFromParcel(Parcel in) {
      // A Parcel is read in sequence, so the wrapped JSON must be read before the bundle and the
      // change log, matching the order in which they were written.
      Modification instance = new Modification(JsonParcelHelper.ObjectWrapper.CREATOR.createFromParcel(in).unwrap());
      // getClass() here is the anonymous Creator's class, so its class loader is the one used to
      // rebuild any Parcelable values inside the bundle.
      instance.genClient.setBundle(in.readBundle(getClass().getClassLoader()));
      instance.genClient.setChangeLog(in.readBundle());
      return instance;
    }

    @Override
    public Modification[] newArray(int size) {
      return new Modification[size];
    }
  };

  public static final JSONifiable.Creator<Modification> JSON_CREATOR = new JSONifiable.Creator<Modification>() {
    @Override
    public Modification create(JSONObject jsonObject) {
      return new Modification(jsonObject);
    }
  };
}
