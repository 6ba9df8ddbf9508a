/*
 * Builds the record for one analytic event: type, package, class, method, message, parameters,
 * exception text and trace. The constructor also stamps it with the current time, the app version
 * code and the device serial. toJSON then serializes it through the shared Jackson mapper. The
 * JsonAutoDetect setting makes every field serializable whatever its visibility, so the field
 * names become the JSON keys. A null Context is accepted and leaves pkg and versionCode null.
 */
package com.calvotro.common.message;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;

import com.calvotro.common.analytics.AnalyticType;
import com.calvotro.sdk.Json;
import com.fasterxml.jackson.annotation.JsonAutoDetect;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * The AnalyticMessage class is used to write Analytic messages.
 *
 */
@JsonAutoDetect(fieldVisibility = JsonAutoDetect.Visibility.ANY)
public class AnalyticMessage {
  private AnalyticType type = null;
  private String pkg = null;
  private String cls = null;
  private String method = null;
  private String message = null;

  private String exception = null;
  private String trace = null;

  private Long time = null;
  private List<String> parameters = new ArrayList<String>();

  private Integer versionCode = null;
  /**
   * Looks up the version code of the context's own package. It returns -1 when the lookup throws
   * any exception, so a failed lookup never stops a message from being built.
   */
  private static int getVersionCode(Context context) {
    int versionCode = -1;
    try {
      PackageInfo pInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), PackageManager.GET_META_DATA);
      versionCode = pInfo.versionCode;
    } catch (Exception e) {
    }

    return versionCode;
  }

  private String serial;

  public AnalyticMessage(){
  }

  public AnalyticMessage(Context context, AnalyticType type, String cls, String method, String message, List<String> parameters, String exception, String trace) {
    this.type = type;
    this.pkg = context != null ? context.getPackageName() : null;
    this.cls = cls;
    this.method = method;
    this.message = message;
    // The list is stored as given and replaces the empty default, so passing null leaves
    // parameters null in the JSON.
    this.parameters = parameters;

    this.exception = exception;
    this.trace = trace;

    this.time = System.currentTimeMillis();

    if(context != null){
      this.versionCode = getVersionCode(context);
    }
    this.serial = android.os.Build.SERIAL;
  }

  /**
   * A serialization IOException is rethrown as an unchecked IllegalStateException, so callers need
   * no checked handling.
   */
  public String toJSON() {
    try {
      return Json.mapper.writeValueAsString(this);
    } catch (IOException e) {
      throw new IllegalStateException(e);
    }
  }

}
