/*
 * Turns rows from Android Cursor queries into inventory SDK objects through CursorObjectAdapter
 * implementations. Each implementation pairs a column projection with a method that builds one
 * object from the cursor's current row. A caller queries with getProjection() and then calls
 * getObjectFromCursor once per row. OptionAdapter and ItemAdapter look up column indices on their
 * first call and reuse them, so one instance should only read cursors of a single layout. When an
 * adapter holds a non-null IInventoryService, it also fetches related objects for each row; the
 * file also defines the discount projection and the content type built from it.
 */
package com.calvotro.common2;

import android.content.ContentValues;
import android.database.Cursor;
import android.text.TextUtils;

import com.calvotro.common.util.Utils;
import com.calvotro.content.Projection;
import com.calvotro.sdk.v3.base.Reference;
import com.calvotro.sdk.v3.inventory.Category;
import com.calvotro.sdk.v3.inventory.Discount;
import com.calvotro.sdk.v3.inventory.IInventoryService;
import com.calvotro.sdk.v3.inventory.Item;
import com.calvotro.sdk.v3.inventory.ItemStock;
import com.calvotro.sdk.v3.inventory.Modifier;
import com.calvotro.sdk.v3.inventory.ModifierGroup;
import com.calvotro.sdk.v3.inventory.Option;
import com.calvotro.sdk.v3.inventory.PriceType;

import java.util.ArrayList;
import java.util.List;

public class InventoryHelper {

  /**
   * Returns null for a SQL NULL instead of a number, so an unset value stays distinct from 0.
   */
  private static Integer getInteger(Cursor cursor, int columnIndex) {
    return cursor.isNull(columnIndex) ? null : cursor.getInt(columnIndex);
  }

  /**
   * Maps one object, for the given account, to a single row of column values.
   */
  public interface ContentValuesAdapter<T> {
    ContentValues getContentValuesFromObject(String accountUUID, T object);
  }

  /**
   * Maps one object to an array of rows rather than a single row.
   */
  public interface BulkContentValuesAdapter<T> {
    ContentValues[] getContentValuesArray(T object);
  }

  /**
   * getProjection names the columns that getObjectFromCursor expects, and the reader may throw, so
   * callers must handle any Exception for each row.
   */
  public interface CursorObjectAdapter<T> {
    String[] getProjection();
    T getObjectFromCursor(Cursor cursor) throws Exception;
  }

  /**
   * Reads columns by name on every call, so it does not depend on a cached column order. Modifiers
   * are loaded only when includeModifiers is true and a binder is present; otherwise they stay
   * null.
   */
  public static class ModifierGroupAdapter implements CursorObjectAdapter<ModifierGroup> {
    private IInventoryService binder;
    private boolean includeModifiers;
    public ModifierGroupAdapter(IInventoryService binder, boolean includeModifiers) {
      this.includeModifiers = includeModifiers;
      this.binder = binder;
    }
    public String[] getProjection() {
      return new String[] {
        "_id",
        "uuid",              // String
        "name",              // String
        "min_required",      // int or null
        "max_allowed",       // int or null
        "show_by_default",   // boolean as int 0 or 1
        "sort_order",        // int
      };
    }

    public ModifierGroup getObjectFromCursor(Cursor cursor) throws Exception {
      String uuid = cursor.getString(cursor.getColumnIndex("uuid"));
      String name = cursor.getString(cursor.getColumnIndex("name"));
      // min_required and max_allowed may be NULL and go through getInteger so NULL stays null,
      // while show_by_default and sort_order are read with getInt directly.
      Integer minRequired = getInteger(cursor, cursor.getColumnIndex("min_required"));
      Integer maxAllowed = getInteger(cursor, cursor.getColumnIndex("max_allowed"));
      Integer showByDefault = cursor.getInt(cursor.getColumnIndex("show_by_default"));
      Integer sortOrder = cursor.getInt(cursor.getColumnIndex("sort_order"));

      // Only the stored value 1 counts as true; 0 or any other number gives false.
      Boolean showByDefaultBool = showByDefault == 1;

      List<Modifier> modifiers = null;
      if (includeModifiers && binder != null) {
        // This is one service call per group row, so reading many groups with modifiers makes that
        // many calls.
        modifiers = binder.getModifiers(uuid, null);
      }

      ModifierGroup object =
        new ModifierGroup()
          .setId(uuid)
          .setName(name)
          .setModifiers(modifiers)
          .setShowByDefault(showByDefaultBool)
          .setMinRequired(minRequired)
          .setMaxAllowed(maxAllowed)
          .setSortOrder(sortOrder);

      // Runs after every setter, so the values loaded here are not left recorded as pending
      // changes.
      object.resetChangeLog();
      return object;
    }
  }

