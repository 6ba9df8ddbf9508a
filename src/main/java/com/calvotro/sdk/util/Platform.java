package com.calvotro.sdk.util;

import android.content.res.Resources;
import android.os.Build;

import java.util.EnumSet;

/**
 * The device the app runs on, told by Build.MODEL (a model named like a constant, case ignored);
 * any other device is OTHER, a generic Android device. C100 is the station, C20x the mobile, C30x
 * the mini, C40x the portrait handhelds, C500/C550 the golden oak.
 */
public enum Platform {
  C100, C200, C201, C300, C301, C400, C400U, C400E, C401U, C401E, C500, C550, OTHER;

  /** A device's natural orientation. */
  public enum Orientation {LANDSCAPE, PORTRAIT}

  /** Platform features an app may ask for. */
  public enum Feature {
    /** The system's customer mode (screen handed to the customer, app switches locked). */
    CUSTOMER_MODE,
    /** Turning the screen round hands it to the customer. */
    CUSTOMER_ROTATION
  }

  private static final EnumSet<Platform> CUSTOMER_MODE_PLATFORMS =
      EnumSet.of(C200, C201, C400, C400U, C400E, C401U, C401E, C500, C550);
  private static final EnumSet<Platform> CUSTOMER_ROTATION_PLATFORMS = EnumSet.of(C300, C301);
  private static final EnumSet<Platform> PORTRAIT_PLATFORMS =
      EnumSet.of(C200, C201, C400, C400U, C400E, C401U, C401E);

  private static Platform sPlatform;

  public static Platform get() {
    if (sPlatform == null) {
      Platform result = OTHER;
      for (Platform p : values()) {
        if (p.name().equalsIgnoreCase(Build.MODEL)) {
          result = p;
          break;
        }
      }
      sPlatform = result;
    }
    return sPlatform;
  }

  public static boolean isClover() {
    return get() != OTHER;
  }

  public static boolean isCloverStation() {
    return get() == C100;
  }

  public static boolean isCloverMobile() {
    Platform p = get();
    return p == C200 || p == C201;
  }

  public static boolean isCloverMini() {
    Platform p = get();
    return p == C300 || p == C301;
  }

  public static boolean isCloverGoldenOak() {
    Platform p = get();
    return p == C500 || p == C550;
  }

  /**
   * The device's natural orientation. A generic device counts as landscape when its smallest
   * width is a tablet's (600dp and more), else portrait.
   */
  public static Orientation defaultOrientation() {
    Platform p = get();
    if (p == OTHER) {
      return Resources.getSystem().getConfiguration().smallestScreenWidthDp >= 600
          ? Orientation.LANDSCAPE : Orientation.PORTRAIT;
    }
    return PORTRAIT_PLATFORMS.contains(p) ? Orientation.PORTRAIT : Orientation.LANDSCAPE;
  }

  /** A generic device has none of the features. */
  public static boolean supportsFeature(Feature feature) {
    switch (feature) {
      case CUSTOMER_MODE:
        return CUSTOMER_MODE_PLATFORMS.contains(get());
      case CUSTOMER_ROTATION:
        return CUSTOMER_ROTATION_PLATFORMS.contains(get());
      default:
        return false;
    }
  }
}
