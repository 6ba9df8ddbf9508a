package com.calvotro.common2.terminalparams;

import android.content.Context;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;

import com.calvotro.common.analytics.ALog;
import com.calvotro.core.api.terminal.fd40.TerminalParams;
import com.calvotro.sdk.SimpleSyncClient;

import java.io.Serializable;
import java.util.Map;

/**
 * Reads the terminal parameters synced by the engine. The provider answers "get_terminal_params"
 * with the parameters either as a TerminalParams object or in their text form (one line per
 * parameter: its 4-digit key followed by the value, see TerminalParams.generateMergedParams).
 */
public class TerminalParamsSyncClient extends SimpleSyncClient {

  public static final String AUTHORITY = "com.calvotro.terminalparams";
  public static final Uri AUTHORITY_URI = Uri.parse("content://" + AUTHORITY);
  public static final String METHOD_GET_TERMINAL_PARAMS = "get_terminal_params";
  public static final String EXTRA_TERMINAL_PARAMS = "terminal_params";

  public TerminalParamsSyncClient(Context context) {
    super(context);
  }

  @Override
  protected String getAuthority() {
    return AUTHORITY;
  }

  /** Null when the provider is missing, fails, or has no parameters. */
  public TerminalParams getTerminalParams() {
    try {
      Bundle bundle = mContext.getContentResolver().call(AUTHORITY_URI, METHOD_GET_TERMINAL_PARAMS, null, null);
      if (bundle == null) {
        return null;
      }
      Serializable object = bundle.getSerializable(EXTRA_TERMINAL_PARAMS);
      if (object instanceof TerminalParams) {
        return (TerminalParams) object;
      }
      String text = bundle.getString(EXTRA_TERMINAL_PARAMS);
      return TextUtils.isEmpty(text) ? null : parse(text);
    } catch (Exception e) {
      ALog.e(TerminalParamsSyncClient.class, e, "error in getTerminalParams");
      return null;
    }
  }

  private static TerminalParams parse(String text) {
    TerminalParams params = new TerminalParams();
    for (String line : text.split(TerminalParams.FD40_PAR_SEPARATOR)) {
      for (Map.Entry<TerminalParams.Param, String> entry : TerminalParams.keys.entrySet()) {
        if (entry.getValue() != null && line.startsWith(entry.getValue())) {
          params.setParam(entry.getKey(), line.substring(entry.getValue().length()));
          break;
        }
      }
    }
    return params;
  }
}
