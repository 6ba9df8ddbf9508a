package com.calvotro;

import android.annotation.TargetApi;
import android.content.ContentProviderClient;
import android.content.ContentResolver;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.RemoteException;
import android.os.SystemClock;

/**
 * Abstraction for making unstable content provider calls.
 */
public class UnstableCallClient {
    private final ContentResolver contentResolver;
    private final Uri uri;

    /**
     * The resolver passed in must come from a Context object or your context.  Applications and activities
     * have different ContentResolver objects and have different security and permissions for accessing
     * participating content providers.
     *
     * @param resolver The ContentResolver to use when making content provider requests.
     * @param u The Uri pointing to the content provider to use.
     */
    public UnstableCallClient(ContentResolver resolver, Uri u) {
        contentResolver = resolver;
        uri = u;
    }

    /**
     * Calls {@link ContentProviderClient#call(String, String, Bundle)} on an unstable content
     * provider.  The call is retried up to five times when no provider client can be acquired or a
     * {@link RemoteException} is thrown.  On platforms older than API 17 the call goes directly through
     * {@link ContentResolver#call(Uri, String, String, Bundle)}.
     *
     * @return The value returned from calling {@link ContentProviderClient#call(String, String, Bundle)}.
     * If anything bad happens the provided default value is returned instead.
     */
    @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR1)
    public Bundle call(String method, String arg, Bundle extras, Bundle defaultReturn) {
        // Each pass sleeps 300 ms before retrying, so five failed passes add about 1.5 s of
        // blocking; call this off the main thread.
        int tried = 0;
        ContentProviderClient cpc = null;
        // Below API 17 the resolver is called once, with no retry, and its result is returned as
        // is.
        if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.JELLY_BEAN) {
            return contentResolver.call(uri, method, arg, extras);
        }
        // Five attempts in all, counting the first.
        while(tried<5) {
            tried++;
            if(cpc==null) {
                try {
                    cpc = contentResolver.acquireUnstableContentProviderClient(uri);
                    if(cpc==null) {
                        SystemClock.sleep(300);
                        continue;
                    } else {
                        return cpc.call(method, arg, extras);
                    }
                } catch(IllegalStateException ex) {
                    if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.JELLY_BEAN_MR1) {
                        // On API 17 this state error is retried after a short pause
                        SystemClock.sleep(300);
                        continue;
                    }

                    return defaultReturn;
                } catch(RemoteException ex) {
                    SystemClock.sleep(300);
                    continue;
                } catch(Exception ex) {
                    return defaultReturn;
                } finally {
                    if(cpc!=null) {
                        cpc.release();
                        cpc = null;
                    }
                }
            }
        }

        // Reached only after all five attempts ended in a retry.
        return defaultReturn;
    }
}
