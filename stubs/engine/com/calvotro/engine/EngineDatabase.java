// Stand-in for the engine app's database: the tables its providers serve, with a small sample merchant.
package com.calvotro.engine;

import android.content.ContentValues;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * In-memory SQLite database of the engine stand-in. Tables carry the columns the app's SQL and
 * cursor reads name; views give the joins the app queries. onCreate fills in the sample merchant:
 * categories, items of each price type, an item group with variants, modifier groups, tax rates,
 * discounts, a service charge, employees with PINs, printers and the merchant's device settings.
 * (The merchant's properties, with its order types and tenders, are the merchant service's.)
 */
public class EngineDatabase extends SQLiteOpenHelper {
  public static final String ACCOUNT_NAME = "merchant@example.com";
  public static final String MERCHANT_ID = "SAMPLEMERCHNT";
  public static final String DEVICE_ID = "SAMPLEDEVICE1";
  public static final String AUTH_TOKEN = "sample-auth-token";

  public static final String CAT_FOOD = "CAT-FOOD";
  public static final String CAT_DRINKS = "CAT-DRINKS";
  public static final String CAT_DELI = "CAT-DELI";
  public static final String CAT_MERCH = "CAT-MERCH";

  public static final String ITEM_BURGER = "ITEM-BURGER";
  public static final String ITEM_FRIES = "ITEM-FRIES";
  public static final String ITEM_OPEN_FOOD = "ITEM-OPEN-FOOD";
  public static final String ITEM_COFFEE = "ITEM-COFFEE";
  public static final String ITEM_WATER = "ITEM-WATER";
  public static final String ITEM_CHEESE = "ITEM-CHEESE";
  public static final String ITEM_TSHIRT_S = "ITEM-TSHIRT-S";
  public static final String ITEM_TSHIRT_M = "ITEM-TSHIRT-M";
  public static final String ITEM_TSHIRT_L = "ITEM-TSHIRT-L";
  public static final String ITEM_GROUP_TSHIRT = "GROUP-TSHIRT";

  public static final String MG_COOKING = "MG-COOKING";
  public static final String MG_TOPPINGS = "MG-TOPPINGS";
  public static final String MG_MILK = "MG-MILK";

  public static final String TAX_SALES = "TAX-SALES";
  public static final String TAX_DRINK = "TAX-DRINK";
  public static final String DISCOUNT_PERCENT = "DISC-10PCT";
  public static final String DISCOUNT_AMOUNT = "DISC-2OFF";
  public static final String SERVICE_CHARGE = "SC-SERVICE";
  public static final String TAG_KITCHEN = "TAG-KITCHEN";
  public static final String TAG_BAR = "TAG-BAR";

  public static final String EMPLOYEE_ADMIN = "EMP-ADMIN";
  public static final String EMPLOYEE_ADMIN_PIN = "123456";
  public static final String EMPLOYEE_STAFF = "EMP-STAFF";
  public static final String EMPLOYEE_STAFF_PIN = "567890";

  public static final String PRINTER_RECEIPT = "PRN-RECEIPT";
  public static final String PRINTER_KITCHEN = "PRN-KITCHEN";

