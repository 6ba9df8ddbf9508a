/*
 * Supplies this device's client TLS identity and its device id, merchant id and auth token, all
 * held in static fields shared across the process. loadKeyStore tries four sources in order: the
 * AndroidKeyStore (Clover hardware only), a base64 PKCS12 blob in merchant settings unlocked with
 * the device id, a PKCS12 blob returned by the content provider, and finally an empty PKCS12
 * store. getSocketFactory caches one CloverSSLSocketFactory built from that store plus a server
 * trust store, while newSocketFactory builds a fresh one on every call. Both record the
 * application context, which the no-argument id and token getters need, so those getters return
 * null until one of them has run.
 */
package com.calvotro.http;

import android.content.Context;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;

import com.calvotro.config.C;
import com.calvotro.config.CloverConfig;
import com.calvotro.settings.CloverSettings;

import java.io.ByteArrayInputStream;
import java.security.Key;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.cert.Certificate;

import org.apache.http.conn.ssl.SSLSocketFactory;

public class DeviceClient
{
    /**
     * Provider queried through ContentResolver.call as the fallback source for the ids, the token
     * and the keystore.
     */
    private static final Uri ENGINE_CONTENT_URI = Uri.parse("content://com.calvotro.lockscreen");
    /**
     * Evaluated once at class load. When false, loadAndroidKeyStore returns null at once, so the
     * chain starts with the settings blob.
     */
    private static final boolean IS_CLOVER = "Clover".equals(Build.MANUFACTURER);

    /**
     * Built lazily by getSocketFactory and kept for the life of the process. It stays null if
     * building fails, so the next call tries again.
     */
    private static SSLSocketFactory sSocketFactory;

    /**
     * These three caches are refilled whenever they are null or empty. loadEngineKeyStore can also
     * overwrite sDeviceId and sAuthToken directly, possibly with null.
     */
    private static String sDeviceId;
    private static String sAuthToken;
    private static String sMerchantId;
    /**
     * Set by both socket factory methods. It holds the application context rather than the
     * caller's, so an activity is not kept alive.
     */
    private static Context sContext; // for getting a ContentResolver :(

    /**
     * Registered only when the setting is exactly "1". A null value or any other string, such as
     * "true", gives false.
     */
    public static boolean isDeviceRegistered(Context context)
    {
        String registered = CloverSettings.Merchant.getString(context.getContentResolver(),
            "device_registered");
        return registered != null && "1".equals(registered);
    }

    /**
     * The trust store is rebuilt from the config on every call, but once the factory is cached it
     * is ignored.
     */
    @Deprecated
    public static SSLSocketFactory getSocketFactory(CloverConfig config, Context context)
    {
        return getSocketFactory(context, getServerTrustStore(config));
    }

    public static SSLSocketFactory getSocketFactory(Context context, KeyStore serverTrustStore)
    {
        // Once the factory is set, later calls return it unchanged, whatever context or trust
        // store they pass.
        if (sSocketFactory == null)
        {
            // Stored before the keystore loads, so the no-argument getters work from this point
            // on.
            sContext = context.getApplicationContext();
            // Null only if even the empty fallback store cannot be created. In that case no
            // factory is built and null is returned.
            KeyStore keyStore = loadKeyStore(context);
            if (keyStore != null)
            {
                try
                {
                    sSocketFactory = new CloverSSLSocketFactory(keyStore, null, serverTrustStore);
                }
                catch (Exception e)
                {
                    // On failure sSocketFactory stays null, so this call returns null and the next
                    // call retries the whole build.
                    e.printStackTrace();
                }
            }

        }
        return sSocketFactory;
    }

    /**
     * Create a new {@link SSLSocketFactory} from a freshly loaded device {@link KeyStore}.
     */
    public static SSLSocketFactory newSocketFactory(Context context, KeyStore trustStore)
    {
        // Shares sContext with getSocketFactory but never reads or replaces the cached
        // sSocketFactory.
        sContext = context.getApplicationContext();
        SSLSocketFactory factory = null;
        KeyStore keyStore = loadKeyStore(context);
        if (keyStore != null)
        {
            try
            {
                factory = new CloverSSLSocketFactory(keyStore, null, trustStore);
            }
            catch (Exception e)
            {
                e.printStackTrace();
            }
        }
        return factory;
    }

