/*
 * Report object backed by a JSONObject held in a GenericClient. Typed getters read fields through
 * the CacheKey extractors passed to genClient.cacheGet. validate enforces the required fields and
 * length limits that Constraints declares. Parceling follows the JSON-wrapper-then-bundles layout
 * read by CREATOR, and getGenericClient gives the GenericParcelable base the same client.
 */
package com.calvotro.common.metrics;

import android.os.Parcel;
import android.os.Parcelable;

import com.calvotro.sdk.GenericClient;
import com.calvotro.sdk.GenericParcelable;
import com.calvotro.sdk.JSONifiable;
import com.calvotro.sdk.ValueExtractorEnum;
import com.calvotro.sdk.v3.JsonParcelHelper;
import com.calvotro.sdk.v3.Validator;

import org.json.JSONObject;

public class SecureReport extends GenericParcelable implements JSONifiable, Validator {
  public interface Constraints {
    public static final boolean ID_IS_REQUIRED = false;

    /**
     * validate passes 13 as a literal rather than this constant, so the two have to be changed
     * together.
     */
    public static final long ID_MAX_LEN = 13L;

    public static final boolean TYPE_IS_REQUIRED = true;

    public static final boolean MESSAGE_IS_REQUIRED = false;

    public static final boolean CLEARTEXT_IS_REQUIRED = false;

    public static final boolean CIPHERTEXT_IS_REQUIRED = true;

    public static final boolean CREATEDTIME_IS_REQUIRED = false;

    public static final boolean CLIENTCREATEDTIME_IS_REQUIRED = false;

    public static final boolean DEVICEID_IS_REQUIRED = true;

    public static final boolean DEVICESERIAL_IS_REQUIRED = false;

    public static final boolean MERCHANTID_IS_REQUIRED = false;

    public static final boolean MERCHANTNAME_IS_REQUIRED = false;

    public static final boolean PINDISABLED_IS_REQUIRED = false;

    public static final boolean ORIGINATINGSERIAL_IS_REQUIRED = false;

    /**
     * Applied to getOriginatingSerial in validate as the literal 16.
     */
    public static final long ORIGINATINGSERIAL_MAX_LEN = 16L;

    public static final boolean ORIGINATINGCPUID_IS_REQUIRED = false;

    /**
     * Applied to getOriginatingCpuId in validate as the literal 32.
     */
    public static final long ORIGINATINGCPUID_MAX_LEN = 32L;

  }

  // static helpers for generic json and parcelable stuff

  /**
   * Parcelable creator for SecureReport.
   */
  public final static Parcelable.Creator<SecureReport> CREATOR = new Parcelable.Creator<SecureReport>() {
    @Override
    public SecureReport createFromParcel(Parcel in) {
      // The order must match what writeToParcel produces: the wrapped JSON object first, then the
      // data bundle, then the change-log bundle.
      SecureReport instance = new SecureReport(JsonParcelHelper.ObjectWrapper.CREATOR.createFromParcel(in).unwrap());
      instance.genClient.setBundle(in.readBundle(getClass().getClassLoader()));
      instance.genClient.setChangeLog(in.readBundle());
      return instance;
    }

    @Override
    public SecureReport[] newArray(int size) {
      return new SecureReport[size];
    }
  };
  /**
   * Json creator for SecureReport.
   */
  public static final JSONifiable.Creator<SecureReport> JSON_CREATOR = new JSONifiable.Creator<SecureReport>() {
    @Override
    public SecureReport create(JSONObject jsonObject) {
      return new SecureReport(jsonObject);
    }
  };
  /**
   * Holds every field of the report; the class itself keeps no other state.
   */
  private GenericClient<SecureReport> genClient = new GenericClient<SecureReport>(this);

  /**
   * Each constant's extractValue reads the JSON key spelled like the constant and converts it to
   * the stated type. A getter passes its constant to cacheGet instead of reading the JSON
   * directly.
   */
  private enum CacheKey implements ValueExtractorEnum<SecureReport> {

    id {
      @Override
      public Object extractValue(SecureReport instance) {
        return instance.genClient.extractOther("id", String.class);
      }
    },

