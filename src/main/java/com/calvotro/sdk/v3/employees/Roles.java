package com.calvotro.sdk.v3.employees;

import android.accounts.Account;
import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

import com.calvotro.provider.MerchantsContract;

/**
 * Answers whether an employee may use a permission set, from the merchant provider: the employee's
 * role comes from the employees table (columns id, role); the permission sets from the
 * permissions table, one row per role granted a set (columns name, package_name, role). A set that
 * is defined is allowed to the roles it lists; one that is not defined is allowed from the minimum
 * role on, or to everyone when no minimum is given. Without an employee nothing is allowed.
 */
public class Roles {

  public static final Uri PERMISSIONS_URI = Uri.withAppendedPath(MerchantsContract.AUTHORITY_URI, "permissions");

  private final ContentResolver resolver;
  private final Account account;

  public Roles(Context context, Account account) {
    this.resolver = context.getContentResolver();
    this.account = account;
  }

  /** True when the permission set of that name (and package, null for none) is defined. */
  public boolean isPermissionExists(String permissionSetName, String packageName) {
    return count(permissionSetName, packageName, null) > 0;
  }

  public boolean isPermissionAllowed(String permissionSetName, String packageName, String employeeId) {
    return isPermissionAllowed(permissionSetName, packageName, employeeId, null);
  }

  public boolean isPermissionAllowed(String permissionSetName, String packageName, String employeeId,
      AccountRole minimumRole) {
    AccountRole role = employeeId != null ? roleOf(employeeId) : null;
    if (role == null) {
      return false;
    }
    if (isPermissionExists(permissionSetName, packageName)) {
      return count(permissionSetName, packageName, role) > 0;
    }
    return minimumRole == null || role.ordinal() >= minimumRole.ordinal();
  }

  private AccountRole roleOf(String employeeId) {
    Cursor c = resolver.query(withAccount(MerchantsContract.Employees.CONTENT_URI), new String[] {"role"},
        "id=?", new String[] {employeeId}, null);
    if (c == null) {
      return null;
    }
    try {
      return c.moveToFirst() && !c.isNull(0) ? AccountRole.valueOf(c.getString(0)) : null;
    } catch (IllegalArgumentException e) {
      return null;
    } finally {
      c.close();
    }
  }

  private int count(String permissionSetName, String packageName, AccountRole role) {
    StringBuilder selection = new StringBuilder("name=?");
    String[] args = new String[1 + (packageName != null ? 1 : 0) + (role != null ? 1 : 0)];
    int i = 0;
    args[i++] = permissionSetName;
    if (packageName != null) {
      selection.append(" AND package_name=?");
      args[i++] = packageName;
    } else {
      selection.append(" AND package_name IS NULL");
    }
    if (role != null) {
      selection.append(" AND role=?");
      args[i] = role.name();
    }
    Cursor c = resolver.query(withAccount(PERMISSIONS_URI), new String[] {"name"}, selection.toString(), args, null);
    if (c == null) {
      return 0;
    }
    try {
      return c.getCount();
    } finally {
      c.close();
    }
  }

  private Uri withAccount(Uri uri) {
    if (account == null) {
      return uri;
    }
    return uri.buildUpon()
        .appendQueryParameter("account_name", account.name)
        .appendQueryParameter("account_type", account.type)
        .build();
  }
}
