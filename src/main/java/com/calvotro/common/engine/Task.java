package com.calvotro.common.engine;

import android.accounts.Account;
import android.content.ContentValues;
import android.content.Context;

import java.util.UUID;

/**
 * One request for the engine's task queue: the endpoint uri, the HTTP method, the body, and the
 * object it concerns (obj_type/obj_key, used to defer or find it). toValues gives the row
 * TaskQueue inserts; a new task starts in state 0 with a fresh request id.
 */
public class Task {
  public final String uri;
  public final String method;
  public final String postData;
  public final int objType;
  public final String objKey;
  public final boolean encrypt;
  public final String requestor;
  public final String requestId = UUID.randomUUID().toString();

  public Task(String uri, String method, String postData) {
    this(uri, method, postData, 0, null, false, null);
  }

  public Task(String uri, String method, String postData, int objType, String objKey,
      boolean encrypt, String requestor) {
    this.uri = uri;
    this.method = method;
    this.postData = postData;
    this.objType = objType;
    this.objKey = objKey;
    this.encrypt = encrypt;
    this.requestor = requestor;
  }

  /** The account is carried on the insert URI by TaskQueue, not in the row. */
  public ContentValues toValues(Context context, Account account) {
    ContentValues values = new ContentValues();
    values.put("uri", uri);
    values.put("method", method);
    values.put("modified_time", System.currentTimeMillis());
    values.put("state", 0);
    if (postData != null) {
      values.put("post_data", postData);
    }
    if (objType > 0 && objKey != null) {
      values.put("obj_type", objType);
      values.put("obj_key", objKey);
    }
    values.put("encrypt", encrypt);
    values.put("request_id", requestId);
    values.put("requestor", requestor != null ? requestor : context.getPackageName());
    return values;
  }
}
