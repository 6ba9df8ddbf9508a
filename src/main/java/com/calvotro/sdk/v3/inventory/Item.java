/*
 * Holds one inventory item as JSON inside a GenericClient, with one getter and setter per key.
 * Plain values go through extractOther and setOther, and the price type is read through
 * extractEnum. The item group and stock go through extractRecord and setRecord. The tax rate,
 * modifier group, tag and category lists go through extractListRecord and setArrayRecord, with
 * each element type's JSON_CREATOR, so nested values come back as their own types. CREATOR
 * rebuilds an item from a Parcel in a fixed read order, including a change log that resetChangeLog
 * clears.
 */
package com.calvotro.sdk.v3.inventory;

import android.os.Parcel;
import android.os.Parcelable;

import com.calvotro.sdk.GenericClient;
import com.calvotro.sdk.GenericParcelable;
import com.calvotro.sdk.JSONifiable;
import com.calvotro.sdk.v3.JsonParcelHelper;
import com.calvotro.sdk.v3.Validator;
import com.calvotro.sdk.v3.base.Reference;

import java.util.List;

import org.json.JSONObject;

/**
 * An inventory item: name, price in cents and how it is priced, taxes, modifier groups, tags,
 * categories, its variant group and stock.
 */
public class Item extends GenericParcelable implements JSONifiable, Validator {

  /**
   * Sole holder of the item's state. Every accessor, getJSONObject and the parcel rebuild go
   * through it, and its setters come back typed as Item for chaining.
   */
  private GenericClient<Item> genClient = new GenericClient<Item>(this);

  public Item() {
    super();
  }

  public Item(JSONObject jsonObject) {
    this();
    // The JSON object is handed to genClient as given, with no key checked here.
    genClient.setJsonObject(jsonObject);
  }

  public String getId() {
    return genClient.extractOther("id", String.class);
  }

  public Item setId(String id) {
    return genClient.setOther(id, "id");
  }

  public String getName() {
    return genClient.extractOther("name", String.class);
  }

  public Item setName(String name) {
    return genClient.setOther(name, "name");
  }

  public String getAlternateName() {
    return genClient.extractOther("alternateName", String.class);
  }

  public Item setAlternateName(String alternateName) {
    return genClient.setOther(alternateName, "alternateName");
  }

  public String getCode() {
    return genClient.extractOther("code", String.class);
  }

  public Item setCode(String code) {
    return genClient.setOther(code, "code");
  }

  public String getUnitName() {
    return genClient.extractOther("unitName", String.class);
  }

  public Item setUnitName(String unitName) {
    return genClient.setOther(unitName, "unitName");
  }

  public Long getPrice() {
    return genClient.extractOther("price", Long.class);
  }

  public Item setPrice(Long price) {
    return genClient.setOther(price, "price");
  }

  public PriceType getPriceType() {
    // extractEnum decodes the stored value into a PriceType constant. PriceType keeps its
    // constants in a fixed order because the provider stores the ordinal, so reordering them would
    // change what stored items decode to.
    return genClient.extractEnum("priceType", PriceType.class);
  }

  public Item setPriceType(PriceType priceType) {
    return genClient.setOther(priceType, "priceType");
  }

  public Boolean getDefaultTaxRates() {
    return genClient.extractOther("defaultTaxRates", Boolean.class);
  }

  public Item setDefaultTaxRates(Boolean defaultTaxRates) {
    return genClient.setOther(defaultTaxRates, "defaultTaxRates");
  }

  public Long getCost() {
    return genClient.extractOther("cost", Long.class);
  }

  public Item setCost(Long cost) {
    return genClient.setOther(cost, "cost");
  }

  public String getSku() {
    return genClient.extractOther("sku", String.class);
  }

  public Item setSku(String sku) {
    return genClient.setOther(sku, "sku");
  }

  public Reference getItemGroup() {
    // The value is built by Reference.JSON_CREATOR, so this returns a Reference to the group, not
    // an ItemGroup record.
    return genClient.extractRecord("itemGroup", Reference.JSON_CREATOR);
  }

  public Item setItemGroup(Reference itemGroup) {
    return genClient.setRecord(itemGroup, "itemGroup");
  }

  public Boolean getHidden() {
    return genClient.extractOther("hidden", Boolean.class);
  }

  public Item setHidden(Boolean hidden) {
    return genClient.setOther(hidden, "hidden");
  }

  public Boolean getIsRevenue() {
    return genClient.extractOther("isRevenue", Boolean.class);
  }

  public Item setIsRevenue(Boolean isRevenue) {
    return genClient.setOther(isRevenue, "isRevenue");
  }

  public ItemStock getItemStock() {
    // Built by ItemStock.JSON_CREATOR from the value under "itemStock"; the setter writes it back
    // with setRecord.
    return genClient.extractRecord("itemStock", ItemStock.JSON_CREATOR);
  }

  public Item setItemStock(ItemStock itemStock) {
    return genClient.setRecord(itemStock, "itemStock");
  }

  public List<TaxRate> getTaxRates() {
    // Each element is made by TaxRate.JSON_CREATOR from one JSON object in the "taxRates" array.
    // The modifier group, tag and category getters below work the same way with their own element
    // types.
    return genClient.extractListRecord("taxRates", TaxRate.JSON_CREATOR);
  }

  public Item setTaxRates(List<TaxRate> taxRates) {
    // Lists are written with setArrayRecord, the counterpart of extractListRecord in the getter
    // above.
    return genClient.setArrayRecord(taxRates, "taxRates");
  }

  public List<ModifierGroup> getModifierGroups() {
    return genClient.extractListRecord("modifierGroups", ModifierGroup.JSON_CREATOR);
  }

  public Item setModifierGroups(List<ModifierGroup> modifierGroups) {
    return genClient.setArrayRecord(modifierGroups, "modifierGroups");
  }

  public List<Tag> getTags() {
    return genClient.extractListRecord("tags", Tag.JSON_CREATOR);
  }

  public Item setTags(List<Tag> tags) {
    return genClient.setArrayRecord(tags, "tags");
  }

  public List<Category> getCategories() {
    return genClient.extractListRecord("categories", Category.JSON_CREATOR);
  }

  public Item setCategories(List<Category> categories) {
    return genClient.setArrayRecord(categories, "categories");
  }

  /** Forgets the recorded changes, so a freshly loaded record shows no pending edits. */
  public void resetChangeLog() {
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

  public static final Parcelable.Creator<Item> CREATOR = new Parcelable.Creator<Item>() {
    @Override
    public Item createFromParcel(Parcel in) {
      // Reads the parcel in a fixed order: the wrapped JSON record, then a bundle, then the
      // change-log bundle. The reads must follow the order the parcel was written in, or each one
      // gets the wrong data.
      Item instance = new Item(JsonParcelHelper.ObjectWrapper.CREATOR.createFromParcel(in).unwrap());
      // getClass() is the anonymous creator class here, so the bundle is read with the loader that
      // loaded this code.
      instance.genClient.setBundle(in.readBundle(getClass().getClassLoader()));
      // Read without a class loader. resetChangeLog can later set this value back to null.
      instance.genClient.setChangeLog(in.readBundle());
      return instance;
    }

    @Override
    public Item[] newArray(int size) {
      return new Item[size];
    }
  };

  public static final JSONifiable.Creator<Item> JSON_CREATOR = new JSONifiable.Creator<Item>() {
    @Override
    public Item create(JSONObject jsonObject) {
      // Lets code that takes a JSONifiable.Creator build an Item from one JSONObject.
      return new Item(jsonObject);
    }
  };
}
