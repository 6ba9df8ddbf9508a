package com.calvotro.config;

import java.security.cert.Certificate;

/**
 * Names of the device configuration values, grouped by value type: CloverConfig.get(C.string.x)
 * gives a String, CloverConfig.get(C.cert.x) a Certificate.
 */
public final class C {
  private C() { }

  /** A configuration value's name and the type it is read as. */
  public static final class Key<T> {
    public final String name;
    public final Class<T> type;

    Key(String name, Class<T> type) {
      this.name = name;
      this.type = type;
    }

    @Override
    public String toString() {
      return name;
    }
  }

  /** Text values. */
  public static final class string {
    private string() { }

    /** Signature (as Signature.toCharsString()) of apks published through the app market. */
    public static final Key<String> apk_signing_signature = new Key<String>("apk_signing_signature", String.class);
    /** Signature (as Signature.toCharsString()) of the maker's own apps. */
    public static final Key<String> clover_apps_signature = new Key<String>("clover_apps_signature", String.class);
  }

  /** X.509 certificates, stored as PEM or base64 DER text. */
  public static final class cert {
    private cert() { }

    /** CA the server's TLS certificate chains to. */
    public static final Key<Certificate> ca_server = new Key<Certificate>("ca_server", Certificate.class);
    /** Second (SHA-256 signed) server CA, trusted beside ca_server. */
    public static final Key<Certificate> ca_server_sha256 = new Key<Certificate>("ca_server_sha256", Certificate.class);
  }
}
