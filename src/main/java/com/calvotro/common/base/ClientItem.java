/*
 * Defines an item model that is built from a database Cursor, from ContentValues or from direct
 * values, and turns itself back into ContentValues. The string constructors parse the textual
 * price and flags, and every path ends in update, which assigns the ten core fields. newItem and
 * fromContentValues then set the optional stock, grouping and visibility fields that the
 * constructors do not take. toContentValues writes the same column keys that newItem reads, so an
 * item can go to storage and come back.
 */
package com.calvotro.common.base;

import android.content.ContentValues;
import android.database.Cursor;

import com.calvotro.common.util.CurrencyUtils;
import com.calvotro.core.Item;
import com.calvotro.core.PriceType;
import com.calvotro.sdk.Ids;

import java.util.Currency;

@Deprecated
public class ClientItem extends Item {

  public static final String LAYOUT_ID_PARAM = "layout_id";

  public boolean isDirty;
  public boolean isNew;
  public boolean isDeleted;

  public String photoUrl;

  public ClientItem() {
    super();
  }

  // no product code
  public ClientItem(String _name, long _price, boolean _taxable) {
    // A fresh id is generated here, so two items built from the same name and price still get
    // different ids.
    super();
    name = _name;
    price = _price;
    taxable = _taxable;
    id = Ids.encodeBase32(Ids.uuid64());
    priceType = PriceType.FIXED;
  }

  // this one has a product code
  public ClientItem(String _name, long _price, boolean _taxable, String _productCode) {
    super();
    name = _name;
    price = _price;
    taxable = _taxable;
    code = _productCode;
    id = Ids.encodeBase32(Ids.uuid64());
    priceType = PriceType.FIXED;
  }

  /**
   * Passes null for unit name, alternate name and default tax rates, so the item ends up with
   * defaultTaxRates true and taxable false only if _taxable is null.
   */
  public ClientItem(String _id, String _name, String _price, String _taxable, String _clientId,
                    String _productCode, PriceType _priceType) {

    this(_id, _name, _price, _taxable, _clientId, _productCode, _priceType, null, null, null);
  }

  public ClientItem(String _id, String _name, Long _price, boolean _taxable, String _clientId,
        String _productCode, PriceType _priceType, String _unitName, String _alternateName, boolean _defaultTaxRates) {
    this();
    update(_id, _name, _price, _taxable, _clientId, _productCode, _priceType, _unitName, _alternateName, _defaultTaxRates);
  }

  public ClientItem(String _id, String _name, String _price, String _taxable,
                    String _clientId, String _productCode, PriceType _priceType, String _unitName,
                    String _alternateName, String _default_tax_rates) {

    this();

    // Long.valueOf throws NumberFormatException for a null or non-numeric price, so callers must
    // supply the price as a whole-number string.
    Long localPrice = Long.valueOf(_price);
    boolean localTaxable;
    // The flag accepts "true", "false" or an integer string, where only "1" maps to true and "0"
    // or "2" map to false; any other text makes Integer.valueOf throw NumberFormatException.
    if (_taxable != null) {
      // accepts "true"/"false" or a numeric flag
      if( _taxable.equals("true")) {
        localTaxable = true;
      }
      else if( _taxable.equals("false")) {
        localTaxable = false;
      }
      else {
        localTaxable = (Integer.valueOf(_taxable) == 1);
      }
    } else {
      localTaxable = false;
    }
    boolean localDefTaxes;
    if (_default_tax_rates != null) {
      if( _default_tax_rates.equals("true")) {
        localDefTaxes = true;
      }
      else if( _default_tax_rates.equals("false")) {
        localDefTaxes = false;
      }
      else {
        localDefTaxes = (Integer.valueOf(_default_tax_rates) == 1);
      }
    } else {
      // A missing default-tax flag means true, the opposite of the taxable default above, and it
      // matches useDefaultTaxRates treating null as true.
      localDefTaxes = true;
    }

    update(_id, _name, localPrice, localTaxable, _clientId, _productCode, _priceType, _unitName,
        _alternateName, localDefTaxes);
  }

  public ClientItem(String _id, String _name, String _price, String _taxable,
      String _clientId, String _productCode, PriceType _priceType, String _unitName,
      String _alternateName, String _default_tax_rates, long _count) {
       this(_id, _name, _price, _taxable, _clientId, _productCode, _priceType, _unitName, _alternateName,
               _default_tax_rates);
       // Assigned after the delegated constructor, because update does not set count.
       this.count = _count;
  }

  /**
   * Overwrites all ten fields at once, including with nulls, so a partial update must pass the
   * current values for the fields it keeps.
   */
  public void update(String _id, String _name, Long _price, boolean _taxable, String _clientId,
             String _productCode, PriceType _priceType, String _unitName, String _alternateName, boolean _defaultTaxRates) {
    id = _id;
    name = _name;
    price = _price;
    taxable = _taxable;
    clientId = _clientId;
    code = _productCode;
    priceType = _priceType;
    unitName = _unitName;
    alternateName = _alternateName;
    defaultTaxRates = _defaultTaxRates;
  }