  public static class OptionAdapter implements CursorObjectAdapter<Option> {
    /**
     * -1 marks indices not yet looked up; the other two indices are only valid once uuidColIndex
     * has been set.
     */
    int uuidColIndex = -1;
    int nameColIndex;
    int attUuidColIndex;

    public String[] getProjection() {
      return new String[] {
        "_id",
        "uuid",           // String
        "name",           // String
        "attribute_uuid", // String
      };
    }

    public Option getObjectFromCursor(Cursor cursor) throws Exception {
      // Get the indices once.
      if (uuidColIndex == -1) {
        uuidColIndex = cursor.getColumnIndex("uuid");
        nameColIndex = cursor.getColumnIndex("name");
        attUuidColIndex = cursor.getColumnIndex("attribute_uuid");
      }

      String uuid = cursor.getString(uuidColIndex);
      String name = cursor.getString(nameColIndex);
      String attUuid = cursor.getString(attUuidColIndex);

      // The attribute is kept only as a reference holding its uuid, not as a loaded attribute
      // object.
      Option object =
          new Option()
              .setId(uuid)
              .setName(name)
              .setAttribute(
                  new Reference()
                      .setId(attUuid));

      object.resetChangeLog();
      return object;
    }
  }

  /**
   * Tolerates missing columns: each cached index may be -1, and the matching field is then left
   * unset. A quantity column that is not in the projection is still picked up if the query
   * supplies it.
   */
  public static class ItemAdapter implements CursorObjectAdapter<Item> {
    private IInventoryService binder;

    public String[] getProjection() {
      return new String[]{
          "_id",
          "uuid",                  // String
          "name",                  // String
          "alternate_name",        // String
          "code",                  // String
          "unit_name",             // String
          "price",                 // Long
          "price_type",            // Integer
          "default_tax_rates",     // Integer
          "cost",                  // Long
          "sku",                   // String
          "item_group_uuid",       // String
          "hidden",                // Integer
          "is_revenue"             // Integer
      };
    }

