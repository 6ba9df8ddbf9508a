package com.calvotro.config;

import android.content.ContentResolver;
import android.content.Context;
import android.net.Uri;
import android.util.Base64;

import com.calvotro.settings.CloverSettings;

import java.io.ByteArrayInputStream;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;

/**
 * The device's configuration for its server environment (its target): signing signatures and
 * server CAs. Values are name/value text rows the engine keeps in the "config" table of its
 * settings provider, read on each call; a missing value (or no provider) reads as absent.
 */
public class CloverConfig {
  public static final Uri CONTENT_URI = Uri.withAppendedPath(CloverSettings.CONTENT_URI, "config");
  /** Name of the row holding the target. */
  public static final String TARGET = "target";
  public static final String DEFAULT_TARGET = "prod";

  private static CloverConfig sInstance;

  private final ContentResolver mResolver;

  CloverConfig(Context context) {
    mResolver = context.getContentResolver();
  }

  public static synchronized CloverConfig instance(Context context) {
    if (sInstance == null) {
      sInstance = new CloverConfig(context.getApplicationContext() != null ? context.getApplicationContext() : context);
    }
    return sInstance;
  }

  /** The server environment the device is set up for, "prod" unless configured. */
  public String getTarget() {
    String target = read(TARGET);
    return target != null && !target.isEmpty() ? target : DEFAULT_TARGET;
  }

  public boolean has(C.Key<?> key) {
    return get(key) != null;
  }

  /** The value of key as its type, or null when it is not configured or cannot be read. */
  public <T> T get(C.Key<T> key) {
    String text = read(key.name);
    if (text == null) {
      return null;
    }
    if (key.type == String.class) {
      return key.type.cast(text);
    }
    if (key.type == Certificate.class) {
      return key.type.cast(toCertificate(text));
    }
    throw new IllegalArgumentException("unsupported config type " + key.type);
  }

  private String read(String name) {
    return CloverSettings.getString(mResolver, CONTENT_URI, name);
  }

  /** PEM text, or bare base64 DER; null when it is not a certificate. */
  private static Certificate toCertificate(String text) {
    try {
      byte[] der;
      if (text.contains("-----BEGIN")) {
        der = text.getBytes("US-ASCII");
      } else {
        der = Base64.decode(text, Base64.DEFAULT);
      }
      return CertificateFactory.getInstance("X.509").generateCertificate(new ByteArrayInputStream(der));
    } catch (CertificateException | IllegalArgumentException | java.io.UnsupportedEncodingException e) {
      return null;
    }
  }
}
