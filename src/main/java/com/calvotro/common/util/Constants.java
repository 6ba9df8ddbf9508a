/*
 * Detects a build by case-sensitive substring match on Build.VERSION.CODENAME.
 */
package com.calvotro.common.util;

import android.os.Build;

public class Constants {
  public static boolean isLeafbox(){
    if (android.os.Build.VERSION.CODENAME.contains("henko")){
      return true;
    }
    return false;
  }
}
