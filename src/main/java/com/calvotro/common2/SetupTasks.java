/*
 * Builds the standard setup steps for a CommonActivity and appends them to a caller's collection
 * in a fixed order: access permission check, employee load, loading the object from the "clover"
 * connector along with its merchant, auth result, APK dependency check, and a final permissions
 * check. Each step is a SetupCallable that holds the activity weakly and refuses to run once the
 * activity is gone, finishing or not resumed. Steps that find their value already stored on the
 * activity skip the work, so a rerun only fills in what is missing. Messages and callbacks that
 * must touch the UI are posted to a shared main-looper handler, because SetupAsyncTask calls these
 * steps from its background thread.
 */
package com.calvotro.common2;

import android.content.pm.PackageManager;
import android.os.Handler;
import android.os.Looper;
import android.widget.Toast;

import com.calvotro.common.analytics.ALog;
import com.calvotro.common2.clover.CloverConnector;
import com.calvotro.sdk.util.CloverAuth;
import com.calvotro.sdk.v3.employees.EmployeeConnector;

import java.lang.ref.WeakReference;
import java.util.Collection;
import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;

public class SetupTasks {
  private static final String TAG = SetupTasks.class.getSimpleName();

  /**
   * call() is final so the activity guard always runs; subclasses supply only callInternal.
   */
  public static abstract class SetupCallable implements Callable<Boolean> {
    private WeakReference<CommonActivity> mCommonActivityWeakReference;

    protected SetupCallable(CommonActivity commonActivity) {
      mCommonActivityWeakReference = new WeakReference<>(commonActivity);
    }

    @Override
    public final Boolean call() {
      CommonActivity commonActivity = mCommonActivityWeakReference.get();
      // A false return here is treated by SetupAsyncTask as a failed step and stops the run.
      if (commonActivity == null || commonActivity.isFinishing() || !commonActivity.isActivityResumed()) {
        return false;
      }
      return callInternal(commonActivity);
    }

    protected abstract Boolean callInternal(CommonActivity commonActivity);
  }

  /**
   * Static and bound to the main looper, so toasts and activity callbacks posted from background
   * steps run on the UI thread.
   */
  private static final Handler handler = new Handler(Looper.getMainLooper());

