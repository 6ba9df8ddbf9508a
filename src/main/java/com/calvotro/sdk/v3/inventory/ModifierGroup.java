/*
 * Holds a modifier group as JSON inside a GenericClient, including its selection limits and its
 * list of modifiers. The modifier list is built element by element through Modifier.JSON_CREATOR
 * and written back with setArrayRecord. Item's modifier group list uses this class's JSON_CREATOR,
 * and CREATOR rebuilds a group from a Parcel in a fixed read order.
 */
package com.calvotro.sdk.v3.inventory;

import android.os.Parcel;
import android.os.Parcelable;

import com.calvotro.sdk.GenericClient;
import com.calvotro.sdk.GenericParcelable;
import com.calvotro.sdk.JSONifiable;
import com.calvotro.sdk.v3.JsonParcelHelper;
import com.calvotro.sdk.v3.Validator;

import java.util.List;

import org.json.JSONObject;

/**
 * A group of modifiers, with how many must (minRequired) or may (maxAllowed) be chosen; null means
 * no limit.
 */
public class ModifierGroup extends GenericParcelable implements JSONifiable, Validator {

  /**
   * Sole holder of the group's state; its setters come back typed as ModifierGroup.
   */
  private GenericClient<ModifierGroup> genClient = new GenericClient<ModifierGroup>(this);

  public ModifierGroup() {
    super();
  }

  public ModifierGroup(JSONObject jsonObject) {
    this();
    genClient.setJsonObject(jsonObject);
  }

  public String getId() {
    return genClient.extractOther("id", String.class);
  }

  public ModifierGroup setId(String id) {
    return genClient.setOther(id, "id");
  }

  public String getName() {
    return genClient.extractOther("name", String.class);
  }

  public ModifierGroup setName(String name) {
    return genClient.setOther(name, "name");
  }

  public Boolean getShowByDefault() {
    return genClient.extractOther("showByDefault", Boolean.class);
  }

  public ModifierGroup setShowByDefault(Boolean showByDefault) {
    return genClient.setOther(showByDefault, "showByDefault");
  }

  public Integer getMinRequired() {
    // For example, with minRequired 1 and maxAllowed 3, one to three of the group's modifiers are
    // to be chosen.
    return genClient.extractOther("minRequired", Integer.class);
  }

  public ModifierGroup setMinRequired(Integer minRequired) {
    return genClient.setOther(minRequired, "minRequired");
  }

  public Integer getMaxAllowed() {
    return genClient.extractOther("maxAllowed", Integer.class);
  }

  public ModifierGroup setMaxAllowed(Integer maxAllowed) {
    return genClient.setOther(maxAllowed, "maxAllowed");
  }

  public Integer getSortOrder() {
    return genClient.extractOther("sortOrder", Integer.class);
  }

  public ModifierGroup setSortOrder(Integer sortOrder) {
    return genClient.setOther(sortOrder, "sortOrder");
  }

  public List<Modifier> getModifiers() {
    // Each element is made by Modifier.JSON_CREATOR from one JSON object in the "modifiers" array.
    return genClient.extractListRecord("modifiers", Modifier.JSON_CREATOR);
  }

  public ModifierGroup setModifiers(List<Modifier> modifiers) {
    return genClient.setArrayRecord(modifiers, "modifiers");
  }

  /** Forgets the recorded changes, so a freshly loaded record shows no pending edits. */
  public void resetChangeLog() {
    // Passing null clears the change log that CREATOR restores from the parcel.
    genClient.setChangeLog(null);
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

  public static final Parcelable.Creator<ModifierGroup> CREATOR = new Parcelable.Creator<ModifierGroup>() {
    @Override
    public ModifierGroup createFromParcel(Parcel in) {
      // Reads the parcel in the order it was written: the JSON record, then a bundle read with
      // this creator's class loader, then the change-log bundle. Changing the order would feed
      // each read the wrong data.
      ModifierGroup instance = new ModifierGroup(JsonParcelHelper.ObjectWrapper.CREATOR.createFromParcel(in).unwrap());
      instance.genClient.setBundle(in.readBundle(getClass().getClassLoader()));
      instance.genClient.setChangeLog(in.readBundle());
      return instance;
    }

    @Override
    public ModifierGroup[] newArray(int size) {
      return new ModifierGroup[size];
    }
  };

  public static final JSONifiable.Creator<ModifierGroup> JSON_CREATOR = new JSONifiable.Creator<ModifierGroup>() {
    @Override
    public ModifierGroup create(JSONObject jsonObject) {
      return new ModifierGroup(jsonObject);
    }
  };
}
