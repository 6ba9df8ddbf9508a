// Stand-in for the engine app's inventory provider: authority com.calvotro.inventory, SQLite-backed.
package com.calvotro.engine.providers;

import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteQueryBuilder;
import android.net.Uri;
import android.os.Bundle;

/**
 * The merchant's inventory: items, categories (with their item uuids in "items"), item groups and
 * stock, variants' options, modifier groups and modifiers, tax rates, discounts and tags.
 * modifiers_for_item/ITEM gives one row per modifier of the item's groups (only the groups shown
 * by default or required with show_by_default=true); the "getCount" call counts the items.
 */
public class InventoryProvider extends TableProvider {
  public static final String AUTHORITY = "com.calvotro.inventory";

  private static final String MODIFIERS_FOR_ITEM_TABLES = "item_modifier_group"
      + " JOIN modifier_group ON modifier_group.uuid=item_modifier_group.group_id"
      + " JOIN modifier ON modifier.group_id=modifier_group.uuid";
  private static final String[] MODIFIERS_FOR_ITEM_COLUMNS = {
      "modifier._id AS _id",
      "modifier_group.uuid AS modifier_group_uuid",
      "modifier_group.name AS modifier_group_name",
      "modifier_group.min_required AS modifier_group_min_required",
      "modifier_group.max_allowed AS modifier_group_max_allowed",
      "modifier_group.show_by_default AS modifier_group_show_by_default",
      "modifier.uuid AS modifier_uuid",
      "modifier.name AS modifier_name",
      "modifier.alternate_name AS modifier_alternate_name",
      "modifier.price AS modifier_price",
  };

  private final int taxRate;
  private final int modifiersForItem;

  public InventoryProvider() {
    super(AUTHORITY);
    serve("item", "item");
    serve("category", "category_with_items", "category");
    serve("item_group", "item_group");
    serve("item_stock", "item_stock");
    serve("option", "option");
    serve("item_option", "item_option");
    serve("modifier_group", "modifier_group");
    serve("modifier", "modifier");
    serve("item_modifier_group", "item_modifier_group");
    taxRate = serve("tax_rate", "tax_rate");
    serve("tax_rates_for_item", "tax_rates_for_item", null);
    serve("discount", "discount");
    serve("tag", "tag");
    serve("item_tag", "item_tag");
    modifiersForItem = serve("modifiers_for_item/*", null, null);
  }

  /** Tax rates selected by item_uuid are the rates that apply to that item. */
  @Override
  protected String queryTable(int code, String selection) {
    if (code == taxRate && selection != null && selection.contains("item_uuid")) {
      return "tax_rates_for_item";
    }
    return super.queryTable(code, selection);
  }

  @Override
  public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
    if (match(uri) != modifiersForItem) {
      return super.query(uri, projection, selection, selectionArgs, sortOrder);
    }
    String where = "item_modifier_group.item_id=?";
    if (Boolean.parseBoolean(uri.getQueryParameter("show_by_default"))) {
      where += " AND (modifier_group.show_by_default=1 OR modifier_group.min_required>0)";
    }
    if (selection != null) {
      where += " AND (" + selection + ")";
    }
    String[] args = new String[1 + (selectionArgs != null ? selectionArgs.length : 0)];
    args[0] = uri.getLastPathSegment();
    if (selectionArgs != null) {
      System.arraycopy(selectionArgs, 0, args, 1, selectionArgs.length);
    }
    // each group's modifiers stay together, in their own order
    String order = (sortOrder != null ? sortOrder + ", " : "") + "modifier_group.uuid, modifier.sort_order, modifier.name";
    SQLiteQueryBuilder builder = new SQLiteQueryBuilder();
    builder.setTables(MODIFIERS_FOR_ITEM_TABLES);
    return watch(builder.query(db(), projection != null ? projection : MODIFIERS_FOR_ITEM_COLUMNS, where, args,
        null, null, order));
  }

  @Override
  public Bundle call(String method, String arg, Bundle extras) {
    if ("getCount".equals(method)) {
      Bundle result = new Bundle();
      result.putInt("count", (int) DatabaseUtils.queryNumEntries(db(), "item"));
      return result;
    }
    return super.call(method, arg, extras);
  }
}