  public static void addTasks(final CommonActivity commonActivity, Collection<SetupCallable> setupTasks) {
    setupTasks.add(new SetupCallable(commonActivity) {
      @Override
      public Boolean callInternal(CommonActivity commonActivity) {
        final boolean result;
        try {
          result = commonActivity.getPermissionsChecker().checkAccessPermission(commonActivity, commonActivity.getAccount(), null);
          // A denied permission shows a long toast and returns false, which stops setup.
          if (!result) {
            handler.post(new Runnable() {
              @Override
              public void run() {
                // Rechecked when the runnable runs, because the activity may have paused after the
                // background check.
                if (commonActivity.isActivityResumed()) {
                  Toast.makeText(commonActivity, com.calvotro.common.R.string.you_do_not_have_permission_to_use_this_app, Toast.LENGTH_LONG).show();
                }
              }
            });
          }
        } catch (IllegalArgumentException e) {
          // An IllegalArgumentException is reported as a connection problem with its own short
          // toast, shown without the resumed check.
          ALog.w(this, e, "failed checking permissions");
          handler.post(new Runnable() {
            @Override
            public void run() {
              Toast.makeText(commonActivity, com.calvotro.common.R.string.unable_to_connect_to_clover_services, Toast.LENGTH_SHORT).show();
            }
          });
          return false;
        }

        return result;
      }
    });

    setupTasks.add(new SetupCallable(commonActivity) {
      @Override
      public Boolean callInternal(CommonActivity commonActivity) {
        boolean connected = false;

        // An employee already loaded skips the connector lookup.
        if (commonActivity.employee != null) {
          connected = true;
        } else {
          EmployeeConnector employeeConnector = (EmployeeConnector) commonActivity.getConnector("employee");
          if (employeeConnector != null) {
            try {
              commonActivity.employee = employeeConnector.getEmployee();
              // A null employee is accepted unless isRequiresEmployee is true; a missing connector
              // or any exception leaves the result false.
              connected = (!commonActivity.isRequiresEmployee() || commonActivity.employee != null);
            } catch (Exception e) {
              e.printStackTrace();
            }
          }
        }

        return connected;
      }
    });

    setupTasks.add(new SetupCallable(commonActivity) {
      @Override
      public Boolean callInternal(CommonActivity commonActivity) {
        boolean connected = false;

        // Same pattern as the employee step, but success always requires a non-null object, and
        // the merchant is read only when one was obtained.
        if (commonActivity.clover != null) {
          connected = true;
        } else {
          CloverConnector connector = (CloverConnector) commonActivity.getConnector("clover");
          if (connector != null) {
            try {
              commonActivity.clover = connector.getClover();
              if (commonActivity.clover != null) {
                commonActivity.merchant = commonActivity.clover.getMerchant();
              }
              connected = (commonActivity.clover != null);
            } catch (Exception e) {
              e.printStackTrace();
            }
          }
        }

        return connected;
      }
    });

    setupTasks.add(new SetupCallable(commonActivity) {
      @Override
      public Boolean callInternal(CommonActivity commonActivity) {
        // Starts true: when USE_CREDENTIALS is not granted the step only logs and passes with
        // mAuthResult left null.
        boolean result = true;

        if (commonActivity.mAuthResult != null) {
          result = true;
        } else {
          try {
            PackageManager pm = commonActivity.getPackageManager();
            if (pm.checkPermission(android.Manifest.permission.USE_CREDENTIALS, commonActivity.getPackageName()) == PackageManager.PERMISSION_GRANTED) {
              try {
                // Waits up to 30 seconds for authentication; only a SecurityException or another
                // exception fails the step.
                commonActivity.mAuthResult = CloverAuth.authenticate(commonActivity, commonActivity.getAccount(), false, 30L, TimeUnit.SECONDS);
                ALog.i(this, "Obtained auth result: %s, package: %s", commonActivity.mAuthResult, commonActivity.getPackageName());
              } catch (SecurityException e) {
                ALog.w(this, "Unable to obtain auth token: %s (permissions problem?), package: %s", e, commonActivity.getPackageName());
                result = false;
              }
            } else {
              ALog.i(this, "Not granted permission: %s, auth result is not available, package: %s", android.Manifest.permission.USE_CREDENTIALS, commonActivity.getPackageName());
            }
          } catch (Exception e) {
            ALog.e(this, e, "Unable to obtain auth token, package: %s", commonActivity.getPackageName());
            result = false;
          }
        }

        return result;
      }
    });

    setupTasks.add(new SetupCallable(commonActivity) {
      @Override
      public Boolean callInternal(CommonActivity commonActivity) {
        boolean result = true;
        try {
          // A failed check posts onApkDependenciesFailed to the main thread and fails the step; an
          // exception fails it without that callback.
          if (!commonActivity.isApkDependenciesMet()) {
            handler.post(new Runnable() {
              @Override
              public void run() {
                commonActivity.onApkDependenciesFailed();
              }
            });
            result = false;
          }
        } catch (Exception e) {
          e.printStackTrace();
          result = false;
        }

        return result;
      }
    });

    setupTasks.add(new SetupCallable(commonActivity) {
      @Override
      public Boolean callInternal(CommonActivity commonActivity) {
        // Always returns true, so this check never stops setup; getEmployee can read the employee
        // loaded by the earlier step.
        commonActivity.getPermissionsChecker().checkPermissions(commonActivity, commonActivity.getAccount(),
            commonActivity.getEmployee());
        return true;
      }
    });
  }
}
