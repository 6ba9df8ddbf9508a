package com.calvotro.common.authorizations.internal.util;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;

/**
 * Fragment transaction helpers for the authorization screens.
 */
public final class ActivityUtils {

  private ActivityUtils() {
  }

  /** Adds a fragment without a view (such as a retained holder) under the given tag. */
  public static void addFragmentToActivity(FragmentManager fragmentManager, Fragment fragment, String tag) {
    fragmentManager.beginTransaction().add(fragment, tag).commit();
  }
}