    /**
     * Returns null when the config has no ca_server certificate or when building the store fails.
     * If present, the optional sha256 certificate goes in under a second alias, so both
     * certificates are trusted.
     */
    public static KeyStore getServerTrustStore(CloverConfig config)
    {
        KeyStore caStore = null;

        if (config.has(C.cert.ca_server))
        {
            try
            {
                Certificate ca = config.get(C.cert.ca_server);
                KeyStore.Entry trustedCa = new KeyStore.TrustedCertificateEntry(ca);

                caStore = KeyStore.getInstance("PKCS12", "BC");
                // A KeyStore must be loaded before setEntry, and loading from null initialises it
                // as an empty store.
                caStore.load(null, null);
                caStore.setEntry("cloverca", trustedCa, null);

                if (config.has(C.cert.ca_server_sha256))
                {
                    Certificate ca2 = config.get(C.cert.ca_server_sha256);
                    KeyStore.Entry trustedCa2 = new KeyStore.TrustedCertificateEntry(ca2);
                    caStore.setEntry("cloverca2", trustedCa2, null);
                }
            }
            catch (Exception e)
            {
                e.printStackTrace();
                // Any failure, including one while adding the second certificate, discards the
                // whole store rather than returning it half filled.
                caStore = null;
            }
        }
        return caStore;
    }

    /**
     * Unlike loadKeyStore, this is gated on registration: an unregistered device gets null without
     * any source being read.
     */
    public static KeyStore getKeyStore(Context context)
    {
        KeyStore keyStore = null;
        if (isDeviceRegistered(context))
        {
            keyStore = loadKeyStore(context);
        }
        return keyStore;
    }

    public static String getDeviceId(Context context)
    {
        // Once a non-empty id is cached it is returned without reading settings again.
        if (TextUtils.isEmpty(sDeviceId))
        {
            sDeviceId = CloverSettings.Merchant.getString(context.getContentResolver(),
                "device_id");

            if (TextUtils.isEmpty(sDeviceId))
            {
                // Try engine for id
                try
                {
                    // ContentResolver.call throws IllegalArgumentException when no provider serves
                    // the URI; that case is only logged. Other exceptions propagate to the caller.
                    Bundle result = context.getContentResolver().call(ENGINE_CONTENT_URI, "get", "deviceId", null);
                    // A null bundle leaves sDeviceId empty, so the next call repeats both lookups.
                    if (result != null)
                    {
                        sDeviceId = result.getString("deviceId");
                    }
                }
                catch (IllegalArgumentException e)
                {
                    Log.d("clover", ENGINE_CONTENT_URI + " not available");
                }
            }
        }
        return sDeviceId;
    }

    /**
     * Same two-step lookup as getDeviceId: the merchant_id setting first, then the provider's
     * "merchantId" value, cached only when non-empty.
     */
    public static String getMerchantId(Context context)
    {
        if (TextUtils.isEmpty(sMerchantId))
        {
            sMerchantId = CloverSettings.Merchant.getString(context.getContentResolver(),
                "merchant_id");

            if (TextUtils.isEmpty(sMerchantId))
            {
                // Try engine for id
                try
                {
                    Bundle result = context.getContentResolver().call(ENGINE_CONTENT_URI, "get", "merchantId", null);
                    if (result != null)
                    {
                        sMerchantId = result.getString("merchantId");
                    }
                }
                catch (IllegalArgumentException e)
                {
                    Log.d("clover", ENGINE_CONTENT_URI + " not available");
                }
            }
        }
        return sMerchantId;
    }

    /**
     * Same pattern for the auth token: the auth_token setting, then the provider's "token" value.
     */
    protected static String getToken(Context context)
    {
        if (TextUtils.isEmpty(sAuthToken))
        {
            sAuthToken = CloverSettings.Merchant.getString(context.getContentResolver(),
                "auth_token");

            if (TextUtils.isEmpty(sAuthToken))
            {
                // Try engine for token
                try
                {
                    Bundle result = context.getContentResolver().call(ENGINE_CONTENT_URI, "get", "token", null);
                    if (result != null)
                    {
                        sAuthToken = result.getString("token");
                    }
                }
                catch (IllegalArgumentException e)
                {
                    Log.d("clover", ENGINE_CONTENT_URI + " not available");
                }
            }
        }
        return sAuthToken;
    }

    /**
     * Relies on sContext, so it returns null until getSocketFactory or newSocketFactory has been
     * called.
     */
    protected static String getDeviceId()
    {
        return (sContext != null) ? getDeviceId(sContext) : null;
    }

    protected static String getMerchantId()
    {
        return (sContext != null) ? getMerchantId(sContext) : null;
    }

