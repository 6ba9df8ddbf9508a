/*
 * Reads Android system properties by calling the platform class android.os.SystemProperties
 * through reflection. A static initializer looks up its get, getInt, getLong and getBoolean
 * methods once and keeps them in final fields. The public getters hand one of those methods to a
 * generic helper, which invokes it with the key and the default. When a reflective call fails, the
 * helper logs the error and returns the caller's default.
 */
package com.calvotro.common.util;

import android.content.Context;
import android.util.Log;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public class SystemProperties {
    private static final Method GET_METHOD_STRING_STRING;
    private static final Method GET_METHOD_STRING;
    private static final Method GET_METHOD_INT;
    private static final Method GET_METHOD_LONG;
    private static final Method GET_METHOD_BOOLEAN;

    static {
        // Lookups go into locals first because a static final field must be assigned exactly once
        // on every path, and assigning the fields inside the try would leave them unassigned when
        // the catch runs. A failed lookup skips all later lookups, so those fields stay null while
        // the earlier ones keep their methods.
        Method tGetMethodStringString = null;
        Method tGetMethodString = null;
        Method tGetMethodInt = null;
        Method tGetMethodLong = null;
        Method tGetMethodBoolean = null;
        try {
            Class<?> systemPropertiesClass = ClassLoader.getSystemClassLoader().loadClass("android.os.SystemProperties");
            Class<?>[] stringStringParamTypes = new Class[]{ String.class, String.class };
            tGetMethodStringString = systemPropertiesClass.getMethod("get", stringStringParamTypes);
            Class<?>[] stringParamTypes = new Class[]{ String.class };
            tGetMethodString = systemPropertiesClass.getMethod("get", stringParamTypes);
            Class<?>[] stringIntParamTypes = new Class[]{ String.class, int.class };
            tGetMethodInt = systemPropertiesClass.getMethod("getInt", stringIntParamTypes);
            Class<?>[] stringLongParamTypes = new Class[]{ String.class, long.class };
            tGetMethodLong = systemPropertiesClass.getMethod("getLong", stringLongParamTypes);
            Class<?>[] stringBooleanParamTypes = new Class[]{ String.class, boolean.class };
            tGetMethodBoolean = systemPropertiesClass.getMethod("getBoolean", stringBooleanParamTypes);
        } catch (Exception e) {
            Log.w("Clover",e);
        }
        GET_METHOD_STRING_STRING = tGetMethodStringString;
        GET_METHOD_STRING = tGetMethodString;
        GET_METHOD_INT = tGetMethodInt;
        GET_METHOD_LONG = tGetMethodLong;
        GET_METHOD_BOOLEAN = tGetMethodBoolean;
    }

    @Deprecated
    public static String get(Context context, String key, String def) {
        return get(key, def);
    }

    @SuppressWarnings("unchecked")
    private static <T> T get(Method method, String key, T def) {
        T ret = def;
        try {
            Object[] params = new Object[]{ key, def };
            ret = (T) method.invoke(null, params);
        } catch (IllegalAccessException e) {
            Log.w("Clover",e);
        } catch (InvocationTargetException e) {
            Log.w("Clover",e);
        }
        return ret;
    }

    public static String get(String key, String def) {
        return get(GET_METHOD_STRING_STRING, key, def);
    }

    public static long getLong(String key, long def) {
        // def is boxed to a Long, so T is Long, and the result is unboxed again.
        return get(GET_METHOD_LONG, key, def).longValue();
    }

    /** The property's value, or "" when it is not set. */
    public static String get(String key) {
        return get(key, "");
    }

    public static int getInt(String key, int def) {
        return get(GET_METHOD_INT, key, def).intValue();
    }
}
