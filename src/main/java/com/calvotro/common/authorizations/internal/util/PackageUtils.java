package com.calvotro.common.authorizations.internal.util;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;

import java.util.List;

public class PackageUtils {
    /**
     * action is an intent action, not a package name. Returns true when at least one
     * activity in the default category handles that action.
     */
    public static boolean isApplicationInstalled(Context context, String action) {
        PackageManager mgr = context.getPackageManager();
        Intent intent = new Intent(action);
        List<ResolveInfo> list = mgr.queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY);
        return (list.size() > 0);
    }
}
