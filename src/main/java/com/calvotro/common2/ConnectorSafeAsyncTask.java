package com.calvotro.common2;

import android.app.Activity;
import android.app.Fragment;
import android.content.Context;
import android.os.AsyncTask;

import java.lang.ref.WeakReference;

/**
 * AsyncTask whose background step may call the activity's service connectors, and whose result is
 * delivered to onSafePostExecute only while the activity (and the fragment, when started from one)
 * is still alive: not finishing, not destroyed, the fragment still added. A result that arrives
 * after the screen went away is dropped.
 */
public abstract class ConnectorSafeAsyncTask<Params, Progress, Result>
    extends AsyncTask<Params, Progress, Result> {

  private final Context mContext;
  private final WeakReference<Fragment> mFragment;

  public ConnectorSafeAsyncTask(Context context) {
    mContext = context;
    mFragment = null;
  }

  public ConnectorSafeAsyncTask(Fragment fragment) {
    mContext = fragment.getActivity();
    mFragment = new WeakReference<Fragment>(fragment);
  }

  /** The activity or context the task was started from. */
  protected Context getContext() {
    return mContext;
  }

  /** True while the result can still be shown. */
  protected boolean isSafe() {
    if (isCancelled()) {
      return false;
    }
    if (mContext instanceof Activity) {
      Activity activity = (Activity) mContext;
      if (activity.isFinishing() || activity.isDestroyed()) {
        return false;
      }
    }
    if (mFragment != null) {
      Fragment fragment = mFragment.get();
      if (fragment == null || !fragment.isAdded() || fragment.isDetached()
          || fragment.getActivity() == null) {
        return false;
      }
    }
    return true;
  }

  @Override
  protected void onPostExecute(Result result) {
    if (isSafe()) {
      onSafePostExecute(result);
    }
  }

  /** Runs on the main thread with the result, only while the screen is alive. */
  protected void onSafePostExecute(Result result) {
  }
}
