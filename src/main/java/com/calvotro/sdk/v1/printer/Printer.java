/*
 * Holds one printer's settings in final fields, filled either through Builder (by setters or from
 * a DeviceCategories cursor row) or from a Parcel. Both paths end in the private constructor, so
 * every Printer gets its non-null type. writeToParcel and CREATOR must keep the same field order:
 * uuid, name, type, mac, ip, category.
 */
package com.calvotro.sdk.v1.printer;

import android.database.Cursor;
import android.os.Parcel;
import android.os.Parcelable;

import com.calvotro.sdk.v1.printer.PrinterContract.DeviceCategories;

/**
 * A printer set up on the device: its unique id, name, type, network address and the category it
 * prints for. Built with Builder, e.g. from a PrinterContract.DeviceCategories row.
 */
public class Printer implements Parcelable {

  /** A printer type: its name and whether it drives a cash drawer. */
  public static class TypeDetails implements Parcelable {
    public final String typeName;
    public final boolean supportsCashDrawer;

    public TypeDetails(String typeName, boolean supportsCashDrawer) {
      this.typeName = typeName;
      this.supportsCashDrawer = supportsCashDrawer;
    }

    @Override
    public int describeContents() {
      return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
      dest.writeString(typeName);
      // Stored as 1 or 0, and createFromParcel reads any non-zero int back as true.
      dest.writeInt(supportsCashDrawer ? 1 : 0);
    }

    public static final Creator<TypeDetails> CREATOR = new Creator<TypeDetails>() {
      @Override
      public TypeDetails createFromParcel(Parcel in) {
        // Java evaluates arguments left to right, so the name is read before the flag, matching
        // the write order.
        return new TypeDetails(in.readString(), in.readInt() != 0);
      }

      @Override
      public TypeDetails[] newArray(int size) {
        return new TypeDetails[size];
      }
    };
  }

  public final String uuid;
  public final String name;
  /** Never null: a printer of unknown type has a type without name that drives no drawer. */
  public final TypeDetails type;
  public final String mac;
  public final String ip;
  public final Category category;

  private Printer(String uuid, String name, TypeDetails type, String mac, String ip, Category category) {
    this.uuid = uuid;
    this.name = name;
    // Keeps type non-null, which toString and writeToParcel rely on when they read type without a
    // check.
    this.type = type != null ? type : new TypeDetails(null, false);
    this.mac = mac;
    this.ip = ip;
    this.category = category;
  }

  public String getUniqueId() {
    return uuid;
  }

  public String getName() {
    return name;
  }

  @Override
  public String toString() {
    return "Printer{uuid=" + uuid + ", name=" + name + ", type=" + type.typeName + ", category=" + category + "}";
  }

  public static class Builder {
    private String uuid;
    private String name;
    private TypeDetails type;
    private String mac;
    private String ip;
    private Category category;

    public Builder uuid(String uuid) {
      this.uuid = uuid;
      return this;
    }

    public Builder name(String name) {
      this.name = name;
      return this;
    }

    public Builder type(TypeDetails type) {
      this.type = type;
      return this;
    }

    public Builder mac(String mac) {
      this.mac = mac;
      return this;
    }

    public Builder ip(String ip) {
      this.ip = ip;
      return this;
    }

    public Builder category(Category category) {
      this.category = category;
      return this;
    }

    /** Takes the printer of the cursor's current DeviceCategories row; absent columns stay unset. */
    public Builder cursor(Cursor cursor) {
      uuid = string(cursor, DeviceCategories.UUID);
      name = string(cursor, DeviceCategories.NAME);
      String typeName = string(cursor, DeviceCategories.TYPE);
      int drawer = cursor.getColumnIndex(DeviceCategories.SUPPORTS_CASH_DRAWER);
      // Without a drawer column the printer counts as driving no drawer; a stored 2 reads as true,
      // like 1.
      type = new TypeDetails(typeName, drawer >= 0 && cursor.getInt(drawer) != 0);
      mac = string(cursor, DeviceCategories.MAC);
      ip = string(cursor, DeviceCategories.IP);
      String cat = string(cursor, DeviceCategories.CATEGORY);
      // The stored text must be an exact constant name such as RECEIPT; other text makes valueOf
      // throw IllegalArgumentException, while a null cell leaves no category.
      category = cat != null ? Category.valueOf(cat) : null;
      return this;
    }

    public Printer build() {
      // Unset fields stay null; a null type becomes the nameless, drawerless TypeDetails in the
      // constructor.
      return new Printer(uuid, name, type, mac, ip, category);
    }

    private static String string(Cursor cursor, String column) {
      int i = cursor.getColumnIndex(column);
      // getColumnIndex gives -1 for a column the cursor lacks, which maps to null here rather than
      // to a failed read.
      return i >= 0 ? cursor.getString(i) : null;
    }
  }

  @Override
  public int describeContents() {
    return 0;
  }

  @Override
  public void writeToParcel(Parcel dest, int flags) {
    dest.writeString(uuid);
    dest.writeString(name);
    // Written inline with no presence marker, which works because type is never null; CREATOR
    // reads it back the same way.
    type.writeToParcel(dest, flags);
    dest.writeString(mac);
    dest.writeString(ip);
    // A missing category travels as a null string, which CREATOR turns back into null.
    dest.writeString(category != null ? category.name() : null);
  }

  public static final Creator<Printer> CREATOR = new Creator<Printer>() {
    @Override
    public Printer createFromParcel(Parcel in) {
      String uuid = in.readString();
      String name = in.readString();
      TypeDetails type = TypeDetails.CREATOR.createFromParcel(in);
      String mac = in.readString();
      String ip = in.readString();
      String cat = in.readString();
      // Goes through the private constructor, so the parcelled type is kept as read and a null
      // category stays null.
      return new Printer(uuid, name, type, mac, ip, cat != null ? Category.valueOf(cat) : null);
    }

    @Override
    public Printer[] newArray(int size) {
      return new Printer[size];
    }
  };
}