  public static ClientItem newItem(Cursor cursor) {
    // The row's "_id" column becomes clientId, and its "uuid" column becomes the item id.
    String _clientId = cursor.getString(cursor.getColumnIndex("_id"));
    String _id = cursor.getString(cursor.getColumnIndex("uuid"));
    String _name = cursor.getString(cursor.getColumnIndex("name"));
    String _price = cursor.getString(cursor.getColumnIndex("price"));
    String _taxable = cursor.getString(cursor.getColumnIndex("taxable"));
    String _productionCode = cursor.getString(cursor.getColumnIndex("code"));
    int pType = cursor.getInt(cursor.getColumnIndex("price_type"));

    String _unitName = cursor.getString(cursor.getColumnIndex("unit_name"));
    String _default_tax_rates = cursor.getString(cursor.getColumnIndex("default_tax_rates"));
    PriceType _priceType = PriceType.fromInteger(pType);
    String _alternateName = cursor.getString(cursor.getColumnIndex("alternate_name"));

    // getColumnIndex returns -1 for a column the query did not select, so each optional column is
    // read only when its index is 0 or more, otherwise it keeps the default below.
    int COUNT = cursor.getColumnIndex("count");
    int COST = cursor.getColumnIndex("cost");
    int SKU = cursor.getColumnIndex("sku");
    int ITEM_GROUP_UUID = cursor.getColumnIndex("item_group_uuid");
    int HIDDEN = cursor.getColumnIndex("hidden");
    int IS_REVENUE = cursor.getColumnIndex("is_revenue");
    long _count = 0L;
    if (COUNT >= 0) {
      _count = cursor.getLong(COUNT);
    }
    long _cost = 0L;
    if (COST >= 0) {
      _cost = cursor.getLong(COST);
    }
    String _sku = null;
    if (SKU >= 0) {
      _sku = cursor.getString(SKU);
    }
    String _itemGroupId = null;
    if (ITEM_GROUP_UUID >= 0) {
      _itemGroupId = cursor.getString(ITEM_GROUP_UUID);
    }
    // Defaults for absent columns are count 0, cost 0, sku and group null, hidden false and
    // isRevenue true.
    Boolean _hidden = false;
    if (HIDDEN >= 0) {
      _hidden = cursor.getInt(HIDDEN) == 1;
    }
    Boolean _isRevenue = true;
    if (IS_REVENUE >= 0) {
        _isRevenue = cursor.getInt(IS_REVENUE) == 1;
    }

    ClientItem item = new ClientItem(_id, _name, _price, _taxable, _clientId, _productionCode, _priceType,
          _unitName, _alternateName, _default_tax_rates, _count);
    item.cost = _cost;
    item.sku = _sku;
    item.itemGroupId = _itemGroupId;
    item.hidden = _hidden;
    item.isRevenue = _isRevenue;
    return item;
  }

  public static ClientItem fromContentValues(ContentValues values) {
    // ContentValues carry no local row id, so clientId is always null on this path.
    String _clientId = null;
    String _id = values.getAsString("uuid");
    String _name = values.getAsString("name");
    String _price = values.getAsString("price");
    String _taxable = values.getAsString("taxable");
    String _productionCode = values.getAsString("code");
    // getAsInteger returns an Integer that is unboxed into an int here, so "price_type" must be
    // present.
    int pType = values.getAsInteger("price_type");

    String _unitName = values.getAsString("unit_name");
    String _default_tax_rates =  values.getAsString("default_tax_rates");
    PriceType _priceType = PriceType.fromInteger(pType);
    String _alternateName = values.getAsString("alternate_name");

    ClientItem item = new ClientItem(_id, _name, _price, _taxable, _clientId,
        _productionCode, _priceType, _unitName, _alternateName, _default_tax_rates);
    // Optional keys are applied only when present; otherwise the field keeps whatever value the
    // constructor left.
    if (values.containsKey("count")) {
      item.count = values.getAsLong("count");
    }
    if (values.containsKey("cost")) {
      item.cost = values.getAsLong("cost");
    }
    if (values.containsKey("sku")) {
      item.sku = values.getAsString("sku");
    }

    if (values.containsKey("hidden")) {
      item.hidden = values.getAsBoolean("hidden");
    }

    if (values.containsKey("is_revenue")) {
        item.isRevenue = values.getAsBoolean("is_revenue");
    }

    if (values.containsKey("item_group_uuid")) {
      item.itemGroupId = values.getAsString("item_group_uuid");
    }

    return item;
  }


  public ContentValues toContentValues() {
    ContentValues itemCV = new ContentValues();
    itemCV.put("name", name);
    itemCV.put("price", price);
    itemCV.put("taxable", taxable);
    itemCV.put("uuid", id);
    itemCV.put("code", code);
    // A null priceType is replaced on this object itself before its ordinal is stored, so the call
    // also changes the item.
    if(priceType == null) {
      priceType = PriceType.FIXED;
    }
    itemCV.put("price_type", priceType.ordinal());
    itemCV.put("unit_name", unitName);
    itemCV.put("alternate_name", alternateName);
    itemCV.put("default_tax_rates", this.defaultTaxRates);
    itemCV.put("cost", cost);
    // Null optional fields are left out rather than written as null, while cost is always written.
    if(count != null) {
      itemCV.put("count", count);
    }

    if (sku != null) {
      itemCV.put("sku", sku);
    }

    if (itemGroupId != null) {
      itemCV.put("item_group_uuid", itemGroupId);
    }

    if (hidden != null) {
      itemCV.put("hidden", hidden);
    }

    if (isRevenue != null) {
        itemCV.put("is_revenue", isRevenue);
    }

    if (modifiedTime != null) {
      itemCV.put("modified_time", modifiedTime);
    }
    return itemCV;
  }

  @Override
  public String toString() {
    return "[ClientItem: "+name+" taxable: " + taxable + "]";
  }

  public long price() {
    return price;
  }

  public String priceString(Currency currency) {
    return CurrencyUtils.longToAmountString(currency, price());
  }

  public long taxAmount(double taxRate) {
    // taxRate is scaled by 10^7, so 850000 means 8.5%: a price of 1000 gives 1000 × 0.085 = 85,
    // and the long cast truncates any fraction toward zero.
    return taxable ? (long)((double)(price()) * (taxRate/1E07)) : 0;
  }

  public boolean useDefaultTaxRates() {
    return defaultTaxRates == null ? true : defaultTaxRates;
  }

}
