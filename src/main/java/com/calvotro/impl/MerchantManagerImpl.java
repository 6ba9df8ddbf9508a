/*
 * Keeps one process-wide client for a remote merchant service. get() creates the single instance
 * on the application context and binds to the service. onServiceConnected wraps the binder,
 * registers a callback stub and hands the instance to the pending ready listener once. Remote
 * events arrive on the stub and are re-posted through a Handler to weakly held listeners or to
 * cached MerchantImpl objects. Those MerchantImpl objects call back into the package-private
 * helpers, which forward each request with the merchant's id and turn a RemoteException into a
 * RuntimeException; all of them need a live binding.
 */
package com.calvotro.impl;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Parcel;
import android.os.RemoteException;
import android.os.ResultReceiver;
import android.text.TextUtils;

import com.calvotro.common.analytics.ALog;
import com.calvotro.sdk.Merchant;
import com.calvotro.sdk.MerchantManager;
import com.calvotro.sdk.service.IEndpointCallback;
import com.calvotro.sdk.service.IMerchantManager;
import com.calvotro.sdk.service.IMerchantManagerCallback;

import java.util.Map;
import java.util.WeakHashMap;

public final class MerchantManagerImpl extends MerchantManager implements ServiceConnection {
    private static final String TAG = "CloverSDK-"+MerchantManagerImpl.class.getSimpleName();

    /**
     * Created lazily by get() and never cleared, so destroy() followed by get() reuses and rebinds
     * the same object.
     */
    private static MerchantManagerImpl sInstance = null;

    // Weakly keyed, so listeners that are no longer referenced elsewhere are dropped by the GC
    private final Map<OnActiveMerchantChangedListener,OnActiveMerchantChangedListener> mOnActiveMerchantChangedListeners = new WeakHashMap<>();
    /**
     * Caches MerchantImpl by merchant id. Weak keys mean an entry can be dropped once nothing else
     * holds its id string, after which getMerchantImpl builds a new one, so callers may not always
     * get the identical object.
     */
    private final Map<String,MerchantImpl> mMerchants = new WeakHashMap<>();
	private final Context mContext;
	/**
	 * Binder proxy, non-null only between onServiceConnected and a disconnection or destroy();
	 * isBound() reports exactly this.
	 */
	private IMerchantManager mService;

    /**
     * Created lazily on the thread that delivers the service connection callbacks. The callback
     * stub uses it to move remote events onto that thread.
     */
    private Handler mHandler;
	
	/**
	 * One-shot listener set by get(). It is called once, with this instance on connection or with
	 * null on disconnection, and then cleared.
	 */
	private OnMerchantManagerReadyListener mMerchantManagerReadyListener;

