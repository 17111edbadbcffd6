/*
 * Reads a package's data size through StorageStatsManager, but only after checking the usage-stats
 * app-op for this app. getAppDataSize throws AppUsageDeniedException when that check fails.
 */
package com.miui.cloudbackup.utils;

import android.app.AppOpsManager;
import android.app.usage.StorageStats;
import android.app.usage.StorageStatsManager;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Process;
import android.os.storage.StorageManager;

import java.io.IOException;

import logging.Logger;

public abstract class AppUsageHelper {


    public static boolean hasUsageStatsPermission(Context context) {
        AppOpsManager appOpsManager = (AppOpsManager) context.getSystemService(Context.APP_OPS_SERVICE);
        // checkOpNoThrow returns a mode instead of throwing. Both MODE_ALLOWED and MODE_DEFAULT
        // count as granted; any other mode counts as denied.
        int mode = appOpsManager.checkOpNoThrow(AppOpsManager.OPSTR_GET_USAGE_STATS,
                Process.myUid(), context.getPackageName());
        Logger.info("PermissionUtils_Log-AppUsageHelper",
                "checkPackageUsagePermission - AppOpsManager mode = " + mode);
        return mode == AppOpsManager.MODE_ALLOWED ||
                AppOpsManager.MODE_DEFAULT == mode;
    }


    public static long getAppDataSize(final Context context, String packageName)
            throws PackageManager.NameNotFoundException, AppUsageDeniedException, IOException {
        if (!AppUsageHelper.hasUsageStatsPermission(context)) {
            throw new AppUsageDeniedException("app usage permission denied. ");
        }
        StorageStatsManager ssm = ((StorageStatsManager)
                context.getSystemService(Context.STORAGE_STATS_SERVICE));
        // Queries the default storage volume for the current user; an unknown package raises
        // NameNotFoundException.
        StorageStats stats = ssm.queryStatsForPackage(
                StorageManager.UUID_DEFAULT, packageName, Process.myUserHandle());
        return stats.getDataBytes();
    }


    public static class AppUsageDeniedException extends Exception {
        public AppUsageDeniedException(String msg) {
            super(msg);
        }
    }
}
