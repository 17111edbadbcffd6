/*
 * Works out whether this app may list other installed apps, and wraps package queries behind that
 * check. getPermissionStatus takes one of three paths: it reports granted when the permission is
 * missing or declared by a package other than the security package. It uses the raw app-ops mode
 * when the security package's metadata version is not 1. Otherwise it asks PermissionUtils'
 * provider query. checkGetInstalledAppsPermission turns the resulting status into a yes/no answer,
 * and the two *2 methods call it before touching PackageManager.
 */
package com.miui.cloudbackup.utils;

import android.app.AppOpsManager;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.PermissionInfo;
import android.os.Process;

import common.MainThreadChecker;

import java.lang.reflect.Method;
import java.util.List;

import miui.os.Build;

import logging.Logger;

/**
 * Help the application developer to get the installed apps permission state.
 */
public abstract class GetInstalledAppsHelper {

    private static final String LOG_TAG = "PermissionUtils_Log-GetInstalledAppsHelper";

    /**
     * Thrown by getInstalledPackages2 and getPackageInfo2 when checkGetInstalledAppsPermission
     * returns false, before any package query runs.
     */
    public static class GetInstalledAppsDeniedException extends Exception {
        public GetInstalledAppsDeniedException(String message) {
            super(message);
        }

    }

    /**
     * defval is only used on the provider path, where it is returned when the reply bundle has no
     * "flag" entry; the other two paths never return it.
     */
    public static int getPermissionStatus(Context context, int defval) throws
            PermissionUtils.PermissionStatusQueryFailedException {
        MainThreadChecker.checkNotMainThread("getPermissionStatus in main thread");
        // A permission that is missing, or declared by some other package, is treated as always
        // granted, so no further query is made.
        if (isPermissionNonexistent(context)) {
            Logger.warn(LOG_TAG, "permission doesn't exist - granted by default");
            return PackageManager.PERMISSION_GRANTED;
        }

        // Without version 1 metadata, the status is read from the app-ops mode. An unexpected mode
        // or a reflection failure surfaces as IllegalStateException, not as
        // PermissionStatusQueryFailedException.
        if (!supportsGetInstallPermission(context)) {
            Logger.warn(LOG_TAG, "not support getPermissionStatusCommonly - use unsafeCheckOpRawNoThrow");
            return getPermissionStatusFromOpsMode(context);
        }

        return PermissionUtils.getPermissionStatusCommonly(context, "com.android.permission.GET_INSTALLED_APPS",
                defval);
    }

    public static boolean isPermissionNonexistent(Context context) {
        try {
            PermissionInfo info = context.getPackageManager().getPermissionInfo("com.android.permission.GET_INSTALLED_APPS", 0);
            // Returns false only when the permission exists and its declaring package is exactly
            // the security package; a lookup failure counts as nonexistent.
            return info == null || !info.packageName.equals("com.lbe.security.miui");
        } catch (PackageManager.NameNotFoundException e) {
            return true;
        }
    }

    /**
     * Maps an app-ops mode to a status. MODE_ALLOWED and MODE_DEFAULT give PERMISSION_GRANTED (0),
     * and MODE_IGNORED and MODE_ERRORED give PERMISSION_DENIED (-1). MODE_FOREGROUND gives 2,
     * which checkGetInstalledAppsPermission accepts only when not strict. Mode 5 gives 1, which is
     * never accepted.
     */
    private static int getPermissionStatusFromOpsMode(Context context) {
        int mode = getInstalledAppsOpsMode(context);
        Logger.info(LOG_TAG, "getGetInstalledAppsPermissionOpsMode = " + mode);
        switch (mode) {
            case AppOpsManager.MODE_ALLOWED:
            case AppOpsManager.MODE_DEFAULT:
                return PackageManager.PERMISSION_GRANTED;
            case AppOpsManager.MODE_IGNORED:
            case AppOpsManager.MODE_ERRORED:
                return PackageManager.PERMISSION_DENIED;
            case AppOpsManager.MODE_FOREGROUND:
                return 2;
            case 5:
                return 1;
        }
        // Any mode outside the six handled cases ends here, so callers get an unchecked exception
        // rather than a status.
        throw new IllegalStateException("getGetInstalledAppsPermissionOpsMode failed, mode = " + mode);
    }

