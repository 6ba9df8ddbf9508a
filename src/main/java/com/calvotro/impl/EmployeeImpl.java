/*
 * Reads one employee's fields from a Bundle held as given. Each getter looks up a fixed key and
 * falls back to a default when that key is missing.
 */
package com.calvotro.impl;

import android.os.Bundle;
import android.text.TextUtils;

import com.calvotro.sdk.Employee;

public class EmployeeImpl implements Employee {
    final Bundle mBundle;

    public EmployeeImpl(Bundle bundle) {
        mBundle = bundle;
    }

    @Override
    public String getId() {
        return mBundle.getString("employeeId", "");
    }

    @Override
    public String getNickname() {
        return mBundle.getString("employeeNickname", "");
    }

    @Override
    public String getName() {
        return mBundle.getString("employeeName", "");
    }

    @Override
    public Role getRole() {
        // A missing key defaults to EMPLOYEE, and an empty string also maps to EMPLOYEE. Any other
        // value must match a Role constant name exactly, or valueOf throws
        // IllegalArgumentException.
        String role = mBundle.getString("employeeRole", Role.EMPLOYEE.name());
        return !TextUtils.isEmpty(role) ? Role.valueOf(role) : Role.EMPLOYEE;
    }

    @Override
    public boolean isActive() {
        return mBundle.getBoolean("employeeIsActive", false);
    }

    @Override
    public String getDisplayName() {
        String displayName = getNickname();
        // Falls back to the full name when the nickname is missing or empty. For example, an empty
        // nickname with a set name returns the name.
        if(TextUtils.isEmpty(displayName)) {
            displayName = getName();
        }
        return displayName;
    }

    @Override
    public boolean isPinSet() {
        // getBoolean without a default returns false when the key is absent, so a Bundle lacking
        // this key reads as no PIN set.
        Boolean pinSet = mBundle.getBoolean("employeePinSet");
        return pinSet == null ? false : pinSet;
    }

    @Override
    public long getModifiedTime() {
        return mBundle.getLong("employeeModifiedTime", 0);
    }

    @Override
    public String getEmail() {
        return mBundle.getString("employeeEmail", "");
    }

    @Override
    public String getUnhashedPin() {
        return mBundle.getString("employeeUnhashedPin", "");
    }
}
