package com.calvotro.common.analytics;

import android.util.Log;

import com.calvotro.common2.LogConfig;

/**
 * Log helper. The tag is taken from the object passed: a String is used as is, a Class gives its
 * simple name and any other object the simple name of its class. The message is formatted with
 * String.format when arguments are given. Verbose and debug lines are written only while
 * LogConfig.DEBUG is on.
 */
public final class ALog {

  private ALog() {
  }

  public static void v(Object tag, String fmt, Object... args) {
    if (LogConfig.DEBUG) {
      Log.v(tag(tag), message(fmt, args));
    }
  }

  public static void v(Object tag, Throwable t, String fmt, Object... args) {
    if (LogConfig.DEBUG) {
      Log.v(tag(tag), message(fmt, args), t);
    }
  }

  public static void d(Object tag, String fmt, Object... args) {
    if (LogConfig.DEBUG) {
      Log.d(tag(tag), message(fmt, args));
    }
  }

  public static void d(Object tag, Throwable t, String fmt, Object... args) {
    if (LogConfig.DEBUG) {
      Log.d(tag(tag), message(fmt, args), t);
    }
  }

  public static void i(Object tag, String fmt, Object... args) {
    Log.i(tag(tag), message(fmt, args));
  }

  public static void i(Object tag, Throwable t, String fmt, Object... args) {
    Log.i(tag(tag), message(fmt, args), t);
  }

  public static void w(Object tag, String fmt, Object... args) {
    Log.w(tag(tag), message(fmt, args));
  }

  public static void w(Object tag, Throwable t, String fmt, Object... args) {
    Log.w(tag(tag), message(fmt, args), t);
  }

  public static void e(Object tag, String fmt, Object... args) {
    Log.e(tag(tag), message(fmt, args));
  }

  public static void e(Object tag, Throwable t, String fmt, Object... args) {
    Log.e(tag(tag), message(fmt, args), t);
  }

  static String tag(Object tag) {
    if (tag == null) {
      return "ALog";
    }
    if (tag instanceof String) {
      return (String) tag;
    }
    Class<?> cls = tag instanceof Class ? (Class<?>) tag : tag.getClass();
    String name = cls.getSimpleName();
    // Anonymous classes have no simple name; their binary name is used instead.
    return name.isEmpty() ? cls.getName().substring(cls.getName().lastIndexOf('.') + 1) : name;
  }

  static String message(String fmt, Object... args) {
    if (fmt == null) {
      return "null";
    }
    if (args == null || args.length == 0) {
      return fmt;
    }
    try {
      return String.format(fmt, args);
    } catch (RuntimeException e) {
      // A format that does not fit its arguments still logs the raw text and the values.
      StringBuilder sb = new StringBuilder(fmt);
      for (Object arg : args) {
        sb.append(' ').append(arg);
      }
      return sb.toString();
    }
  }
}