	/**
	 * Registered with the service and invoked on binder threads, so each method only looks up
	 * state and posts the actual notification through mHandler.
	 */
	private IMerchantManagerCallback mCallback = new IMerchantManagerCallback.Stub() {
		@Override public void onActiveChanged(final String merchantId, final String merchantName) throws RemoteException {
			ALog.d(this, "onActiveChanged for %s", merchantName);
            // Resolved before posting so every listener receives the same cached MerchantImpl; an
            // empty or null id yields null here.
            final Merchant merchant = getMerchant(merchantId);
            // The lock is held while iterating so an add or remove on another thread cannot change
            // the map mid-loop. The listeners themselves run later on the handler thread, outside
            // the lock.
            synchronized(mOnActiveMerchantChangedListeners) {
                for (final OnActiveMerchantChangedListener listener : mOnActiveMerchantChangedListeners.values()) {
                    mHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            listener.onActiveMerchantChanged(merchant);
                        }
                    });
                }
            }
		}

		@Override public void onMerchantAdded(final String merchantId, final String merchantName) throws RemoteException {
			ALog.d(this, "onMerchantAdded for %s", merchantName);
            final Merchant merchant = getMerchant(merchantId);
            synchronized(mOnActiveMerchantChangedListeners) {
                for (final OnActiveMerchantChangedListener listener : mOnActiveMerchantChangedListeners.values()) {
                    mHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            listener.onMerchantAdded(merchant);
                        }
                    });
                }
            }
		}

		// No merchant lookup here: removals are reported to listeners as the raw id and name
		// strings.
		@Override public void onMerchantRemoved(final String merchantId, final String merchantName) throws RemoteException {
			ALog.d(this, "onMerchantRemoved for %s", merchantName);
            synchronized(mOnActiveMerchantChangedListeners) {
                for (final OnActiveMerchantChangedListener listener : mOnActiveMerchantChangedListeners.values()) {
                    mHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            listener.onMerchantRemoved(merchantId, merchantName);
                        }
                    });
                }
            }
		}

        @Override public void onMerchantEmployeesChanged(String merchantId, Bundle properties) throws RemoteException {
            ALog.d(this, "onMerchantEmployeesChanged for %s", merchantId);
            // Any non-empty id resolves to a MerchantImpl, creating and caching one if needed. The
            // event is dropped only for an empty id or before a Handler exists.
            final MerchantImpl m = getMerchantImpl(merchantId);
            if(m != null && mHandler != null) {
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        m.notifyEmployeeChanged();
                    }
                });
            }
        }

        @Override public void onMerchantPropertiesChanged(String merchantId, final Bundle properties) throws RemoteException {
            ALog.d(this, "onMerchantPropertiesChanged for %s", merchantId);
            final MerchantImpl m = getMerchantImpl(merchantId);
            if(m != null && mHandler != null) {
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        m.notifyPropertiesChanged(properties);
                    }
                });
            }
        }

        @Override public void onMerchantLocalPropertiesChanged(String merchantId, final Bundle localProperties) throws RemoteException {
            ALog.d(this, "onMerchantLocalPropertiesChanged for %s", merchantId);
            final MerchantImpl m = getMerchantImpl(merchantId);
            if(m != null && mHandler != null) {
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        m.notifyLocalPropertiesChanged(localProperties);
                    }
                });
            }
        }
    };

    /**
     * Private, so instances come only from get(), which passes the application context.
     */
    private MerchantManagerImpl(Context context) {
        mContext = context;
    }

	/**
	 * Keyed by the listener itself, so adding the same listener twice keeps one entry and gives
	 * one notification per event.
	 */
	@Override
	public void addOnActiveMerchantChangedListener(OnActiveMerchantChangedListener onActiveMerchantChangedListener) {
        synchronized(mOnActiveMerchantChangedListeners) {
            mOnActiveMerchantChangedListeners.put(onActiveMerchantChangedListener, onActiveMerchantChangedListener);
        }
	}

	@Override
	public void removeOnActiveMerchantChangedListener(
			OnActiveMerchantChangedListener onActiveMerchantChangedListener) {
        synchronized(mOnActiveMerchantChangedListeners) {
            mOnActiveMerchantChangedListeners.remove(onActiveMerchantChangedListener);
        }
	}

	/**
	 * Unregisters the callback before dropping the proxy so the service stops calling into this
	 * object. unbindService throws IllegalArgumentException when nothing is bound; that is
	 * ignored, so destroy() can be called repeatedly.
	 */
	@Override public void destroy() {
		ALog.d(this, "destroy");
		if (mService != null) {
			try {
				mService.unregisterCallback(mCallback);
			} catch (RemoteException e) {
				e.printStackTrace();
			}
			mService = null;
		}
		try {
			mContext.unbindService(this);
		} catch (IllegalArgumentException e) {
			// Already unbound.
		}
	}
	@Override
	public void onServiceConnected(ComponentName name, IBinder service) {
		// A null binder leaves mService unset and the ready listener still pending.
		if (service == null) {
			ALog.e(this, "onServiceConnected() called with null service");
		} else {
			ALog.d(this, "onServiceConnected");
            // Handler() attaches to the current thread's Looper. Android delivers service
            // connection callbacks on the main thread, so remote events are later posted there.
            if(mHandler == null) {
                mHandler = new Handler();
            }
			mService = IMerchantManager.Stub.asInterface(service);
			try {
				// If registration fails, the binding is still kept and reported ready, but remote
				// events will not reach the listeners.
				mService.registerCallback(mCallback);
			} catch (RemoteException e) {
				e.printStackTrace();
			}
            // The listener is cleared after the call even if it throws, so it fires at most once
            // per get().
            if(mMerchantManagerReadyListener != null) {
                try {
                    mMerchantManagerReadyListener.onMerchantManagerReady(this);
                } catch(Exception ignore) {
                    ignore.printStackTrace();
                }
                mMerchantManagerReadyListener = null;
            }
		}
	}

	@Override
	public void onServiceDisconnected(ComponentName name) {
		ALog.d(this, "onServiceDisconnected");
		// With mService null, isBound() turns false and later service calls cannot succeed until
		// the system reconnects.
		mService = null;
        if(mHandler == null) {
            mHandler = new Handler();
        }
		// A listener still waiting here never saw a connection, so it is told with null.
		if(mMerchantManagerReadyListener != null) {
            try {
                mMerchantManagerReadyListener.onMerchantManagerReady(null);
            } catch (Exception ignore) {
                ignore.printStackTrace();
            }
            mMerchantManagerReadyListener = null;
        }
	}

	@Override
	public boolean isBound() {
		return mService != null;
	}
	
	
	/**
	 * Returns bindService's result, i.e. whether the bind request was accepted; readiness comes
	 * later through the listener. Each call replaces any listener still pending from an earlier
	 * call.
	 */
	public static boolean get(Context context, OnMerchantManagerReadyListener onMerchantManagerReadyListener) {
		if(context == null) {
			throw new IllegalArgumentException("context is null");
		}
		
		if(sInstance == null) {
			// The application context is kept rather than the caller's, so the singleton does not
			// hold on to an Activity.
			sInstance = new MerchantManagerImpl(context.getApplicationContext());
		}
		sInstance.mMerchantManagerReadyListener = onMerchantManagerReadyListener;
		Intent intent = new Intent("com.calvotro.intent.action.MERCHANT_SERVICE").setPackage("com.calvotro.engine");
		// Bound with the kept application context, the one destroy() unbinds with.
		return sInstance.mContext.bindService(intent, sInstance, Context.BIND_AUTO_CREATE);
	}


    /**
     * Returns a Merchant impl which will stay up to date, future requests to getMerchant()
     * will possibly return the identical object, but filled with up to date data.
     */
	@Override
	public Merchant getActive() {
        // Requires a bound service; while mService is null this throws NullPointerException
        // instead of returning null.
        String merchantId = null;
		try {
            merchantId = mService.getActiveMerchantId();
		} catch (RemoteException e) {
			e.printStackTrace();
			throw new RuntimeException(e);
		}
		// A null or empty active id gives a null Merchant.
		return getMerchant(merchantId);
	}

	@Override
	public Merchant[] getMerchants() {
        String[] ids = null;
		try {
            ids = mService.getMerchantIds();
		} catch (RemoteException e) {
			e.printStackTrace();
			throw new RuntimeException(e);
		}
        Merchant[] merchants = null;
        // A null id array from the service gives a null result, not an empty array.
        if(ids != null) {
            merchants = new Merchant[ids.length];
            for(int i = 0; i < ids.length; i++) {
                merchants[i] = getMerchant(ids[i]);
            }
        }
        return merchants;
	}

	@Override
	public boolean addMerchant(Bundle payload) {
		return addMerchant(payload,null);
	}

	/**
	 * This method gets the extras ready, then makes the call to the merchant service.
	 */
	@Override
	public boolean addMerchant(final Bundle payload, final AddMerchantCallback addMerchantCallback) {
		// A non-null payload is used as is, so the callback entry below is added to the caller's
		// own Bundle.
		Bundle request = payload == null? new Bundle() : payload;

		if(addMerchantCallback != null) {
			// With a null Handler, onReceiveResult runs directly on the thread that delivers the
			// result, not the main thread, so the callback methods must not assume the UI thread.
			ResultReceiver myResultReceiver = new ResultReceiver(null) {
				@Override
				protected void onReceiveResult(int resultCode, Bundle resultData) {

					switch (resultCode) {
						// Code 0 is an update: merchantName and callCsEnabled (false when absent)
						// go to onUpdate.
						case 0:

							String merchantName = resultData.getString("merchantName");
							boolean callCSEnabled = resultData.getBoolean("callCsEnabled", false);

							addMerchantCallback.onUpdate(merchantName, callCSEnabled);
							break;

						case 1:
							
							// Code 1 is success. The returned id is resolved through the cache, so
							// a missing or empty merchantId hands null to onSuccess.
							Merchant merchant = getMerchantImpl(resultData.getString("merchantId", null));

							addMerchantCallback.onSuccess(merchant);
							
							break;
						default:
							// Any other code is a failure; errorCode falls back to -1 and message
							// to null when absent.
							int errorCode = resultData.getInt("errorCode", -1);
							String message = resultData.getString("message", null);
							
							addMerchantCallback.onFailure(errorCode, message);
							break;
					}
				}
			};

			// Round-trip through a Parcel so only the binder-backed receiver is sent
			Parcel myMemoryBlob = Parcel.obtain();
			myResultReceiver.writeToParcel(myMemoryBlob, 0);
			// Rewinds to the start so createFromParcel reads back exactly what writeToParcel just
			// wrote.
			myMemoryBlob.setDataPosition(0);
			ResultReceiver receiverForSending = ResultReceiver.CREATOR.createFromParcel(myMemoryBlob);
			// The copied receiver no longer needs the Parcel, so it is recycled straight away.
			myMemoryBlob.recycle();
			
			// Goes to the service inside the request under the callback key.
			request.putParcelable("callback", receiverForSending);
		}
		
		try {
			// The boolean is whatever the service answers for the request itself; results for a
			// supplied callback arrive later through the receiver.
			return mService.addMerchant(request);
		} catch (RemoteException e) {
			e.printStackTrace();
			throw new RuntimeException(e);
		}
	}

    @Override
    public Merchant getMerchant(String merchantId) {
        return getMerchantImpl(merchantId);
    }

    @Override
    public void sendBroadcast(Intent intent) {
        if (mContext != null) {
            mContext.sendBroadcast(intent);
        }
    }

    /**
     * Returns null for a null or empty id. Otherwise it returns the cached MerchantImpl or a new
     * one built with this manager, looked up and stored under one lock so two threads asking for
     * the same id get one instance.
     */
    private MerchantImpl getMerchantImpl(String merchantId) {
        MerchantImpl m = null;
        if (!TextUtils.isEmpty(merchantId)) {
            synchronized (mMerchants) {
                ALog.d(this, "sMerchant count = %s", mMerchants.size());
                m = mMerchants.get(merchantId);
                if (m == null) {
                    m = new MerchantImpl(mContext, this, merchantId);
                    mMerchants.put(merchantId, m);
                }
            }
        }
        return m;
    }

    /**
     * Generic channel used by OrdersImpl: the request Bundle goes to the service with the
     * merchant's id, and the service's reply Bundle is returned unchanged.
     */
    Bundle request(Merchant merchant, Bundle req) {
        try {
            return mService.request(merchant.getId(), req);
        } catch (RemoteException e) {
            e.printStackTrace();
            throw new RuntimeException(e);
        }
    }

    Bundle getActiveEmployee(Merchant merchant) {
        try {
            // A null employee id asks for the merchant's currently active employee. getEmployee
            // below passes a specific id through the same service call.
            return mService.getEmployee(merchant.getId(), null);
        } catch (RemoteException e) {
            e.printStackTrace();
            throw new RuntimeException(e);
        }
    }

    Bundle getEmployee(Merchant merchant, String employeeId) {
        try {
            return mService.getEmployee(merchant.getId(), employeeId);
        } catch (RemoteException e) {
            e.printStackTrace();
            throw new RuntimeException(e);
        }
    }

    Bundle findEmployeeIdByPin(Merchant merchant, String pin) {
        try {
            return mService.findEmployeeIdByPin(merchant.getId(), pin);
        } catch (RemoteException e) {
            e.printStackTrace();
            throw new RuntimeException(e);
        }
    }

    Bundle setActiveEmployee(Merchant merchant, String employeeId) {
        try {
            return mService.setActiveEmployee(merchant.getId(), employeeId);
        } catch (RemoteException e) {
            e.printStackTrace();
            throw new RuntimeException(e);
        }
    }

    boolean get(Merchant merchant, String endpoint, IEndpointCallback cb) {
        try {
            // The response goes to cb; the returned boolean is whatever the service answers for
            // the call itself.
            return mService.get(merchant.getId(), endpoint, cb);
        } catch (RemoteException e) {
            e.printStackTrace();
            throw new RuntimeException(e);
        }
    }
    boolean post(Merchant merchant, String endpoint, String body, IEndpointCallback cb) {
        try {
            return mService.post(merchant.getId(), endpoint, body, cb);
        } catch (RemoteException e) {
            e.printStackTrace();
            throw new RuntimeException(e);
        }
    }

    boolean setActive(Merchant merchant) {
        try {
            return mService.setActiveMerchantId(merchant.getId());
        } catch (RemoteException e) {
            e.printStackTrace();
            throw new RuntimeException(e);
        }
    }

    /**
     * Like the helpers above, these four wrap RemoteException in RuntimeException, but without
     * printing the stack trace first.
     */
    Bundle getProperties(Merchant merchant) {
        try {
            return mService.getProperties(merchant.getId());
        } catch (RemoteException e) {
            throw new RuntimeException(e);
        }
    }
    Bundle getLocalProperties(Merchant merchant) {
        try {
            return mService.getLocalProperties(merchant.getId());
        } catch (RemoteException e) {
            throw new RuntimeException(e);
        }
    }

    void setProperties(Merchant merchant, Bundle props) {
        try {
            mService.setProperties(merchant.getId(), props);
        } catch (RemoteException e) {
            throw new RuntimeException(e);
        }
    }

    void setLocalProperties(Merchant merchant, Bundle props) {
        try {
            mService.setLocalProperties(merchant.getId(), props);
        } catch (RemoteException e) {
            throw new RuntimeException(e);
        }
    }
}