  private static final String[] SCHEMA = {
      // inventory (com.calvotro.inventory)
      "CREATE TABLE category (_id INTEGER PRIMARY KEY, uuid TEXT UNIQUE, name TEXT, sort_order INTEGER)",
      "CREATE TABLE category_item (_id INTEGER PRIMARY KEY, category_uuid TEXT, item_uuid TEXT)",
      "CREATE TABLE item (_id INTEGER PRIMARY KEY, uuid TEXT UNIQUE, name TEXT, alternate_name TEXT, code TEXT,"
          + " sku TEXT, unit_name TEXT, price INTEGER, price_type INTEGER DEFAULT 0, default_tax_rates INTEGER DEFAULT 1,"
          + " taxable INTEGER DEFAULT 1, cost INTEGER, item_group_uuid TEXT, hidden INTEGER DEFAULT 0,"
          + " is_revenue INTEGER DEFAULT 1)",
      "CREATE TABLE item_group (_id INTEGER PRIMARY KEY, uuid TEXT UNIQUE, name TEXT)",
      "CREATE TABLE item_stock (_id INTEGER PRIMARY KEY, item_uuid TEXT UNIQUE, quantity REAL)",
      "CREATE TABLE attribute (_id INTEGER PRIMARY KEY, uuid TEXT UNIQUE, name TEXT, item_group_uuid TEXT)",
      "CREATE TABLE option (_id INTEGER PRIMARY KEY, uuid TEXT UNIQUE, name TEXT, attribute_uuid TEXT)",
      "CREATE TABLE item_option (_id INTEGER PRIMARY KEY, item_uuid TEXT, option_uuid TEXT)",
      "CREATE TABLE modifier_group (_id INTEGER PRIMARY KEY, uuid TEXT UNIQUE, name TEXT, min_required INTEGER,"
          + " max_allowed INTEGER, show_by_default INTEGER DEFAULT 0, sort_order INTEGER)",
      "CREATE TABLE modifier (_id INTEGER PRIMARY KEY, uuid TEXT UNIQUE, name TEXT, alternate_name TEXT,"
          + " price INTEGER DEFAULT 0, group_id TEXT, sort_order INTEGER)",
      "CREATE TABLE item_modifier_group (_id INTEGER PRIMARY KEY, item_id TEXT, group_id TEXT)",
      "CREATE TABLE tax_rate (_id INTEGER PRIMARY KEY, uuid TEXT UNIQUE, name TEXT, rate INTEGER, is_default INTEGER DEFAULT 0)",
      "CREATE TABLE item_tax_rate (_id INTEGER PRIMARY KEY, item_uuid TEXT, tax_rate_uuid TEXT)",
      "CREATE TABLE discount (_id INTEGER PRIMARY KEY, uuid TEXT UNIQUE, name TEXT, amount INTEGER, percentage INTEGER)",
      "CREATE TABLE tag (_id INTEGER PRIMARY KEY, uuid TEXT UNIQUE, name TEXT)",
      "CREATE TABLE item_tag (_id INTEGER PRIMARY KEY, item_uuid TEXT, tag_uuid TEXT)",
      "CREATE TABLE printer_tag (_id INTEGER PRIMARY KEY, tag_uuid TEXT, printer_uid TEXT)",
      // a category row with its item uuids, comma-separated in the category's order
      "CREATE VIEW category_with_items AS SELECT category.*, COALESCE((SELECT group_concat(item_uuid, ',')"
          + " FROM category_item WHERE category_item.category_uuid=category.uuid), '') AS items FROM category",
      // the rates that apply to each item: its own links, plus the default rates when it uses them
      "CREATE VIEW tax_rates_for_item AS SELECT tax_rate.*, item_tax_rate.item_uuid AS item_uuid FROM tax_rate"
          + " JOIN item_tax_rate ON item_tax_rate.tax_rate_uuid=tax_rate.uuid"
          + " UNION SELECT tax_rate.*, item.uuid AS item_uuid FROM tax_rate, item"
          + " WHERE tax_rate.is_default=1 AND item.default_tax_rates=1",
      // merchant (com.calvotro.merchants)
      "CREATE TABLE employees (_id INTEGER PRIMARY KEY, id TEXT UNIQUE, name TEXT, nickname TEXT, email TEXT,"
          + " pin TEXT, role TEXT, is_owner INTEGER DEFAULT 0, active INTEGER DEFAULT 0)",
      "CREATE TABLE permissions (_id INTEGER PRIMARY KEY, name TEXT, package_name TEXT, role TEXT)",
      "CREATE TABLE localproperties (_id INTEGER PRIMARY KEY, name TEXT UNIQUE, value TEXT)",
      "CREATE TABLE service_charge (_id INTEGER PRIMARY KEY, id TEXT UNIQUE, name TEXT, enabled INTEGER,"
          + " percentage INTEGER, percentageDecimal INTEGER)",
      // settings (com.calvotro.settings)
      "CREATE TABLE settings_merchant (_id INTEGER PRIMARY KEY, name TEXT UNIQUE, value TEXT)",
      "CREATE TABLE settings_config (_id INTEGER PRIMARY KEY, name TEXT UNIQUE, value TEXT)",
      // printers (com.calvotro.printers)
      "CREATE TABLE printer (_id INTEGER PRIMARY KEY, uuid TEXT UNIQUE, name TEXT, type TEXT,"
          + " supports_cash_drawer INTEGER DEFAULT 0, mac TEXT, ip TEXT)",
      "CREATE TABLE printer_category (_id INTEGER PRIMARY KEY, printer_uuid TEXT, category TEXT)",
      "CREATE VIEW device_categories AS SELECT printer._id AS _id, printer.uuid AS uuid, printer.name AS name,"
          + " printer.type AS type, printer.supports_cash_drawer AS supports_cash_drawer, printer.mac AS mac,"
          + " printer.ip AS ip, printer_category.category AS category"
          + " FROM printer JOIN printer_category ON printer_category.printer_uuid=printer.uuid",
      // queues and logs written by the app
      "CREATE TABLE tasks (_id INTEGER PRIMARY KEY, modified_time INTEGER, parent INTEGER, state INTEGER,"
          + " method TEXT, post_data TEXT, uri TEXT, num_tries INTEGER DEFAULT 0, obj_type INTEGER, obj_key TEXT,"
          + " obj_extra TEXT, encrypt INTEGER, request_time INTEGER, request_id TEXT, account_id TEXT,"
          + " requestor TEXT, deferred INTEGER DEFAULT 0)",
      "CREATE TABLE counter (_id INTEGER PRIMARY KEY, name TEXT UNIQUE, value INTEGER, tags TEXT)",
      "CREATE TABLE metric (_id INTEGER PRIMARY KEY, name TEXT, value INTEGER, tags TEXT)",
      "CREATE TABLE analytics (_id INTEGER PRIMARY KEY, uuid TEXT, json TEXT)",
      "CREATE TABLE cash_events (_id INTEGER PRIMARY KEY, type TEXT, timestamp INTEGER, amount_change INTEGER,"
          + " total INTEGER, employee_id TEXT, note TEXT)",
      "CREATE TABLE cardread (_id INTEGER PRIMARY KEY, uuid TEXT UNIQUE, time INTEGER, processed INTEGER DEFAULT 0)",
  };

