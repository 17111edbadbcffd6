/*
 * Lists the package names of user apps by asking GetInstalledAppsHelper for the installed
 * packages, a call that may refuse with GetInstalledAppsDeniedException.
 */
package com.miui.cloudbackup.utils;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;

import java.util.ArrayList;
import java.util.List;

/**
 * The package names of the apps the user installed, other than this app.
 */
public class InstalledAppsCollector {
    public static List<String> collect(Context context, boolean isBackground)
            throws GetInstalledAppsHelper.GetInstalledAppsDeniedException {
        List<String> packages = new ArrayList<>();
        for (Object installed : GetInstalledAppsHelper.getInstalledPackages2(context, 0, isBackground)) {
            PackageInfo info = (PackageInfo) installed;
            // Apps with the FLAG_SYSTEM bit set are dropped; an updated system app keeps that bit,
            // so it is dropped too, as is this app's own package.
            if ((info.applicationInfo.flags & ApplicationInfo.FLAG_SYSTEM) == 0
                    && !context.getPackageName().equals(info.packageName)) {
                packages.add(info.packageName);
            }
        }
        return packages;
    }
}