    protected static String getToken()
    {
        return (sContext != null) ? getToken(sContext) : null;
    }

    /**
     * The first non-null store wins. Each loader catches its own failures and returns null, so the
     * chain always reaches the next source.
     */
    public static KeyStore loadKeyStore(final Context context)
    {
        KeyStore keyStore = null;

        // Null on non-Clover hardware, when device_cn is missing, or when validation and repair
        // both fail.
        keyStore = loadAndroidKeyStore(context);

        if (keyStore == null)
        {
            keyStore = loadCloverSettingsKeyStore(context);
        }

        if (keyStore == null)
        {
            // Reached only when the settings blob or the device id is missing or unusable.
            keyStore = loadEngineKeyStore(context);
        }

        if (keyStore == null)
        {
            try
            {
                Log.e("clover", "DeviceClient is using empty KeyStore");
                // Last resort: an empty, loaded store instead of null, so callers go on to build a
                // socket factory (with no client key). Null only if the provider lookup throws.
                keyStore = KeyStore.getInstance("PKCS12", "BC");
                keyStore.load(null, null);
            }
            catch (Exception e2)
            {
                Log.w("clover", e2);
            }
        }

        return keyStore;
    }

    /**
     * The bundle's "data" and "password" together form a PKCS12 store. When either is missing, the
     * bundle's deviceId and token are copied into the caches instead, even if they are null.
     */
    private static KeyStore loadEngineKeyStore(final Context context)
    {
        KeyStore keyStore = null;
        try
        {
            Bundle result = null;
            try
            {
                result = context.getContentResolver().call(ENGINE_CONTENT_URI, "get", "keyStore", null);
            }
            catch (IllegalArgumentException e)
            {
                Log.d("clover", ENGINE_CONTENT_URI + " not available");
            }

            if (result != null)
            {
                byte[] data = result.getByteArray("data");
                char[] password = result.getCharArray("password");

                String deviceId = result.getString("deviceId");
                String token = result.getString("token");

                if (data != null && password != null)
                {
                    keyStore = KeyStore.getInstance("PKCS12", "BC");

                    KeyStore.ProtectionParameter protParam =
                        new KeyStore.PasswordProtection(password);
                    // The PasswordProtection wrapper hands back the same char array it was built
                    // with, so the bundle's password is used as is.
                    keyStore.load(new ByteArrayInputStream(data), ((KeyStore.PasswordProtection)protParam).getPassword());
                    Log.d("clover", "DeviceClient is using engine KeyStore");
                }
                else
                {
                    sDeviceId = deviceId;
                    sAuthToken = token;
                }
            }
        }
        catch (Exception e2)
        {
            Log.w("clover", e2);
            // A wrong password or corrupt data also lands here, giving null so loadKeyStore falls
            // through to the empty store.
            keyStore = null;
        }
        return keyStore;
    }

    private static KeyStore loadCloverSettingsKeyStore(final Context context)
    {
        KeyStore keyStore = null;
        try
        {
            String deviceData64 = CloverSettings.Merchant.getString(context.getContentResolver(), "device_pkcs12_data");
            // The device id is the PKCS12 password. Fetching it may itself call the provider, and
            // may fill sDeviceId as a side effect.
            String deviceId = DeviceClient.getDeviceId(context);
            if (!TextUtils.isEmpty(deviceData64) && !TextUtils.isEmpty(deviceId))
            {
                keyStore = KeyStore.getInstance("PKCS12", "BC");

                // Malformed base64 throws IllegalArgumentException, which the catch below turns
                // into a null result.
                byte[] data = Base64.decode(deviceData64, Base64.DEFAULT);
                KeyStore.ProtectionParameter protParam =
                        new KeyStore.PasswordProtection(deviceId.toCharArray());
                keyStore.load(new ByteArrayInputStream(data), ((KeyStore.PasswordProtection)protParam).getPassword());

                Log.d("clover", "DeviceClient is using CloverSettings KeyStore");
            }
        }
        catch (Exception e)
        {
            Log.w("clover", e);
            keyStore = null;
        }
        return keyStore;
    }

