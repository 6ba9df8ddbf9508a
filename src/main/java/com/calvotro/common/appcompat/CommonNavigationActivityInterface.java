package com.calvotro.common.appcompat;

import android.os.Bundle;

/**
 * An activity laid out in the navigation template: it owns a CommonNavigation (toolbar and drawer)
 * and says whether its drawer is enabled.
 */
public interface CommonNavigationActivityInterface {
  CommonNavigation getNavigation();

  boolean isNavigationEnabled(Bundle savedInstanceState);
}
