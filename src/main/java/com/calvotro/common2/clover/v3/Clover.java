/*
 * A record whose fields live in a JSONObject and are read through typed getters that parse lazily
 * and cache the result. Each getter calls cacheGet with a CacheKey, and populateCache checks the
 * JSON for a key named like the enum constant; if present, the constant's extractValue calls the
 * matching private extract method. Parsed values, and the fact that a key is absent, are
 * remembered in two arrays indexed by enum ordinal, so the JSON is read at most once per field.
 * validate checks the getter results against Constraints. writeToParcel writes the JSON followed
 * by two Bundles, and CREATOR must read them back in that same order.
 */
package com.calvotro.common2.clover.v3;

import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;

import com.calvotro.sdk.JSONifiable;
import com.calvotro.sdk.v3.JsonParcelHelper;
import com.calvotro.sdk.v3.Validator;
import com.calvotro.sdk.v3.base.Address;
import com.calvotro.sdk.v3.base.Reference;
import com.calvotro.sdk.v3.base.Tender;
import com.calvotro.sdk.v3.employees.Employee;
import com.calvotro.sdk.v3.employees.Shift;
import com.calvotro.sdk.v3.inventory.Item;
import com.calvotro.sdk.v3.inventory.ModifierGroup;
import com.calvotro.sdk.v3.inventory.Tag;
import com.calvotro.sdk.v3.inventory.TaxRate;
import com.calvotro.sdk.v3.merchant.MerchantPlan;
import com.calvotro.sdk.v3.merchant.MerchantProperties;
import com.calvotro.sdk.v3.merchant.TipSuggestion;
import com.calvotro.sdk.v3.order.Order;
import com.calvotro.sdk.v3.order.OrderType;
import com.calvotro.sdk.v3.payments.Payment;
import com.calvotro.sdk.v3.printer.Printer;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public final class Clover implements android.os.Parcelable, JSONifiable, Validator {

  /**
   * Backing store for every field; stays null until set by the constructor or created empty by
   * getJSONObject.
   */
  private JSONObject jsonObject = null;

  /**
   * Set only by CREATOR when reading a Parcel and written back by writeToParcel; a newly
   * constructed instance leaves it null.
   */
  private Bundle bundle = null;

  private Bundle changeLog = null;

  /**
   * Parallel arrays indexed by CacheKey ordinal; cacheState 0 means not looked up yet, 1 means the
   * key was absent, 2 means cache holds the extracted value (possibly null for a JSON null).
   */
  private Object[] cache = null;
  /**
   * Cached states are never reset, so edits made to the JSONObject after a field is first read do
   * not show up in that getter.
   */
  private byte[] cacheState = null;

  /**
   * Returns null both when the key is missing and when its JSON value is null.
   */
  public String getId() { return cacheGet(CacheKey.id); }
  public String getName() { return cacheGet(CacheKey.name); }
  public Employee getOwner() { return cacheGet(CacheKey.owner); }
  public String getPhoneNumber() { return cacheGet(CacheKey.phoneNumber); }
  public String getWebsite() { return cacheGet(CacheKey.website); }

  /**
   * With no JSON, the first getter call creates an empty JSONObject, so every getter returns null.
   */
  public Clover() {
  }

  /**
   * Public constructor, but you probably want to use a {@linkplain JSONifiable.Creator CREATOR} object.
   *
   * @param jsonObject initial data object, or null for a new object
   */
  public Clover(JSONObject jsonObject) {
    // Keeps the caller's object itself rather than a copy, so outside edits are seen by fields
    // that have not been read yet.
    this.jsonObject = jsonObject;
  }

  /**
   * The unchecked cast lets each getter pick T from its return type; a getter whose type does not
   * match the extract method would fail with ClassCastException in the caller.
   */
  private <T> T cacheGet(CacheKey key) {
    int ordinal = key.ordinal();
    populateCache(ordinal);
    // we have an extra variable here to avoid a (redundant) checkcast instruction
    T rval = (T)cache[ordinal];
    return rval;
  }

  /**
   * Both arrays are allocated together on first use, sized from CacheKey.values() (23 keys), so
   * adding a constant needs no other size change.
   */
  private void populateCache(int ordinal) {
    if (cache == null) {
      int count = CacheKey.values().length;
      cache = new Object[count];
      cacheState = new byte[count];
    }

    // Only state 0 triggers a lookup; both outcomes are sticky, so a missing key is not checked
    // again.
    if (cacheState[ordinal] == 0) {
      CacheKey key = CacheKey.values()[ordinal];

      // Relies on each enum constant's name matching its JSON key exactly; renaming a constant
      // would make the field always read as absent.
      if (this.getJSONObject().has(key.name())) {
        // has() is true for an explicit JSON null too, in which case the extract method returns
        // null and state 2 caches that null.
        Object value = key.extractValue(this);
        cache[ordinal] = value;
        cacheState[ordinal] = 2;
      } else {
        cacheState[ordinal] = 1;
      }
    }
  }

  /**
   * @return The internal JSONObject representation of this object.
   */
  @Override
  public JSONObject getJSONObject() {
    // Guarantees a non-null result, which populateCache and all extract methods depend on.
    if (jsonObject == null) {
      jsonObject = new JSONObject();
    }
    return jsonObject;
  }

  /**
   * Throws errors if fields do not meet the constraints imposed by this class.
   * These include: maximum string length and nullability.
   *
   */
  public void validate() {
    {
      String data = getId();
      if (data != null) {
        int length = data.length();
        // A limit of 0 or less would switch the length check off; with 13 here, a 14-character id
        // throws.
        if ((Constraints.ID_MAX_LEN > 0) && length > Constraints.ID_MAX_LEN) {
          throw new IllegalArgumentException("Maximum string length exceeded for 'id'");
        }
      }
    }

    {
      String data = getName();
      // Missing and JSON-null names both fail, since getName returns null for each.
      if (Constraints.NAME_IS_REQUIRED && data == null) {
        throw new IllegalArgumentException("'name' is required to be non-null");
      }
      if (data != null) {
        int length = data.length();
        // Length is String.length(); a 128-character name exceeds the 127 limit and throws.
        if ((Constraints.NAME_MAX_LEN > 0) && length > Constraints.NAME_MAX_LEN) {
          throw new IllegalArgumentException("Maximum string length exceeded for 'name'");
        }
      }
    }

    {
      // Only presence is checked; the Employee's own fields are not validated here.
      Employee data = getOwner();
      if (Constraints.OWNER_IS_REQUIRED && data == null) {
        throw new IllegalArgumentException("'owner' is required to be non-null");
      }
    }

    {
      String data = getPhoneNumber();
      if (data != null) {
        int length = data.length();
        // With a limit of 21, a 22-character phone number throws.
        if ((Constraints.PHONENUMBER_MAX_LEN > 0) && length > Constraints.PHONENUMBER_MAX_LEN) {
          throw new IllegalArgumentException("Maximum string length exceeded for 'phoneNumber'");
        }
      }
    }

    {
      String data = getWebsite();
      if (data != null) {
        int length = data.length();
        if ((Constraints.WEBSITE_MAX_LEN > 0) && length > Constraints.WEBSITE_MAX_LEN) {
          throw new IllegalArgumentException("Maximum string length exceeded for 'website'");
        }
      }
    }

  }

  /**
   * Ordinals index the cache arrays and constant names double as JSON keys, so each constant must
   * be spelled like its field in the JSON.
   */
  private enum CacheKey {
    id {
      @Override
      public Object extractValue(Clover instance) { return instance.extractId(); }
    },
    name {
      @Override
      public Object extractValue(Clover instance) { return instance.extractName(); }
    },
    owner {
      @Override
      public Object extractValue(Clover instance) { return instance.extractOwner(); }
    },
    address {
      @Override
      public Object extractValue(Clover instance) { return instance.extractAddress(); }
    },
    phoneNumber {
      @Override
      public Object extractValue(Clover instance) { return instance.extractPhoneNumber(); }
    },
    website {
      @Override
      public Object extractValue(Clover instance) { return instance.extractWebsite(); }
    },
    createdTime {
      @Override
      public Object extractValue(Clover instance) { return instance.extractCreatedTime(); }
    },
    merchantPlan {
      @Override
      public Object extractValue(Clover instance) { return instance.extractMerchantPlan(); }
    },
    properties {
      @Override
      public Object extractValue(Clover instance) { return instance.extractProperties(); }
    },
    gateway {
      @Override
      public Object extractValue(Clover instance) { return instance.extractGateway(); }
    },
    tipSuggestions {
      @Override
      public Object extractValue(Clover instance) { return instance.extractTipSuggestions(); }
    },
    employees {
      @Override
      public Object extractValue(Clover instance) { return instance.extractEmployees(); }
    },
    items {
      @Override
      public Object extractValue(Clover instance) { return instance.extractItems(); }
    },
    tags {
      @Override
      public Object extractValue(Clover instance) { return instance.extractTags(); }
    },
    tenders {
      @Override
      public Object extractValue(Clover instance) { return instance.extractTenders(); }
    },
    shifts {
      @Override
      public Object extractValue(Clover instance) { return instance.extractShifts(); }
    },
    orders {
      @Override
      public Object extractValue(Clover instance) { return instance.extractOrders(); }
    },
    payments {
      @Override
      public Object extractValue(Clover instance) { return instance.extractPayments(); }
    },
    taxRates {
      @Override
      public Object extractValue(Clover instance) { return instance.extractTaxRates(); }
    },
    printers {
      @Override
      public Object extractValue(Clover instance) { return instance.extractPrinters(); }
    },
    modifierGroups {
      @Override
      public Object extractValue(Clover instance) { return instance.extractModifierGroups(); }
    },
    orderTypes {
      @Override
      public Object extractValue(Clover instance) { return instance.extractOrderTypes(); }
    },
    reseller {
      @Override
      public Object extractValue(Clover instance) { return instance.extractReseller(); }
    };

    /**
     * Each constant overrides this to call its own extract method on the given instance.
     */
    public abstract Object extractValue(Clover instance);
  }

  /**
   * Static constraints on field length and nullability as constants are here.
   */
  public interface Constraints {
    /**
     * Length limits are counts of Java chars and are read only by validate; REQUIRED flags decide
     * whether a null value throws there.
     */
    boolean ID_IS_REQUIRED = false;
    long ID_MAX_LEN = 13;
    boolean NAME_IS_REQUIRED = true;
    long NAME_MAX_LEN = 127;
    boolean OWNER_IS_REQUIRED = true;
    boolean ADDRESS_IS_REQUIRED = false;
    boolean PHONENUMBER_IS_REQUIRED = false;
    long PHONENUMBER_MAX_LEN = 21;
    boolean WEBSITE_IS_REQUIRED = false;
    long WEBSITE_MAX_LEN = 255;
    boolean CREATEDTIME_IS_REQUIRED = false;
    boolean PROPERTIES_IS_REQUIRED = false;
    boolean GATEWAY_IS_REQUIRED = false;
    boolean TIPSUGGESTIONS_IS_REQUIRED = false;
    boolean EMPLOYEES_IS_REQUIRED = false;
    boolean ITEMS_IS_REQUIRED = false;
    boolean TAGS_IS_REQUIRED = false;
    boolean TENDERS_IS_REQUIRED = false;
    boolean SHIFTS_IS_REQUIRED = false;
    boolean ORDERS_IS_REQUIRED = false;
    boolean PAYMENTS_IS_REQUIRED = false;
    boolean TAXRATES_IS_REQUIRED = false;
    boolean PRINTERS_IS_REQUIRED = false;
    boolean MODIFIERGROUPS_IS_REQUIRED = false;
    boolean ORDERTYPES_IS_REQUIRED = false;
    boolean RESELLER_IS_REQUIRED = false;

  }

  /**
   * isNull is true for a missing key or JSON null; otherwise optString coerces non-string values,
   * so a number 42 becomes "42".
   */
  private String extractId() {
    return getJSONObject().isNull("id") ?
        null : getJSONObject().optString("id");
  }

  private String extractName() {
    return getJSONObject().isNull("name") ?
        null : getJSONObject().optString("name");
  }

  /**
   * optJSONObject yields null when the value is absent or not an object, so a string under "owner"
   * gives a null owner rather than an error.
   */
  private Employee extractOwner() {
    JSONObject jsonObj = getJSONObject().optJSONObject("owner");

    // Wraps the nested JSONObject itself, so the Employee shares structure with this object's
    // JSON.
    return jsonObj != null ? new Employee(getJSONObject().optJSONObject("owner")) : null;
  }

  private Address extractAddress() {
    JSONObject jsonObj = getJSONObject().optJSONObject("address");

    return jsonObj != null ? new Address(getJSONObject().optJSONObject("address")) : null;
  }

  private String extractPhoneNumber() {
    return getJSONObject().isNull("phoneNumber") ?
        null : getJSONObject().optString("phoneNumber");
  }

  private String extractWebsite() {
    return getJSONObject().isNull("website") ?
        null : getJSONObject().optString("website");
  }

  /**
   * optLong coerces numeric strings, e.g. "1500" gives 1500, and returns 0 for values it cannot
   * convert.
   */
  private Long extractCreatedTime() {
    return getJSONObject().isNull("createdTime") ?
        null : getJSONObject().optLong("createdTime");
  }

  private MerchantPlan extractMerchantPlan() {
    JSONObject jsonObj = getJSONObject().optJSONObject("merchantPlan");

    return jsonObj != null ? new MerchantPlan(getJSONObject().optJSONObject("merchantPlan")) : null;
  }

  private MerchantProperties extractProperties() {
    JSONObject jsonObj = getJSONObject().optJSONObject("properties");

    return jsonObj != null ? new MerchantProperties(getJSONObject().optJSONObject("properties")) : null;
  }

  /**
   * Same rule as extractOwner: only an object value produces a Gateway.
   */
  private Gateway extractGateway() {
    JSONObject jsonObj = getJSONObject().optJSONObject("gateway");

    return jsonObj != null ? new Gateway(getJSONObject().optJSONObject("gateway")) : null;
  }

  /**
   * Expects the shape {"tipSuggestions":{"elements":[...]}}; a value that is not an object holding
   * an elements array leads to a dereference of null and a NullPointerException.
   */
  private List<TipSuggestion> extractTipSuggestions() {
    List<TipSuggestion> list = null;

    if (!getJSONObject().isNull("tipSuggestions")) {
      final JSONArray array = getJSONObject().optJSONObject("tipSuggestions").optJSONArray("elements");
      list = new ArrayList<TipSuggestion>(array.length());

      // Entries that are not objects are skipped, so [{...}, 5, {...}] yields a list of two.
      for (int i = 0; i < array.length(); i++) {
        JSONObject obj = array.optJSONObject(i);
        if (obj != null) {
          TipSuggestion item = new TipSuggestion(obj);
          list.add(item);
        }
      }

      // Callers get a read-only view; add or remove on it throws UnsupportedOperationException.
      list = Collections.unmodifiableList(list);
    }

    return list;
  }

  /**
   * Same wrapper-object shape and skipping rules as extractTipSuggestions, producing Employee
   * items.
   */
  private List<Employee> extractEmployees() {
    List<Employee> list = null;

    if (!getJSONObject().isNull("employees")) {
      final JSONArray array = getJSONObject().optJSONObject("employees").optJSONArray("elements");
      list = new ArrayList<Employee>(array.length());

      for (int i = 0; i < array.length(); i++) {
        JSONObject obj = array.optJSONObject(i);
        if (obj != null) {
          Employee item = new Employee(obj);
          list.add(item);
        }
      }

      list = Collections.unmodifiableList(list);
    }

    return list;
  }

  /**
   * Same pattern for items: nested "elements" array, non-object entries dropped, unmodifiable
   * result, null when absent or JSON null.
   */
  private List<Item> extractItems() {
    List<Item> list = null;

    if (!getJSONObject().isNull("items")) {
      final JSONArray array = getJSONObject().optJSONObject("items").optJSONArray("elements");
      list = new ArrayList<Item>(array.length());

      for (int i = 0; i < array.length(); i++) {
        JSONObject obj = array.optJSONObject(i);
        if (obj != null) {
          Item item = new Item(obj);
          list.add(item);
        }
      }

      list = Collections.unmodifiableList(list);
    }

    return list;
  }

  private List<Tag> extractTags() {
    List<Tag> list = null;

    if (!getJSONObject().isNull("tags")) {
      final JSONArray array = getJSONObject().optJSONObject("tags").optJSONArray("elements");
      list = new ArrayList<Tag>(array.length());

      for (int i = 0; i < array.length(); i++) {
        JSONObject obj = array.optJSONObject(i);
        if (obj != null) {
          Tag item = new Tag(obj);
          list.add(item);
        }
      }

      list = Collections.unmodifiableList(list);
    }

    return list;
  }

  /**
   * Same pattern, building Tender objects from the "elements" array under "tenders".
   */
  private List<Tender> extractTenders() {
    List<Tender> list = null;

    if (!getJSONObject().isNull("tenders")) {
      final JSONArray array = getJSONObject().optJSONObject("tenders").optJSONArray("elements");
      list = new ArrayList<Tender>(array.length());

      for (int i = 0; i < array.length(); i++) {
        JSONObject obj = array.optJSONObject(i);
        if (obj != null) {
          Tender item = new Tender(obj);
          list.add(item);
        }
      }

      list = Collections.unmodifiableList(list);
    }

    return list;
  }

  private List<Shift> extractShifts() {
    List<Shift> list = null;

    if (!getJSONObject().isNull("shifts")) {
      final JSONArray array = getJSONObject().optJSONObject("shifts").optJSONArray("elements");
      list = new ArrayList<Shift>(array.length());

      for (int i = 0; i < array.length(); i++) {
        JSONObject obj = array.optJSONObject(i);
        if (obj != null) {
          Shift item = new Shift(obj);
          list.add(item);
        }
      }

      list = Collections.unmodifiableList(list);
    }

    return list;
  }

  /**
   * Same pattern for orders; list capacity is the raw array length even if some entries are
   * skipped.
   */
  private List<Order> extractOrders() {
    List<Order> list = null;

    if (!getJSONObject().isNull("orders")) {
      final JSONArray array = getJSONObject().optJSONObject("orders").optJSONArray("elements");
      list = new ArrayList<Order>(array.length());

      for (int i = 0; i < array.length(); i++) {
        JSONObject obj = array.optJSONObject(i);
        if (obj != null) {
          Order item = new Order(obj);
          list.add(item);
        }
      }

      list = Collections.unmodifiableList(list);
    }

    return list;
  }

  private List<Payment> extractPayments() {
    List<Payment> list = null;

    if (!getJSONObject().isNull("payments")) {
      final JSONArray array = getJSONObject().optJSONObject("payments").optJSONArray("elements");
      list = new ArrayList<Payment>(array.length());

      for (int i = 0; i < array.length(); i++) {
        JSONObject obj = array.optJSONObject(i);
        if (obj != null) {
          Payment item = new Payment(obj);
          list.add(item);
        }
      }

      list = Collections.unmodifiableList(list);
    }

    return list;
  }

  private List<TaxRate> extractTaxRates() {
    List<TaxRate> list = null;

    if (!getJSONObject().isNull("taxRates")) {
      final JSONArray array = getJSONObject().optJSONObject("taxRates").optJSONArray("elements");
      list = new ArrayList<TaxRate>(array.length());

      for (int i = 0; i < array.length(); i++) {
        JSONObject obj = array.optJSONObject(i);
        if (obj != null) {
          TaxRate item = new TaxRate(obj);
          list.add(item);
        }
      }

      list = Collections.unmodifiableList(list);
    }

    return list;
  }

  /**
   * Same pattern, producing Printer objects.
   */
  private List<Printer> extractPrinters() {
    List<Printer> list = null;

    if (!getJSONObject().isNull("printers")) {
      final JSONArray array = getJSONObject().optJSONObject("printers").optJSONArray("elements");
      list = new ArrayList<Printer>(array.length());

      for (int i = 0; i < array.length(); i++) {
        JSONObject obj = array.optJSONObject(i);
        if (obj != null) {
          Printer item = new Printer(obj);
          list.add(item);
        }
      }

      list = Collections.unmodifiableList(list);
    }

    return list;
  }

  private List<ModifierGroup> extractModifierGroups() {
    List<ModifierGroup> list = null;

    if (!getJSONObject().isNull("modifierGroups")) {
      final JSONArray array = getJSONObject().optJSONObject("modifierGroups").optJSONArray("elements");
      list = new ArrayList<ModifierGroup>(array.length());

      for (int i = 0; i < array.length(); i++) {
        JSONObject obj = array.optJSONObject(i);
        if (obj != null) {
          ModifierGroup item = new ModifierGroup(obj);
          list.add(item);
        }
      }

      list = Collections.unmodifiableList(list);
    }

    return list;
  }

  /**
   * Same pattern for orderTypes; an empty elements array yields an empty, unmodifiable list rather
   * than null.
   */
  private List<OrderType> extractOrderTypes() {
    List<OrderType> list = null;

    if (!getJSONObject().isNull("orderTypes")) {
      final JSONArray array = getJSONObject().optJSONObject("orderTypes").optJSONArray("elements");
      list = new ArrayList<OrderType>(array.length());

      for (int i = 0; i < array.length(); i++) {
        JSONObject obj = array.optJSONObject(i);
        if (obj != null) {
          OrderType item = new OrderType(obj);
          list.add(item);
        }
      }

      list = Collections.unmodifiableList(list);
    }

    return list;
  }

  private Reference extractReseller() {
    JSONObject jsonObj = getJSONObject().optJSONObject("reseller");

    return jsonObj != null ? new Reference(getJSONObject().optJSONObject("reseller")) : null;
  }



  @Override
  public String toString() {
      String json = getJSONObject().toString();
      if (bundle != null) {
          // isEmpty forces an Android Bundle read from a Parcel to unpack, so the string built
          // below shows its contents instead of a parcelled placeholder.
          bundle.isEmpty();
      }
      if (changeLog != null) {
          changeLog.isEmpty();
      }
      return "Clover{" + "json='" + json + '\'' + ", bundle=" + bundle + ", changeLog=" + changeLog
              + '}';
  }

  /**
   * Reads the JSON wrapper, then bundle, then changeLog, matching the write order in
   * writeToParcel; a different order would misread the Parcel.
   */
  public static final Parcelable.Creator<Clover> CREATOR = new Parcelable.Creator<Clover>() {
    @Override
    public Clover createFromParcel(Parcel in) {
      JsonParcelHelper.ObjectWrapper wrapped = JsonParcelHelper.ObjectWrapper.CREATOR.createFromParcel(in);

      Clover obj = new Clover(wrapped.unwrap());
      // getClass() here is the anonymous Creator class, whose class loader is used to resolve
      // custom Parcelable values inside the bundle.
      obj.bundle = in.readBundle(getClass().getClassLoader());
      // Read without a class loader argument, unlike bundle above.
      obj.changeLog = in.readBundle();
      return obj;
    }

    @Override
    public Clover[] newArray(int size) {
      return new Clover[size];
    }
  };

  @Override
  public int describeContents() {
    // Returns 0 because no file descriptors are written.
    return 0;
  }

  @Override
  @SuppressWarnings("unchecked")
  public void writeToParcel(android.os.Parcel out, int flags) {
    // The flags argument is not passed on; the JSON is always written with flags 0.
    JsonParcelHelper.wrap(getJSONObject()).writeToParcel(out, 0);

    // Both Bundles follow the JSON in this fixed order, which createFromParcel reads back.
    out.writeBundle(bundle);
    out.writeBundle(changeLog);
  }

  /**
   * Builds an instance around the given JSONObject without copying it; bundle and changeLog stay
   * null, unlike instances from CREATOR.
   */
  public static final JSONifiable.Creator<Clover> JSON_CREATOR = new JSONifiable.Creator<Clover>() {
    @Override
    public Clover create(JSONObject jsonObject) {
      return new Clover(jsonObject);
    }
  };
}
