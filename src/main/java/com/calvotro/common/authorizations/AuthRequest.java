/*
 * Base for requests that turn themselves into an Intent and launch it with a caller-chosen request
 * code.
 */
package com.calvotro.common.authorizations;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

public abstract class AuthRequest {

  protected abstract Intent toIntent(Context context);

  public void startForResult(Activity caller, int requestCode) {
    caller.startActivityForResult(toIntent(caller), requestCode);
  }
}
