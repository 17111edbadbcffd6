package com.miui.cloudbackup.utils;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager.NameNotFoundException;

public abstract class PackageUtils {
    /**
     * True for an installed app that is part of the system image, updated or not. A package that
     * is not installed is not a system package.
     */
    public static boolean isSystemPackage(Context context, String pkgName) {
        try {
            ApplicationInfo info = context.getPackageManager().getApplicationInfo(pkgName, 0);
            return (info.flags & (ApplicationInfo.FLAG_SYSTEM | ApplicationInfo.FLAG_UPDATED_SYSTEM_APP)) != 0;
        } catch (NameNotFoundException e) {
            return false;
        }
    }
}
