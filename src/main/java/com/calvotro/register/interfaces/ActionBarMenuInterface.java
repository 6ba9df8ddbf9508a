/*
 * Callback that adds action bar menu entries to a MenuBuilder.
 */
package com.calvotro.register.interfaces;

import android.app.Activity;

import com.calvotro.common2.MenuBuilder;

public interface ActionBarMenuInterface {
  MenuBuilder setupMenu(Activity activity, MenuBuilder menuBuilder);
}
