/*
 * Holds the app's MerchantManager and its active Merchant and hands them to other components
 * through static helpers that look the instance up by application context. onCreate requests the
 * manager, which arrives later through onMerchantManagerReady; that callback stores it, subscribes
 * to active-merchant changes, caches the active merchant and notifies queued ready listeners on
 * the main thread. The listener list and manager field share this instance's lock.
 */
package com.calvotro.sdk;

import android.app.Application;
import android.content.Context;
import android.os.Handler;

import com.calvotro.common.analytics.ALog;

import java.util.ArrayList;
import java.util.List;

/**
 * MerchantApplication
 * <p>
 * <p>
 * Application subclass that keeps the merchant manager and the active merchant and hands them
 * out to other components.
 */

public class MerchantApplication extends Application implements MerchantManager.OnActiveMerchantChangedListener, MerchantManager.OnMerchantManagerReadyListener {
    private static final String TAG = "CloverSDK-" + MerchantApplication.class.getSimpleName();
    /**
     * Listeners stay here after being notified, so each later onMerchantManagerReady call notifies
     * them again; only removeOnMerchantManagerReadyListener takes them out.
     */
    private List<MerchantManager.OnMerchantManagerReadyListener> mManagerListeners = new ArrayList<>();
    protected Merchant mMerchant = null;
    protected MerchantManager mMerchantManager = null;
    /**
     * Created in onCreate without a Looper, so it posts to the thread running onCreate, the main
     * thread for an Application.
     */
    Handler mHandler;

    @Override
    public void onMerchantManagerReady(MerchantManager merchantManager) {
        // The runnables read mMerchantManager when they run, not when posted, and a null manager
        // is still passed on; each call is caught so one listener's exception is printed instead
        // of thrown out of the handler loop.
        synchronized (this) {
            mMerchantManager = merchantManager;
            if (mMerchantManager != null) {
                mMerchantManager.addOnActiveMerchantChangedListener(this);
                mMerchant = mMerchantManager.getActive();
            }
            for (final MerchantManager.OnMerchantManagerReadyListener l : mManagerListeners) {
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            l.onMerchantManagerReady(mMerchantManager);
                        } catch (Exception ignore) {
                            ignore.printStackTrace();
                        }
                    }
                });
            }
        }
    }

    @Override
    public void onActiveMerchantChanged(Merchant merchant) {
        this.mMerchant = merchant;
    }

    @Override
    public void onMerchantAdded(Merchant merchant) {
        // the manager keeps track of merchants
    }

    @Override
    public void onMerchantRemoved(String merchantId, String merchantName) {
        // no list to remove it from, just manager
    }

    @Override
    public void onCreate() {
        super.onCreate();
        ALog.d(this,"onCreate");
        // handler used to post the listener callbacks
        mHandler = new Handler();

        // bind to the merchant manager; it arrives in onMerchantManagerReady
        MerchantManager.get(this.getApplicationContext(), this);
    }

    /**
     * Queues the listener for all later readiness callbacks; a bound manager is reported at once
     * through the handler, an unbound one triggers a new MerchantManager.get whose callback
     * reaches this listener through the list, and with no manager yet it waits for that callback.
     */
    private synchronized void addListener(final MerchantManager.OnMerchantManagerReadyListener onMerchantManagerReadyListener) {
        mManagerListeners.add(onMerchantManagerReadyListener);
        if (mMerchantManager != null) {
            if (mMerchantManager.isBound()) {
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            onMerchantManagerReadyListener.onMerchantManagerReady(mMerchantManager);
                        } catch (Exception ignore) {
                            ignore.printStackTrace();
                        }
                    }
                });
            } else {
                // rebind
                MerchantManager.get(this.getApplicationContext(), this);
            }
        }
    }

    @Override
    public void onTerminate() {
        ALog.d(this,"onCreate");
        // Unsubscribes before destroying, then clears the field so getMerchantManager no longer
        // hands out the destroyed manager.
        if (this.mMerchantManager != null) {
            this.mMerchantManager.removeOnActiveMerchantChangedListener(this);
            this.mMerchantManager.destroy();
            this.mMerchantManager = null;
        }
        super.onTerminate();
    }

    protected Merchant getMerchant() {
        ALog.d(this,"getMerchant merchant=%s",mMerchant);

        return this.mMerchant;
    }

    /**
     * Returns the manager only when bound; otherwise returns null and requests one via
     * onMerchantManagerReady, so callers should register a ready listener rather than rely on
     * this.
     */
    protected MerchantManager getMerchantManager() {
        MerchantManager result = null;
        // returns null if the manager is not bound yet
        if (mMerchantManager != null && mMerchantManager.isBound()) {
            result = this.mMerchantManager;
        } else {
            ALog.d(this,"getMerchantManager manager=%s, isBound=%s",mMerchantManager,
                    (mMerchantManager != null ? mMerchantManager.isBound():false));

            // we will get the manager in onMerchantManagerReady
            MerchantManager.get(this.getApplicationContext(), this);

        }
        return result;
    }

    /**
     * A null context or an application of another class yields null here, and makes the listener
     * helpers do nothing.
     */
    public static MerchantManager getMerchantManager(Context context) {
        MerchantManager result = null;
        if (context != null && context.getApplicationContext() instanceof MerchantApplication) {
            MerchantApplication app = (MerchantApplication) context.getApplicationContext();
            result = app.getMerchantManager();
        }
        return result;
    }

    public static Merchant getMerchant(Context context) {
        Merchant result = null;
        if (context != null && context.getApplicationContext() instanceof MerchantApplication) {
            MerchantApplication app = (MerchantApplication) context.getApplicationContext();
            result = app.getMerchant();
        }
        return result;
    }

    public static void addOnMerchantManagerReadyListener(Context context, MerchantManager.OnMerchantManagerReadyListener onMerchantManagerReadyListener) {
        if (context != null && context.getApplicationContext() instanceof MerchantApplication) {
            MerchantApplication app = (MerchantApplication) context.getApplicationContext();
            app.addListener(onMerchantManagerReadyListener);

        }
    }

    public static void removeOnMerchantManagerReadyListener(Context context, MerchantManager.OnMerchantManagerReadyListener onMerchantManagerReadyListener) {
        if (context != null && context.getApplicationContext() instanceof MerchantApplication) {
            MerchantApplication app = (MerchantApplication) context.getApplicationContext();
            // Same monitor as the synchronized instance methods, so removal cannot interleave with
            // iteration in onMerchantManagerReady.
            synchronized (app) {
                app.mManagerListeners.remove(onMerchantManagerReadyListener);
            }
        }
    }
}