    public Item getObjectFromCursor(Cursor cursor) throws Exception {
      // mUuidIndex == -1 is the first-call sentinel; after that, every index stays fixed for the
      // life of the adapter.
      if (mUuidIndex == -1) {
        mUuidIndex = cursor.getColumnIndex("uuid");
        mNameIndex = cursor.getColumnIndex("name");
        mAlternateNameIndex = cursor.getColumnIndex("alternate_name");
        mCodeIndex = cursor.getColumnIndex("code");
        mUnitNameIndex = cursor.getColumnIndex("unit_name");
        mPriceIndex = cursor.getColumnIndex("price");
        mPriceTypeIndex = cursor.getColumnIndex("price_type");
        mDefaultTaxRatesIndex = cursor.getColumnIndex("default_tax_rates");
        mCostIndex = cursor.getColumnIndex("cost");
        mSkuIndex = cursor.getColumnIndex("sku");
        mItemGroupUuidIndex = cursor.getColumnIndex("item_group_uuid");
        mHiddenIndex = cursor.getColumnIndex("hidden");
        mIsRevenueIndex = cursor.getColumnIndex("is_revenue");

        // We might not get this...
        mQuantityIndex = cursor.getColumnIndex("quantity");
      }

      Item object = new Item();

      // Set the ID, in any case (even if null, for change logging purposes).
      if (mUuidIndex >= 0) {
        object.setId(cursor.getString(mUuidIndex));
      }

      // Now set all the rest...
      if (mNameIndex >= 0) {
        object.setName(cursor.getString(mNameIndex));
      }
      // Null strings are skipped here, so the item keeps no value for that field, whereas name is
      // set even when null.
      if (mAlternateNameIndex >= 0) {
        String alternateName = cursor.getString(mAlternateNameIndex);
        if (alternateName != null) {
          object.setAlternateName(alternateName);
        }
      }
      if (mCodeIndex >= 0) {
        String code = cursor.getString(mCodeIndex);
        if (code != null) {
          object.setCode(code);
        }
      }
      if (mUnitNameIndex >= 0) {
        String unitName = cursor.getString(mUnitNameIndex);
        if (unitName != null) {
          object.setUnitName(unitName);
        }
      }
      if (mPriceIndex >= 0) {
        object.setPrice(cursor.getLong(mPriceIndex));
      }
      if (mPriceTypeIndex >= 0) {
        // price_type holds the enum ordinal: 0 maps to PriceType.values()[0], and a number outside
        // the constants' range throws ArrayIndexOutOfBoundsException.
        object.setPriceType(PriceType.values()[cursor.getInt(mPriceTypeIndex)]);
      }
      if (mDefaultTaxRatesIndex >= 0) {
        object.setDefaultTaxRates(cursor.getInt(mDefaultTaxRatesIndex) == 1);
      }
      // Cost and quantity check isNull, so a NULL column leaves the field unset instead of
      // becoming 0.
      if (mCostIndex >= 0 && !cursor.isNull(mCostIndex)) {
        object.setCost(cursor.getLong(mCostIndex));
      }
      if (mSkuIndex >= 0) {
        String sku = cursor.getString(mSkuIndex);
        if (sku != null) {
          object.setSku(sku);
        }
      }
      if (mItemGroupUuidIndex >= 0) {
        final String itemGroupUuid = cursor.getString(mItemGroupUuidIndex);
        // isEmpty rejects both null and the empty string, so no reference with a blank id is
        // created.
        if (!TextUtils.isEmpty(itemGroupUuid)) {
          object.setItemGroup(new Reference().setId(itemGroupUuid));
        }
      }
      if (mHiddenIndex >= 0) {
        object.setHidden(cursor.getInt(mHiddenIndex) == 1);
      }
      if (mIsRevenueIndex >= 0) {
        object.setIsRevenue(cursor.getInt(mIsRevenueIndex) == 1);
      }
      if (mQuantityIndex >= 0 && !cursor.isNull(mQuantityIndex)) {
        object.setItemStock(new ItemStock().setQuantity(cursor.getDouble(mQuantityIndex)));
      }

      if (binder != null) {
        // These calls use the id set above, so they rely on the uuid column; each one is a
        // separate service call for every row.
        object.setTaxRates(binder.getTaxRatesForItem(object.getId(), null));
        object.setModifierGroups(binder.getModifierGroupsForItem(object.getId(), null));
        object.setTags(binder.getTagsForItem(object.getId(), null));
      }

      // Categories are matched by scanning every category's item list. With A listing items i1 and
      // i2 and B listing i3, item i1 gets [A]; a category that lists the item twice is added
      // twice. With no categories loaded, the field stays unset.
      if (allCategories != null && allCategories.size() > 0) {
        List<Category> itemCategories = new ArrayList<Category>();
        for (Category category : allCategories) {
          List<String> itemsInCategoryStr = Utils.refListToStringIdList(category.getItems());
          for (String itemInCategory : itemsInCategoryStr) {
            if (itemInCategory.equals(object.getId())) {
              itemCategories.add(category);
            }
          }
        }
        object.setCategories(itemCategories);
      }

      object.resetChangeLog();
      return object;
    }
    /**
     * Cached column indices: -1 on mUuidIndex means not yet resolved, and after resolution -1 on
     * any index means the cursor lacks that column.
     */
    private int mUuidIndex = -1;
    private int mNameIndex;
    private int mAlternateNameIndex;
    private int mCodeIndex;
    private int mUnitNameIndex;
    private int mPriceIndex;
    private int mPriceTypeIndex;
    private int mDefaultTaxRatesIndex;
    private int mCostIndex;
    private int mSkuIndex;
    private int mItemGroupUuidIndex;
    private int mHiddenIndex;
    private int mIsRevenueIndex;
    private int mQuantityIndex;
    /**
     * Categories searched to fill each item's category list; that step is skipped while this is
     * null or empty.
     */
    private List<Category> allCategories;

  }

  /***********************************************************************************************/
  /*************************                Discounts                 *****************************/
  /***********************************************************************************************/

  public static final Projection DISCOUNT_PROJECTION = Projection.builder()
      .select("_id")
      .select("uuid").as("id")
      .select("name")
      .select("amount")
      .select("percentage")
      .build();

  /**
   * Combines Discount's JSON creator with DISCOUNT_PROJECTION, in which the uuid column is
   * selected under the name id.
   */
  public static final CloverContentType<Discount> DISCOUNT_CONTENT_TYPE
      = new CloverContentType<Discount>(Discount.JSON_CREATOR, DISCOUNT_PROJECTION);
}
