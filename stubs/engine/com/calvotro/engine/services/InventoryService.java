// Stand-in for the engine app's inventory service: item links read from the inventory provider, new items.
package com.calvotro.engine.services;

import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.util.Log;

import com.calvotro.common2.InventoryHelper;
import com.calvotro.provider.InventoryContract;
import com.calvotro.sdk.Ids;
import com.calvotro.sdk.v1.ResultStatus;
import com.calvotro.sdk.v3.base.Reference;
import com.calvotro.sdk.v3.inventory.IInventoryService;
import com.calvotro.sdk.v3.inventory.Item;
import com.calvotro.sdk.v3.inventory.Modifier;
import com.calvotro.sdk.v3.inventory.ModifierGroup;
import com.calvotro.sdk.v3.inventory.PriceType;
import com.calvotro.sdk.v3.inventory.Tag;
import com.calvotro.sdk.v3.inventory.TaxRate;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the engine app's inventory service (IInventoryService, bound by
 * InventoryConnector): reads the inventory provider (com.calvotro.inventory) through the app's
 * ContentResolver with the tables and columns the app's own queries name (item, tax_rate with
 * item_uuid, modifier_group and item_modifier_group, modifier, tag and item_tag), and stores new
 * items there. Also the item and tax-rate lookups of the order service.
 */
public class InventoryService extends IInventoryService.Stub {
  private static final String TAG = "InventoryService";

  @Override
  public List<Modifier> getModifiers(String modifierGroupId, ResultStatus status) {
    List<Modifier> modifiers = new ArrayList<Modifier>();
    Cursor c = query(InventoryContract.Modifier.CONTENT_URI, null, "group_id=?", new String[] {modifierGroupId}, "sort_order,name ASC");
    if (c != null) {
      try {
        while (c.moveToNext()) {
          Modifier m = new Modifier().setId(MerchantService.string(c, "uuid")).setName(MerchantService.string(c, "name"))
              .setModifierGroup(new Reference().setId(modifierGroupId));
          String alternateName = MerchantService.string(c, "alternate_name");
          if (alternateName != null) {
            m.setAlternateName(alternateName);
          }
          int price = c.getColumnIndex("price");
          if (price >= 0 && !c.isNull(price)) {
            m.setPrice(c.getLong(price));
          }
          modifiers.add(m);
        }
      } finally {
        c.close();
      }
    }
    return modifiers;
  }

  /** The tax rates linked to the item (the tax_rate rows selected by item_uuid). */
  @Override
  public List<TaxRate> getTaxRatesForItem(String itemId, ResultStatus status) {
    return taxRates("item_uuid=?", itemId);
  }

  @Override
  public List<ModifierGroup> getModifierGroupsForItem(String itemId, ResultStatus status) {
    List<ModifierGroup> groups = new ArrayList<ModifierGroup>();
    InventoryHelper.ModifierGroupAdapter adapter = new InventoryHelper.ModifierGroupAdapter(this, true);
    Cursor c = query(InventoryContract.Group.CONTENT_URI, adapter.getProjection(),
        "uuid IN (SELECT group_id FROM item_modifier_group WHERE item_id=?)", new String[] {itemId}, "sort_order,name");
    if (c != null) {
      try {
        while (c.moveToNext()) {
          groups.add(adapter.getObjectFromCursor(c));
        }
      } catch (Exception e) {
        fail(status, ResultStatus.SERVICE_ERROR, "modifier groups of " + itemId + ": " + e);
      } finally {
        c.close();
      }
    }
    return groups;
  }

  @Override
  public List<Tag> getTagsForItem(String itemId, ResultStatus status) {
    List<Tag> tags = new ArrayList<Tag>();
    Cursor c = query(InventoryContract.Tag.CONTENT_URI, null,
        "uuid IN (SELECT tag_uuid FROM item_tag WHERE item_uuid=?)", new String[] {itemId}, null);
    if (c != null) {
      try {
        while (c.moveToNext()) {
          tags.add(new Tag().setId(MerchantService.string(c, "uuid")).setName(MerchantService.string(c, "name")));
        }
      } finally {
        c.close();
      }
    }
    return tags;
  }

