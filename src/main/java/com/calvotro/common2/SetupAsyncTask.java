/*
 * Runs an ordered list of setup callables off the main thread for an activity it holds only
 * weakly, then applies the outcome on the main thread. onPreExecute tells the activity's
 * permissions checker that checking has started. doInBackground calls each callable in turn and
 * stops at the first false result or at cancellation. onPostExecute acts only while the activity
 * is resumed and neither finishing nor destroyed: on success it marks setup done, notifies
 * listeners and delivers any held activity result; on failure it finishes the activity. A
 * finishing or destroyed activity is disconnected instead, whether the task completed or was
 * cancelled.
 */
package com.calvotro.common2;

import android.os.AsyncTask;
import android.os.SystemClock;

import com.calvotro.common.analytics.ALog;
import com.calvotro.common.metrics.Timers;
import com.calvotro.sdk.util.Platform;

import java.lang.ref.WeakReference;
import java.util.List;

class SetupAsyncTask extends AsyncTask<Void, Void, Boolean> {
  /**
   * Every callback re-reads this reference and skips its work once the activity has been
   * collected.
   */
  private WeakReference<CommonActivity> mCommonActivityWeakReference;

  /**
   * Called in list order on the background thread; the first false result ends the run.
   */
  private List<SetupTasks.SetupCallable> mSetupCallables;

  SetupAsyncTask(CommonActivity commonActivity, List<SetupTasks.SetupCallable> setupCallables) {
    mCommonActivityWeakReference = new WeakReference<>(commonActivity);
    mSetupCallables = setupCallables;
  }

  @Override
  protected void onPreExecute() {
    super.onPreExecute();
    CommonActivity commonActivity = mCommonActivityWeakReference.get();
    if (commonActivity != null) {
      // Paired with notifyChecked in onPostExecute, which is reached only when every callable
      // succeeded and onSetupComplete returned true.
      commonActivity.getPermissionsChecker().notifyStartChecking();
    }
  }

  @Override
  protected Boolean doInBackground(Void... params) {
    // Starts true, so an empty callable list counts as success as long as the activity still
    // exists.
    boolean success = true;
    CommonActivity commonActivity = mCommonActivityWeakReference.get();
    ALog.i(this, "%s", commonActivity != null ? commonActivity.getClass().getSimpleName() + " " + commonActivity : "null");
    if (commonActivity != null) {
      for (SetupTasks.SetupCallable setupCallable : mSetupCallables) {
        // Cancellation is checked only between callables, so a callable that is already running
        // finishes before the loop stops.
        if (isCancelled()) {
          success = false;
          break;
        }
        boolean result = setupCallable.call();
        if (!result) {
          success = false;
          break;
        }
      }
    } else {
      // With the activity collected the result is false, and onPostExecute then finds no activity
      // and does nothing.
      success = false;
    }
    ALog.i(this, "%s success: %s isCancelled: %s",
        commonActivity != null ? commonActivity.getClass().getSimpleName() + " " + commonActivity : "null", success, isCancelled());
    return success;
  }

  @Override
  protected void onPostExecute(Boolean result) {
    CommonActivity commonActivity = mCommonActivityWeakReference.get();
    ALog.i(this, "result:%s, commonActivity: %s", result, commonActivity != null);
    if (commonActivity != null) {
      ALog.i(this, "%s %s isFinishing: %s, resumed: %s",
          commonActivity.getClass().getSimpleName(), commonActivity, commonActivity.isFinishing(), commonActivity.isActivityResumed());

      // A paused activity that is not finishing gets nothing here: setup is neither completed nor
      // failed, and it is not disconnected.
      if (!commonActivity.isFinishing() && !commonActivity.isActivityDestroyed() && commonActivity.isActivityResumed()) {
        if (result) {
          // Connection OK
          if (commonActivity.onSetupComplete()) {
            // Set before the listeners run, so they already see setup as complete.
            commonActivity.setupComplete = true;

            if (!commonActivity.mOnSetupListeners.isEmpty()) {
              for (CommonActivity.OnSetupCompleteListener listener : commonActivity.mOnSetupListeners) {
                listener.onSetupComplete();
              }
            }

            commonActivity.getPermissionsChecker().notifyChecked();

            // an activity result will be waiting until setup is complete
            if (commonActivity.activityResultRequestCode != null && commonActivity.activityResultResultCode != null) {
              // Both codes must be present for delivery; the data may be null.
              commonActivity.onSetupCompleteActivityResult(commonActivity.activityResultRequestCode,
                  commonActivity.activityResultResultCode, commonActivity.activityResultData);
            }
            // Cleared whether or not it was delivered, so a held result is delivered at most once.
            commonActivity.activityResultData = null;
            commonActivity.activityResultRequestCode = null;
            commonActivity.activityResultResultCode = null;

            // Measured from resumeTimestamp, e.g. resume at 10,000 ms elapsed and completion at
            // 10,450 ms gives 450, recorded for MainActivity under "mainactivity.time.setup".
            long time = SystemClock.elapsedRealtime() - commonActivity.resumeTimestamp;
            Timers.instance(commonActivity).record(commonActivity.getClass().getSimpleName().toLowerCase() + ".time.setup", time);
            ALog.i(this, "%s %s setup tasks took: %dms", commonActivity.getClass().getSimpleName(), commonActivity, time);
          } else {
            commonActivity.finish();
          }
        } else {
          // The pin login screen is started only when no employee was loaded and
          // Platform.isClover() is false; the activity finishes in either case.
          if (commonActivity.employee == null && !Platform.isClover()) {
            commonActivity.startPinLoginActivity();
          }
          commonActivity.finish();
        }
      } else if (commonActivity.isFinishing() || commonActivity.isActivityDestroyed()) {
        commonActivity.disconnect();
      }
    }
  }

  @Override
  protected void onCancelled(Boolean aBoolean) {
    CommonActivity commonActivity = mCommonActivityWeakReference.get();
    ALog.i(this, "commonActivity: %s", commonActivity != null);
    if (commonActivity != null) {
      ALog.i(this, "%s %s isFinishing: %s, resumed: %s",
          commonActivity.getClass().getSimpleName(), commonActivity, commonActivity.isFinishing(), commonActivity.isActivityResumed());
      // onCancelled runs instead of onPostExecute, so cleanup is the only work left here.
      if (commonActivity != null && (commonActivity.isFinishing() || commonActivity.isActivityDestroyed())) {
        commonActivity.disconnect();
      }
    }
  }

  /**
   * Each create call returns a new task, which matters because an AsyncTask can be executed only
   * once.
   */
  static class SetupAsyncTaskCreator {
    public SetupAsyncTask create(CommonActivity commonActivity, List<SetupTasks.SetupCallable> setupCallables) {
      return new SetupAsyncTask(commonActivity, setupCallables);
    }
  }
}
