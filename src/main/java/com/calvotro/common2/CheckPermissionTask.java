/*
 * The constructors run on the main thread and record the application context, the permission
 * inputs and the current employee id. doInBackground then asks Roles, and the base class passes
 * the Boolean to onSafePostExecute only while the screen is still alive. Any exception during the
 * check is logged and gives false, so a failed check denies. Subclasses override onAllowed and
 * onNotAllowed, which do nothing by default.
 */
package com.calvotro.common2;

import android.accounts.Account;
import android.app.Fragment;
import android.content.Context;

import com.calvotro.common.analytics.ALog;
import com.calvotro.sdk.v3.employees.AccountRole;
import com.calvotro.sdk.v3.employees.Employee;
import com.calvotro.sdk.v3.employees.Roles;

/**
 * Checks off the main thread whether the current employee holds a permission set (for "_ACCESS",
 * access to an app package), then calls onAllowed or onNotAllowed. An access permission that is
 * not defined at all counts as allowed.
 */
public class CheckPermissionTask extends ConnectorSafeAsyncTask<Void, Void, Boolean> {

  private static final String ACCESS_PERMISSION = "_ACCESS";

  private final Context mAppContext;
  private final Account mAccount;
  private final String mPermission;
  private final String mPackageName;
  private final AccountRole mMinimumRole;
  private final String mEmployeeId;

  public CheckPermissionTask(Context context, Account account, String permission) {
    this(context, account, permission, null, null);
  }

  public CheckPermissionTask(Context context, Account account, String permission, String packageName) {
    this(context, account, permission, packageName, null);
  }

  public CheckPermissionTask(Context context, Account account, String permission, String packageName,
      AccountRole minimumRole) {
    super(context);
    mAppContext = context.getApplicationContext();
    mAccount = account;
    mPermission = permission;
    mPackageName = packageName;
    mMinimumRole = minimumRole;
    // The employee id is read here, on the main thread, so the background step does not touch the
    // activity. It is null unless the context is a CommonActivity that has an employee.
    mEmployeeId = employeeId(context);
  }

  public CheckPermissionTask(Fragment fragment, Account account, String permission) {
    this(fragment, account, permission, null, null);
  }

  public CheckPermissionTask(Fragment fragment, Account account, String permission, String packageName) {
    this(fragment, account, permission, packageName, null);
  }

  public CheckPermissionTask(Fragment fragment, Account account, String permission, String packageName,
      AccountRole minimumRole) {
    super(fragment);
    // The fragment must be attached when the task is built, since getActivity() is dereferenced
    // here.
    mAppContext = fragment.getActivity().getApplicationContext();
    mAccount = account;
    mPermission = permission;
    mPackageName = packageName;
    mMinimumRole = minimumRole;
    mEmployeeId = employeeId(fragment.getActivity());
  }

  private static String employeeId(Context context) {
    if (context instanceof CommonActivity) {
      Employee employee = ((CommonActivity) context).getEmployee();
      return employee != null ? employee.getId() : null;
    }
    return null;
  }

  @Override
  protected Boolean doInBackground(Void... params) {
    try {
      Roles roles = new Roles(mAppContext, mAccount);
      // Only the exact "_ACCESS" name gets the rule that an undefined permission is allowed. For
      // any other name, isPermissionAllowed alone decides, including for undefined ones.
      if (ACCESS_PERMISSION.equals(mPermission) && !roles.isPermissionExists(mPermission, mPackageName)) {
        return true;
      }
      return roles.isPermissionAllowed(mPermission, mPackageName, mEmployeeId, mMinimumRole);
    } catch (Exception e) {
      ALog.w(this, e, "failed checking permission %s", mPermission);
      return false;
    }
  }

  @Override
  protected void onSafePostExecute(Boolean allowed) {
    // Boolean.TRUE.equals treats a null result as not allowed.
    if (Boolean.TRUE.equals(allowed)) {
      onAllowed();
    } else {
      onNotAllowed();
    }
  }

  protected void onAllowed() {
  }

  protected void onNotAllowed() {
  }
}