  public EngineDatabase(Context context) {
    super(context, null, null, 1);
  }

  @Override
  public void onCreate(SQLiteDatabase db) {
    for (String sql : SCHEMA) {
      db.execSQL(sql);
    }
    addSampleData(db);
  }

  @Override
  public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
  }

  private static void addSampleData(SQLiteDatabase db) {
    // tax rates, scaled by 1e7: 8.25% = 825000
    row(db, "tax_rate", "uuid", TAX_SALES, "name", "Sales Tax", "rate", 825000L, "is_default", 1);
    row(db, "tax_rate", "uuid", TAX_DRINK, "name", "Drink Tax", "rate", 200000L, "is_default", 0);

    // items: price_type is the PriceType ordinal (0 FIXED, 1 VARIABLE, 2 PER_UNIT), prices in cents
    item(db, ITEM_BURGER, "Burger", 899L, 0, null, "1001", "BUR-1", 1);
    item(db, ITEM_FRIES, "Fries", 349L, 0, null, "1002", "FRI-1", 1);
    item(db, ITEM_OPEN_FOOD, "Open Food", 0L, 1, null, "1003", null, 1);
    item(db, ITEM_COFFEE, "Coffee", 250L, 0, null, "2001", "COF-1", 1);
    item(db, ITEM_WATER, "Water", 150L, 0, null, "2002", "WAT-1", 0);
    item(db, ITEM_CHEESE, "Cheddar Cheese", 1299L, 2, "lb", "3001", "CHE-1", 1);
    item(db, ITEM_TSHIRT_S, "T-Shirt Small", 1500L, 0, null, "4001", "TSH-S", 1);
    item(db, ITEM_TSHIRT_M, "T-Shirt Medium", 1500L, 0, null, "4002", "TSH-M", 1);
    item(db, ITEM_TSHIRT_L, "T-Shirt Large", 1700L, 0, null, "4003", "TSH-L", 1);
    row(db, "item_tax_rate", "item_uuid", ITEM_COFFEE, "tax_rate_uuid", TAX_DRINK);

    // item group with its variants: attribute Size with one option per item
    row(db, "item_group", "uuid", ITEM_GROUP_TSHIRT, "name", "T-Shirt");
    row(db, "attribute", "uuid", "ATTR-SIZE", "name", "Size", "item_group_uuid", ITEM_GROUP_TSHIRT);
    String[][] sizes = {{"OPT-S", "Small", ITEM_TSHIRT_S}, {"OPT-M", "Medium", ITEM_TSHIRT_M}, {"OPT-L", "Large", ITEM_TSHIRT_L}};
    for (String[] size : sizes) {
      row(db, "option", "uuid", size[0], "name", size[1], "attribute_uuid", "ATTR-SIZE");
      row(db, "item_option", "item_uuid", size[2], "option_uuid", size[0]);
      ContentValues v = new ContentValues();
      v.put("item_group_uuid", ITEM_GROUP_TSHIRT);
      db.update("item", v, "uuid=?", new String[] {size[2]});
    }

    // stock
    row(db, "item_stock", "item_uuid", ITEM_TSHIRT_S, "quantity", 10.0);
    row(db, "item_stock", "item_uuid", ITEM_TSHIRT_M, "quantity", 8.0);
    row(db, "item_stock", "item_uuid", ITEM_TSHIRT_L, "quantity", 5.0);
    row(db, "item_stock", "item_uuid", ITEM_CHEESE, "quantity", 25.5);

    // categories, items in display order
    category(db, CAT_FOOD, "Food", 1, ITEM_BURGER, ITEM_FRIES, ITEM_OPEN_FOOD);
    category(db, CAT_DRINKS, "Drinks", 2, ITEM_COFFEE, ITEM_WATER);
    category(db, CAT_DELI, "Deli", 3, ITEM_CHEESE);
    category(db, CAT_MERCH, "Merchandise", 4, ITEM_TSHIRT_S, ITEM_TSHIRT_M, ITEM_TSHIRT_L);

    // modifier groups: Cooking needs exactly one choice, Toppings at most three, Milk at most one
    row(db, "modifier_group", "uuid", MG_COOKING, "name", "Cooking", "min_required", 1, "max_allowed", 1,
        "show_by_default", 1, "sort_order", 1);
    row(db, "modifier_group", "uuid", MG_TOPPINGS, "name", "Toppings", "max_allowed", 3, "show_by_default", 0,
        "sort_order", 2);
    row(db, "modifier_group", "uuid", MG_MILK, "name", "Milk", "max_allowed", 1, "show_by_default", 0,
        "sort_order", 1);
    modifier(db, "MOD-RARE", "Rare", 0L, MG_COOKING, 1);
    modifier(db, "MOD-MEDIUM", "Medium", 0L, MG_COOKING, 2);
    modifier(db, "MOD-WELL", "Well Done", 0L, MG_COOKING, 3);
    modifier(db, "MOD-CHEESE", "Cheese", 100L, MG_TOPPINGS, 1);
    modifier(db, "MOD-BACON", "Bacon", 150L, MG_TOPPINGS, 2);
    modifier(db, "MOD-AVOCADO", "Avocado", 200L, MG_TOPPINGS, 3);
    modifier(db, "MOD-WHOLE", "Whole Milk", 0L, MG_MILK, 1);
    modifier(db, "MOD-OAT", "Oat Milk", 50L, MG_MILK, 2);
    modifier(db, "MOD-SOY", "Soy Milk", 50L, MG_MILK, 3);
    row(db, "item_modifier_group", "item_id", ITEM_BURGER, "group_id", MG_COOKING);
    row(db, "item_modifier_group", "item_id", ITEM_BURGER, "group_id", MG_TOPPINGS);
    row(db, "item_modifier_group", "item_id", ITEM_COFFEE, "group_id", MG_MILK);

    // discounts: amounts are negative cents, percentages whole percent
    row(db, "discount", "uuid", DISCOUNT_PERCENT, "name", "10% Off", "percentage", 10L);
    row(db, "discount", "uuid", DISCOUNT_AMOUNT, "name", "$2 Off", "amount", -200L);

    // tags; the kitchen tag routes items to the order printer
    row(db, "tag", "uuid", TAG_KITCHEN, "name", "Kitchen");
    row(db, "tag", "uuid", TAG_BAR, "name", "Bar");
    for (String item : new String[] {ITEM_BURGER, ITEM_FRIES, ITEM_OPEN_FOOD}) {
      row(db, "item_tag", "item_uuid", item, "tag_uuid", TAG_KITCHEN);
    }
    row(db, "item_tag", "item_uuid", ITEM_COFFEE, "tag_uuid", TAG_BAR);
    row(db, "printer_tag", "tag_uuid", TAG_KITCHEN, "printer_uid", PRINTER_KITCHEN);

    // printers: a receipt printer with a cash drawer and a kitchen (order) printer
    row(db, "printer", "uuid", PRINTER_RECEIPT, "name", "Front Receipt Printer", "type", "STAR_TSP100_ETHERNET",
        "supports_cash_drawer", 1, "ip", "127.0.0.1");
    row(db, "printer", "uuid", PRINTER_KITCHEN, "name", "Kitchen Printer", "type", "STAR_TSP700_ETHERNET_ORDER",
        "supports_cash_drawer", 0, "ip", "127.0.0.2");
    row(db, "printer_category", "printer_uuid", PRINTER_RECEIPT, "category", "RECEIPT");
    row(db, "printer_category", "printer_uuid", PRINTER_KITCHEN, "category", "ORDER");

    // employees: the admin is the one logged in
    row(db, "employees", "id", EMPLOYEE_ADMIN, "name", "Alex Admin", "nickname", "Alex", "email", "alex@example.com",
        "pin", EMPLOYEE_ADMIN_PIN, "role", "ADMIN", "is_owner", 1, "active", 1);
    row(db, "employees", "id", EMPLOYEE_STAFF, "name", "Sam Staff", "nickname", "Sam", "email", "sam@example.com",
        "pin", EMPLOYEE_STAFF_PIN, "role", "EMPLOYEE", "is_owner", 0, "active", 0);
    for (String permission : new String[] {"REFUND_PAYMENTS", "OPEN_CASH_DRAWER_MANUALLY", "EDIT_ORDER_DISCOUNTS"}) {
      row(db, "permissions", "name", permission, "role", "ADMIN");
      row(db, "permissions", "name", permission, "role", "MANAGER");
    }
    row(db, "localproperties", "name", "isTesting", "value", "false");
    row(db, "service_charge", "id", SERVICE_CHARGE, "name", "Service Charge", "enabled", 1, "percentage", 10L,
        "percentageDecimal", 100000L);

    // device settings of the merchant
    row(db, "settings_merchant", "name", "merchant_id", "value", MERCHANT_ID);
    row(db, "settings_merchant", "name", "device_id", "value", DEVICE_ID);
    row(db, "settings_merchant", "name", "auth_token", "value", AUTH_TOKEN);
    row(db, "settings_merchant", "name", "device_registered", "value", "1");
  }

  private static void item(SQLiteDatabase db, String uuid, String name, long price, int priceType, String unitName,
      String code, String sku, int defaultTaxRates) {
    row(db, "item", "uuid", uuid, "name", name, "price", price, "price_type", priceType, "unit_name", unitName,
        "code", code, "sku", sku, "default_tax_rates", defaultTaxRates, "taxable", defaultTaxRates);
  }

  private static void category(SQLiteDatabase db, String uuid, String name, int sortOrder, String... items) {
    row(db, "category", "uuid", uuid, "name", name, "sort_order", sortOrder);
    for (String item : items) {
      row(db, "category_item", "category_uuid", uuid, "item_uuid", item);
    }
  }

  private static void modifier(SQLiteDatabase db, String uuid, String name, long price, String group, int sortOrder) {
    row(db, "modifier", "uuid", uuid, "name", name, "price", price, "group_id", group, "sort_order", sortOrder);
  }

  /** Inserts one row from column/value pairs; a null value stores NULL. */
  private static void row(SQLiteDatabase db, String table, Object... pairs) {
    ContentValues values = new ContentValues();
    for (int i = 0; i + 1 < pairs.length; i += 2) {
      String column = (String) pairs[i];
      Object value = pairs[i + 1];
      if (value == null) {
        values.putNull(column);
      } else if (value instanceof Long) {
        values.put(column, (Long) value);
      } else if (value instanceof Integer) {
        values.put(column, (Integer) value);
      } else if (value instanceof Double) {
        values.put(column, (Double) value);
      } else {
        values.put(column, value.toString());
      }
    }
    db.insertOrThrow(table, "_id", values);
  }
}