    private static Integer getInstalledAppsOpsMode(Context context) {
        AppOpsManager manager = (AppOpsManager) context.getSystemService(Context.APP_OPS_SERVICE);
        try {
            Class<? extends AppOpsManager> clazz = manager.getClass();
            // Looked up reflectively by name and signature (int op, int uid, String package). A
            // missing method, access failure or invocation error is caught below and rethrown as
            // IllegalStateException.
            Method method = clazz.getMethod("unsafeCheckOpRawNoThrow", int.class, int.class, String.class);
            // Queries the op for this process's own uid and package name; the Object result is
            // cast to Integer.
            return (Integer) method.invoke(manager, 10022, Process.myUid(), context.getPackageName());
        } catch (Exception ex) {
            throw new IllegalStateException("getGetInstalledAppsPermissionOpsMode failed, error = " + ex);
        }
    }

    /**
     * @return true if installed apps may be queried; always true on international builds.
     */
    public static boolean checkGetInstalledAppsPermission(Context context, boolean strict) {
        if (Build.IS_INTERNATIONAL_BUILD) {
            return true;
        }

        // Uses the application context and PermissionUtils.getPermissionStatus, which falls back
        // to checkSelfPermission when the provider fails. For example, status 2 passes with
        // strict=false but fails with strict=true, while 1 or -1 always fails.
        int val = PermissionUtils.getPermissionStatus(context.getApplicationContext(),
                "com.android.permission.GET_INSTALLED_APPS");

        // when not strict, status 2 is accepted as well
        return strict ? val == PackageManager.PERMISSION_GRANTED : val == PackageManager.PERMISSION_GRANTED || val == 2;
    }

    /**
     * Returns PackageManager's list as a raw List; the permission check runs first, so a denied
     * caller never queries packages.
     */
    public static List getInstalledPackages2(Context context, int flag, boolean strict) throws GetInstalledAppsDeniedException {
        if (!GetInstalledAppsHelper.checkGetInstalledAppsPermission(context, strict)) {
            throw new GetInstalledAppsDeniedException("get installed apps permission denied.");
        }

        return context.getPackageManager().getInstalledPackages(flag);
    }

    /**
     * Because the denial check comes first, an unknown packageName still yields
     * GetInstalledAppsDeniedException when permission is denied; NameNotFoundException only comes
     * from the lookup itself.
     */
    public static PackageInfo getPackageInfo2(Context context, String packageName, int flag, boolean strict) throws PackageManager.NameNotFoundException, GetInstalledAppsDeniedException {
        if (!GetInstalledAppsHelper.checkGetInstalledAppsPermission(context, strict)) {
            throw new GetInstalledAppsDeniedException("get installed apps permission denied.");
        }

        return context.getPackageManager().getPackageInfo(packageName, flag);
    }

    private static boolean supportsGetInstallPermission(Context context) {
        try {
            ApplicationInfo info = context.getPackageManager().getApplicationInfo("com.lbe.security.miui", PackageManager.GET_META_DATA);
            if (info != null && info.metaData != null) {
                // A missing key reads as 0. Only exactly 1 enables the provider path, so 0 or 2
                // both fall back to app-ops.
                int version = info.metaData.getInt("miui.supportGetPermissionStateVersion", 0);
                Logger.info(LOG_TAG, "checkSupportGetInstallPermission version = " + version);
                if (version == 1) {
                    return true;
                }
                return false;
            }
        } catch (PackageManager.NameNotFoundException ex) {
            Logger.error(LOG_TAG, "checkSupportGetInstallPermission error = " + ex);
        }
        // Reached when the security package is not installed or has no metadata bundle.
        return false;
    }
}
