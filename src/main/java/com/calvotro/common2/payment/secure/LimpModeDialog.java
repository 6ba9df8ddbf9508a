/*
 * Shared base for the limp-mode dialogs, giving them a readable name for the hardware platform
 * they run on.
 */
package com.calvotro.common2.payment.secure;

import android.app.DialogFragment;

import com.calvotro.common.R;
import com.calvotro.sdk.util.Platform;

public abstract class LimpModeDialog extends DialogFragment {
  /**
   * Maps Platform.get() to a string resource, grouping related model codes under one name; any
   * platform not listed gets the unknown name. getString needs the fragment to be attached.
   */
  protected String getDeviceName() {
      final int resId;
      switch (Platform.get()) {
        case C100:
          resId = R.string.platform_name_c100;
          break;
        case C200:
        case C201:
          resId = R.string.platform_name_c2x;
          break;
        case C300:
        case C301:
          resId = R.string.platform_name_c3x;
          break;
        case C400:
        case C400U:
        case C400E:
        case C401U:
        case C401E:
          resId = R.string.platform_name_c4x;
          break;
        default:
          resId = R.string.platform_name_unknown;
      }
      return getString(resId);
  }
}
