package com.calvotro.common.authorizations.internal.util;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;

import java.util.List;

public class PackageUtils {
    /**
     * appName is used as an intent action, not a package name. Returns true when at least one
     * activity in the default category handles that action.
     */
    public static boolean isApplicationInstalled(Context context, String appName) {
        PackageManager mgr = context.getPackageManager();
        Intent intent = new Intent(appName);
        List<ResolveInfo> list = mgr.queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY);
        return (list.size() > 0);
    }
}
