package com.calvotro.common2;

import android.accounts.Account;
import android.content.Context;

import com.calvotro.sdk.v3.employees.AccountRole;
import com.calvotro.sdk.v3.employees.Employee;
import com.calvotro.sdk.v3.employees.Roles;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Registers named permission sets, evaluates them in one pass against the employee Roles for an
 * account and employee, and caches the results for isAllowed. The "_ACCESS" permission is checked
 * separately by checkAccessPermission and is never cached. Listeners are told through the
 * package-private notify methods, and notifyChecked passes them the latest cached map.
 */
public final class PermissionsChecker {
    private String accessPermissionName = "_ACCESS";
    private String accessPermissionPackageName = null;

    private final List<PermissionParams> permissionParams = new ArrayList<>();
    private final List<Listener> listeners = new ArrayList<>();
    private HashMap<String, Boolean> permissionsResultMap = new HashMap<>();

    /**
     * Each name is registered with no package and no minimum role.
     */
    public PermissionsChecker add(final String... permissionSetNames) {
        for (final String permissionSetName : permissionSetNames) {
            permissionParams.add(new PermissionParams(permissionSetName, null, null));
        }
        return this;
    }

    public PermissionsChecker add(String permissionSetName, String packageName, AccountRole minimumRoleRequired) {
        permissionParams.add(new PermissionParams(permissionSetName, packageName, minimumRoleRequired));
        return this;
    }

    public PermissionsChecker addListener(Listener listener) {
        this.listeners.add(listener);
        return this;
    }

    /**
     * Access is granted when no "_ACCESS" permission exists; otherwise Roles decides, and a null
     * employee is passed as a null id.
     */
    public boolean checkAccessPermission(Context context, Account account, Employee employee) {
        Roles roles = new Roles(context, account);
        boolean permissionExists = roles.isPermissionExists(accessPermissionName, accessPermissionPackageName);

        return !permissionExists || new Roles(context, account).isPermissionAllowed(accessPermissionName, accessPermissionPackageName, employee == null ? null : employee.getId());
    }

    public Map<String, Boolean> checkPermissions(Context context, Account account, Employee employee) {
        HashMap<String, Boolean> tempPermissionsResultMap = new HashMap<>();
        // A name registered twice is evaluated twice, and the later result overwrites the earlier
        // one in the map.
        for (PermissionParams permissionParam : permissionParams) {
            tempPermissionsResultMap.put(permissionParam.permissionSetName, new Roles(context, account).isPermissionAllowed(permissionParam.permissionSetName, permissionParam.packageName, employee == null ? null : employee.getId(), permissionParam.minimumRole));
        }
        // The field is replaced only after every permission has been evaluated, so isAllowed keeps
        // returning the previous results until then.
        this.permissionsResultMap = tempPermissionsResultMap;
        return this.permissionsResultMap;
    }

    public boolean isAllowed(String permissionSetName) {
        if ("_ACCESS".equals(permissionSetName)) {
            throw new IllegalArgumentException("Access Permission is checked differently and the value is not cached");
        }
        // A name that was never registered, or not yet checked, returns false rather than
        // throwing.
        return Boolean.TRUE.equals(permissionsResultMap.get(permissionSetName));
    }

    void notifyStartChecking() {
        for (Listener listener : listeners) {
            listener.onStartChecking();
        }
    }

    void notifyChecked() {
        for (Listener listener : listeners) {
            listener.onPermissionsChecked(permissionsResultMap);
        }
    }

    /**
     * Implement this class to be notified when permission checking starts and when the results are available.
     */
    public static interface Listener {
        void onStartChecking();

        void onPermissionsChecked(Map<String, Boolean> permissionsMap);
    }

    private static class PermissionParams {
        String permissionSetName;
        String packageName;
        AccountRole minimumRole;

        PermissionParams(String permissionSetName, String packageName, AccountRole minimumRole) {
            this.permissionSetName = permissionSetName;
            this.packageName = packageName;
            this.minimumRole = minimumRole;
        }
    }
}