  /** Inserts the item (its id kept, or a new one) and returns it as the provider then has it. */
  @Override
  public Item createItem(Item item, ResultStatus status) {
    String id = item.getId() != null ? item.getId() : Ids.nextBase32Id();
    ContentValues v = new ContentValues();
    v.put("uuid", id);
    v.put("name", item.getName());
    v.put("price", item.getPrice() != null ? item.getPrice() : 0L);
    v.put("price_type", (item.getPriceType() != null ? item.getPriceType() : PriceType.FIXED).ordinal());
    v.put("default_tax_rates", item.getDefaultTaxRates() == null || item.getDefaultTaxRates() ? 1 : 0);
    putIfSet(v, "alternate_name", item.getAlternateName());
    putIfSet(v, "code", item.getCode());
    putIfSet(v, "unit_name", item.getUnitName());
    putIfSet(v, "sku", item.getSku());
    if (item.getCost() != null) {
      v.put("cost", item.getCost());
    }
    if (item.getHidden() != null) {
      v.put("hidden", item.getHidden() ? 1 : 0);
    }
    try {
      EngineServices.resolver().insert(EngineServices.withAccount(InventoryContract.Item.CONTENT_URI), v);
    } catch (RuntimeException e) {
      fail(status, ResultStatus.SERVICE_ERROR, "item not stored: " + e);
      return null;
    }
    Item stored = item(id);
    if (stored == null) {
      fail(status, ResultStatus.SERVICE_ERROR, "item " + id + " not stored");
    }
    return stored;
  }

  private static void putIfSet(ContentValues v, String column, String value) {
    if (value != null) {
      v.put(column, value);
    }
  }

  // ---- lookups of the order service

  /** The inventory item of that id, null when there is none. */
  Item item(String itemId) {
    if (itemId == null) {
      return null;
    }
    Cursor c = query(InventoryContract.Item.CONTENT_URI, null, "uuid=?", new String[] {itemId}, null);
    if (c == null) {
      return null;
    }
    try {
      return c.moveToFirst() ? new InventoryHelper.ItemAdapter().getObjectFromCursor(c) : null;
    } catch (Exception e) {
      Log.w(TAG, "item " + itemId, e);
      return null;
    } finally {
      c.close();
    }
  }

  /** The rates a line of the item is taxed at: the default rates when the item uses them, else its own. */
  List<TaxRate> taxRatesOf(Item item) {
    return Boolean.TRUE.equals(item.getDefaultTaxRates()) ? defaultTaxRates() : taxRates("item_uuid=?", item.getId());
  }

  List<TaxRate> defaultTaxRates() {
    return taxRates("is_default=?", "1");
  }

  private List<TaxRate> taxRates(String selection, String arg) {
    List<TaxRate> rates = new ArrayList<TaxRate>();
    Cursor c = query(InventoryContract.TaxRate.CONTENT_URI, null, selection, new String[] {arg}, null);
    if (c != null) {
      try {
        while (c.moveToNext()) {
          int rate = c.getColumnIndex("rate");
          rates.add(new TaxRate().setId(MerchantService.string(c, "uuid")).setName(MerchantService.string(c, "name"))
              .setRate(rate >= 0 ? c.getLong(rate) : 0L).setIsDefault("1".equals(MerchantService.string(c, "is_default"))));
        }
      } finally {
        c.close();
      }
    }
    return rates;
  }

  private static Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder) {
    try {
      return EngineServices.resolver().query(EngineServices.withAccount(uri), projection, selection, args, sortOrder);
    } catch (RuntimeException e) {
      Log.w(TAG, "query " + uri + ": " + e);
      return null;
    }
  }

  static void fail(ResultStatus status, int code, String message) {
    Log.w(TAG, message);
    if (status != null) {
      status.setStatus(code, message);
    }
  }
}