    /**
     * Used only on Clover-manufactured hardware. The alias is derived from the device_cn setting,
     * and the key and certificates must pass validateAndroidKeyStore.
     */
    private static KeyStore loadAndroidKeyStore(final Context context)
    {
        KeyStore keyStore = null;
        if (!IS_CLOVER)
        {
            return null;
        }

        try
        {
            String deviceCN = CloverSettings.Merchant.getString(context.getContentResolver(), "device_cn");
            if (TextUtils.isEmpty(deviceCN))
            {
                Log.w("clover", "Failed to get device_cn from CloverSettings, expected on old Stations");
            }
            else
            {
                // Key alias is the device_cn without dashes
                String deviceId = deviceCN.replace("-", "");
                // For example, a device_cn of "ab-cd-12" gives the alias "abcd12".
                keyStore = KeyStore.getInstance("AndroidKeyStore");
                // AndroidKeyStore must be loaded, with a null parameter, before any alias can be
                // queried.
                keyStore.load(null);
                // Passing true allows one delete-and-retry repair pass inside validation.
                boolean keyStoreOkay = validateAndroidKeyStore(context, keyStore, deviceId, true);
                if (keyStoreOkay == false)
                {
                    Log.w("clover", "AndroidKeyStore is missing certs or key");
                    keyStore = null;
                }
                else
                {
                    Log.d("clover", "DeviceClient is using AndroidKeyStore");
                }
            }
        }
        catch (Exception e)
        {
            Log.w("clover", e);
            keyStore = null;
        }
        return keyStore;
    }

    /**
     * Attempt to validate or repair the AndroidKeyStore, which may require unlocking.
     */
    private static boolean validateAndroidKeyStore(Context context, KeyStore keyStore, String deviceId, boolean firstAttempt) throws KeyStoreException
    {
        // Returns true only if the alias exists and its entries pass the check for this SDK level.
        // On a first failed attempt, the entry is deleted and the method recurses once with
        // firstAttempt false, so there are at most two passes.
        boolean keyStoreOkay = false;
        try
        {
            // A missing alias triggers an unlock request through settings, after which the alias
            // is checked again.
            if (!keyStore.containsAlias(deviceId))
            {
                CloverSettings.Merchant.keyStoreUnlock(context.getContentResolver());
            }
            keyStoreOkay = keyStore.containsAlias(deviceId);
            if (!keyStoreOkay)
            {
                Log.w("clover", "AndroidKeyStore unlock/duplicate failed, cannot repair!");
                return false;
            }

            // KitKat and later check the key plus a full certificate chain; older releases check
            // only the key entry and a single certificate.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT)
            {
                keyStoreOkay = keyStoreOkay(keyStore, deviceId);
            }
            else
            {
                keyStoreOkay = keyStoreOkayPreKitKat(keyStore, deviceId);
            }
        }
        catch (Exception e)
        {
            Log.w("clover", e.toString());
            keyStoreOkay = false;
        }
        if (!keyStoreOkay && firstAttempt)
        {
            // Deleting removes the alias, so the second pass requests an unlock again. A
            // KeyStoreException thrown here leaves this method and is caught in
            // loadAndroidKeyStore.
            keyStore.deleteEntry(deviceId);
            // Retry once after deleting the broken entry
            keyStoreOkay = validateAndroidKeyStore(context, keyStore, deviceId, false);
            if (keyStoreOkay)
            {
                Log.i("clover", "AndroidKeyStore repair succeeded");
            }
            else
            {
                Log.w("clover", "AndroidKeyStore repair failed");
            }
        }
        return keyStoreOkay;
    }

    /**
     * Passes when the alias is a key entry and has a certificate. The chain length is not checked
     * here.
     */
    private static boolean keyStoreOkayPreKitKat(KeyStore keyStore, String deviceId) throws Exception
    {
        if (!keyStore.isKeyEntry(deviceId))
        {
            Log.w("clover", "USRPKEY missing");
            return false;
        }

        Certificate userCert = keyStore.getCertificate(deviceId);
        if (userCert == null)
        {
            Log.w("clover", "USRCERT missing");
            return false;
        }

        return true;
    }

    private static boolean keyStoreOkay(KeyStore keyStore, String deviceId) throws Exception
    {
        // The key is read with a null password. A null result means no private key under the
        // alias.
        Key userKey = keyStore.getKey(deviceId, null);
        if (userKey == null)
        {
            Log.w("clover", "USRPKEY missing");
            return false;
        }
        Certificate[] certs = keyStore.getCertificateChain(deviceId);
        // The chain needs at least three entries. For example, a two-entry chain is rejected as
        // lacking the CA certificate.
        if (certs == null || certs.length <= 2)
        {
            Log.w("clover", "CACERT missing");
            return false;
        }

        // Identical first two chain entries mean the user cert is absent
        if (certs[0].equals(certs[1]))
        {
            Log.w("clover", "USRCERT missing");
            return false;
        }

        return true;
    }
}