    type {
      @Override
      public Object extractValue(SecureReport instance) {
        // Uses extractEnum so the stored value comes back as a SecureReportType rather than a raw
        // string.
        return instance.genClient.extractEnum("type", SecureReportType.class);
      }
    },

    cipherText {
      @Override
      public Object extractValue(SecureReport instance) {
        return instance.genClient.extractOther("cipherText", String.class);
      }
    },

    createdTime {
      @Override
      public Object extractValue(SecureReport instance) {
        // The time fields come back as Long, so an absent value can be null rather than 0.
        return instance.genClient.extractOther("createdTime", Long.class);
      }
    },

    clientCreatedTime {
      @Override
      public Object extractValue(SecureReport instance) {
        return instance.genClient.extractOther("clientCreatedTime", Long.class);
      }
    },

    deviceId {
      @Override
      public Object extractValue(SecureReport instance) {
        return instance.genClient.extractOther("deviceId", String.class);
      }
    },

    message {
      @Override
      public Object extractValue(SecureReport instance) {
        return instance.genClient.extractOther("message", String.class);
      }
    },

    merchantId {
      @Override
      public Object extractValue(SecureReport instance) {
        return instance.genClient.extractOther("merchantId", String.class);
      }
    },

    merchantName {
      @Override
      public Object extractValue(SecureReport instance) {
        return instance.genClient.extractOther("merchantName", String.class);
      }
    },

    deviceSerial {
      @Override
      public Object extractValue(SecureReport instance) {
        return instance.genClient.extractOther("deviceSerial", String.class);
      }
    },

    clearText {
      @Override
      public Object extractValue(SecureReport instance) {
        return instance.genClient.extractOther("clearText", String.class);
      }
    },

    pinDisabled {
      @Override
      public Object extractValue(SecureReport instance) {
        // Extracted as a Boolean object, so an absent flag can be null.
        return instance.genClient.extractOther("pinDisabled", Boolean.class);
      }
    },

    originatingSerial {
      @Override
      public Object extractValue(SecureReport instance) {
        return instance.genClient.extractOther("originatingSerial", String.class);
      }
    },

    originatingCpuId {
      @Override
      public Object extractValue(SecureReport instance) {
        return instance.genClient.extractOther("originatingCpuId", String.class);
      }
    },

  }

  public String getId() {
    // The cast relies on the id extractor returning a String; a mismatched constant here would
    // fail at runtime.
    return (String) genClient.cacheGet(CacheKey.id);
  }

  public SecureReportType getType() {
    return (SecureReportType) genClient.cacheGet(CacheKey.type);
  }

  public String getCipherText() {
    return (String) genClient.cacheGet(CacheKey.cipherText);
  }

  public String getDeviceId() {
    return (String) genClient.cacheGet(CacheKey.deviceId);
  }

  public String getOriginatingSerial() {
    return (String) genClient.cacheGet(CacheKey.originatingSerial);
  }

  public String getOriginatingCpuId() {
    return (String) genClient.cacheGet(CacheKey.originatingCpuId);
  }

  /**
   * Gives the GenericParcelable base the same client that holds this report's JSON.
   */
  @Override
  protected GenericClient getGenericClient() {
    return genClient;
  }

  @Override
  public JSONObject getJSONObject() {
    return genClient.getJSONObject();
  }

  /**
   * The three null checks cover exactly the Constraints fields marked required: type, cipherText
   * and deviceId. The length checks cap id at 13, originatingSerial at 16 and originatingCpuId at
   * 32 characters, so a 14-character id exceeds its limit.
   */
  @Override
  public void validate() {

    genClient.validateLength(getId(), 13);

    genClient.validateNull(getType(),"type");

    genClient.validateNull(getCipherText(),"cipherText");

    genClient.validateNull(getDeviceId(),"deviceId");

    genClient.validateLength(getOriginatingSerial(), 16);

    genClient.validateLength(getOriginatingCpuId(), 32);

  }

  public SecureReport() {
  }

  /**
   * genClient is initialized before this body runs, so the JSON can be set right after the
   * no-argument constructor.
   */
  public SecureReport(JSONObject jsonObject) {
    this();
    genClient.setJsonObject(jsonObject);
  }

}
