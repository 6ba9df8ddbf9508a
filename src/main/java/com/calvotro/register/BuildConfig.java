package com.calvotro.register;

public final class BuildConfig {
    public static final boolean DEBUG = false;
}
