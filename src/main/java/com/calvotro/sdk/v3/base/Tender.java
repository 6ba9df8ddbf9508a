/*
 * Holds a merchant tender as a JSON object inside a GenericClient, with eight keys: id, editable,
 * labelKey, label, opensCashDrawer, enabled, visible and instructions. Each getter extracts one
 * key with its declared type, and each setter stores one key and returns a Tender, so setters
 * chain. The record keeps no fields of its own; every value lives in the client's JSON, which
 * getJSONObject exposes. validate checks nothing. CREATOR and JSON_CREATOR rebuild records from a
 * Parcel or from a JSONObject.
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
 * A tender (way of paying) of the merchant.
 */
public class Tender extends GenericParcelable implements JSONifiable, Validator {

  private GenericClient<Tender> genClient = new GenericClient<Tender>(this);

  public Tender() {
    super();
  }

  public Tender(JSONObject jsonObject) {
    this();
    genClient.setJsonObject(jsonObject);
  }

  public String getId() {
    return genClient.extractOther("id", String.class);
  }

  public Boolean getEditable() {
    return genClient.extractOther("editable", Boolean.class);
  }

  /**
   * labelKey and label are distinct keys. Each getter reads only its own key, and neither falls
   * back to the other.
   */
  public String getLabelKey() {
    return genClient.extractOther("labelKey", String.class);
  }

  public String getLabel() {
    return genClient.extractOther("label", String.class);
  }

  /**
   * The Boolean getters return boxed values. A null from any of them used directly in an if throws
   * NullPointerException on unboxing.
   */
  public Boolean getOpensCashDrawer() {
    return genClient.extractOther("opensCashDrawer", Boolean.class);
  }

  public Boolean getEnabled() {
    return genClient.extractOther("enabled", Boolean.class);
  }

  public Boolean getVisible() {
    return genClient.extractOther("visible", Boolean.class);
  }

  public String getInstructions() {
    return genClient.extractOther("instructions", String.class);
  }

  public Tender setId(String id) {
    return genClient.setOther(id, "id");
  }

  public Tender setEditable(Boolean editable) {
    return genClient.setOther(editable, "editable");
  }

  public Tender setLabelKey(String labelKey) {
    return genClient.setOther(labelKey, "labelKey");
  }

  public Tender setLabel(String label) {
    return genClient.setOther(label, "label");
  }

  public Tender setOpensCashDrawer(Boolean opensCashDrawer) {
    return genClient.setOther(opensCashDrawer, "opensCashDrawer");
  }

  public Tender setEnabled(Boolean enabled) {
    return genClient.setOther(enabled, "enabled");
  }

  public Tender setVisible(Boolean visible) {
    return genClient.setOther(visible, "visible");
  }

  public Tender setInstructions(String instructions) {
    return genClient.setOther(instructions, "instructions");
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

  public static final Parcelable.Creator<Tender> CREATOR = new Parcelable.Creator<Tender>() {
    @Override
    public Tender createFromParcel(Parcel in) {
      // The JSON text is read first, then the data bundle with the creator's class loader, then
      // the change log without one. This order must match how the record was written.
      Tender instance = new Tender(JsonParcelHelper.ObjectWrapper.CREATOR.createFromParcel(in).unwrap());
      instance.genClient.setBundle(in.readBundle(getClass().getClassLoader()));
      instance.genClient.setChangeLog(in.readBundle());
      return instance;
    }

    @Override
    public Tender[] newArray(int size) {
      return new Tender[size];
    }
  };

  public static final JSONifiable.Creator<Tender> JSON_CREATOR = new JSONifiable.Creator<Tender>() {
    @Override
    public Tender create(JSONObject jsonObject) {
      return new Tender(jsonObject);
    }
  };
}
