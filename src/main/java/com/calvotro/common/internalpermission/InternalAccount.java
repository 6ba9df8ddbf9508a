/*
 * Wraps a JSON object describing an internal account in a GenericClient and exposes its id, full
 * name and group name through typed getters. An instance is built from JSON through JSON_CREATOR
 * or the JSONObject constructor. It can also be rebuilt from a Parcel through CREATOR, which
 * additionally restores the client's bundle and change log. Getters resolve values through the
 * private CacheKey enum, and validate() checks the string lengths that Constraints also publishes.
 */
package com.calvotro.common.internalpermission;

import android.os.Parcel;
import android.os.Parcelable;

import com.calvotro.sdk.GenericClient;
import com.calvotro.sdk.GenericParcelable;
import com.calvotro.sdk.JSONifiable;
import com.calvotro.sdk.ValueExtractorEnum;
import com.calvotro.sdk.v3.JsonParcelHelper;
import com.calvotro.sdk.v3.Validator;

import org.json.JSONObject;

public class InternalAccount extends GenericParcelable implements JSONifiable, Validator {

  public static final JSONifiable.Creator<InternalAccount> JSON_CREATOR = new JSONifiable.Creator<InternalAccount>() {
    public InternalAccount create(JSONObject jsonObject) {
      return new InternalAccount(jsonObject);
    }
  };
  public static final Parcelable.Creator<InternalAccount> CREATOR = new Parcelable.Creator<InternalAccount>() {
    // Reads in a fixed order: the wrapped JSON object, then the extras bundle with a class loader,
    // then the change-log bundle. Parcel reads are positional, so this order must match the order
    // used when the parcel was written.
    public InternalAccount createFromParcel(Parcel in) {
      InternalAccount instance = new InternalAccount(JsonParcelHelper.ObjectWrapper.CREATOR.createFromParcel(in).unwrap());
      instance.genClient.setBundle(in.readBundle(this.getClass().getClassLoader()));
      instance.genClient.setChangeLog(in.readBundle());
      return instance;
    }

    public InternalAccount[] newArray(int size) {
      return new InternalAccount[size];
    }
  };

  /**
   * Sole store of this object's data. It is filled by the JSON constructor or by the parcel
   * creator, read by every getter and by validate(), and returned by getGenericClient().
   */
  private GenericClient<InternalAccount> genClient = new GenericClient<InternalAccount>(this);


  /**
   * ID of the InternalAccount, up to 13 characters.
   */
  public String getId() {
    return (String) genClient.cacheGet(CacheKey.id);
  }

  /**
   * Optional internal full name of the account.
   */
  public String getLdapName() {
    return (String) genClient.cacheGet(CacheKey.ldapName);
  }

  /**
   * Name of the internal group the account belongs to.
   */
  public String getInternalGroupName() {
    return (String) genClient.cacheGet(CacheKey.internalGroupName);
  }

  public InternalAccount() {
    super();
  }

  protected GenericClient getGenericClient() {
    return genClient;
  }

  public InternalAccount(JSONObject jsonObject) {
    this();
    genClient.setJsonObject(jsonObject);
  }

  public JSONObject getJSONObject() {
    return genClient.getJSONObject();
  }

  /**
   * Checks the three string fields against their maximum lengths: 13 for the id and 127 for each
   * of the two names. GenericClient.validateLength decides what a null or over-long value does.
   */
  public void validate() {
    genClient.validateLength(
        getId(),
        13);
    genClient.validateLength(
        getLdapName(),
        127);
    genClient.validateLength(
        getInternalGroupName(),
        127);
  }

  /**
   * Each constant's name doubles as the JSON field it reads, because extractValue passes
   * this.name() to extractOther along with the expected type. Renaming a constant therefore
   * changes which field is read.
   */
  private enum CacheKey implements ValueExtractorEnum<InternalAccount> {
    id {
      public Object extractValue(InternalAccount instance) {
        return instance.genClient.extractOther(this.name(), String.class);
      }
    },
    ldapName {
      public Object extractValue(InternalAccount instance) {
        return instance.genClient.extractOther(this.name(), String.class);
      }
    },
    internalGroupName {
      public Object extractValue(InternalAccount instance) {
        return instance.genClient.extractOther(this.name(), String.class);
      }
    },
    lastLogin {
      public Object extractValue(InternalAccount instance) {
        return instance.genClient.extractOther(this.name(), Long.class);
      }
    },
  }

  /**
   * These limits match the checks in validate(), and no field is required. lastLogin, which is
   * read as a Long, has only a required flag.
   */
  public interface Constraints {

    public final static boolean ID_IS_REQUIRED = false;
    public final static long ID_MAX_LEN = 13;


    public final static boolean LDAPNAME_IS_REQUIRED = false;
    public final static long LDAPNAME_MAX_LEN = 127;


    public final static boolean INTERNALGROUPNAME_IS_REQUIRED = false;
    public final static long INTERNALGROUPNAME_MAX_LEN = 127;


    public final static boolean LASTLOGIN_IS_REQUIRED = false;

  }

}
