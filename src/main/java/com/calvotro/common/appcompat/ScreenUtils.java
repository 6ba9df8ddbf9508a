/*
 * Static helpers that read action bar and drawer resources from the current theme and switch the
 * action bar background for testing mode.
 */
package com.calvotro.common.appcompat;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.support.v7.app.ActionBar;
import android.util.TypedValue;

import com.calvotro.common2.CommonActivity;

public class ScreenUtils {

  public static boolean isLargeActionBar(Context context) {
    return context.getResources().getBoolean(R.bool.large_actionbar);
  }

  public static int getActionBarCloseIcon(Context context) {
    return resolveThemeResourseIdAttribute(context, R.attr.actionBarCloseIcon);
  }

  public static int getActionBarHamburgerIcon(Context context) {
    return resolveThemeResourseIdAttribute(context, R.attr.actionBarHamburgerIcon);
  }

  public static int getActionBarArrowBackIcon(Context context) {
    return resolveThemeResourseIdAttribute(context, R.attr.actionBarArrowBackIcon);
  }

  public static int getNavigationDrawerHeaderLayout(Context context) {
    return resolveThemeResourseIdAttribute(context, R.attr.navigationDrawerHeaderLayout);
  }

  public static int getNavigationDrawerFooterLayout(Context context) {
    return resolveThemeResourseIdAttribute(context, R.attr.navigationDrawerFooterLayout);
  }

  /**
   * Returns the resource id the attribute points to, following references; a missing attribute, or
   * one holding a plain value with no resource id, throws instead of returning zero.
   */
  public static int resolveThemeResourseIdAttribute(Context context, int attribute) {
    TypedValue value = new TypedValue();
    boolean success = context.getTheme().resolveAttribute(attribute, value, true);
    if (success && value.resourceId > 0) {
      return value.resourceId;
    }
    throw new RuntimeException("Couldn't resolve theme attribute, you must define it in your theme");
  }

  public static void updateTestModeDisplay(final ActionBar actionBar, final CommonActivity activity) {
    // In testing mode the fixed drawable replaces the theme background; otherwise the theme's
    // actionBarBackground is restored, so calling this again after the mode changes reverts the
    // bar.
    if (activity.getClover() != null && activity.getClover().isTesting()) {
      actionBar.setBackgroundDrawable(activity.getResources().getDrawable(R.drawable.testmode));
    } else {
      TypedArray actionBarStyle = activity.getTheme().obtainStyledAttributes(new int[] {R.attr.actionBarBackground});
      Drawable backgroundDrawable = actionBarStyle.getDrawable(0); // an array starts from zero
      // The typed array is recycled only after its drawable has been read.
      actionBarStyle.recycle();
      actionBar.setBackgroundDrawable(backgroundDrawable);
    }
  }
}
