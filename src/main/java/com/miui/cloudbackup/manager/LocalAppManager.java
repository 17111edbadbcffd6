/*
 * Scans installed packages, keeps those eligible for backup and builds a LocalApp record for each
 * one, holding label, signature MD5, version, APK MD5, APK size and whether it has a launcher
 * entry. Google framework packages are always eligible. Other packages qualify when they are
 * non-system and outside /system/, or when they are in the SYSTEM_APPS list, unless EXCLUDED_PKGS
 * names them. APK MD5 values are cached through CloudBackupRecorder per package, signature and
 * version code, so an APK is hashed again only when one of these changes. syncScanLocalApps
 * rebuilds the map, and getLocalApps re-checks eligibility at read time and puts the home launcher
 * last.
 */
package com.miui.cloudbackup.manager;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import com.miui.cloudbackup.recorder.CloudBackupRecorder;
import com.miui.cloudbackup.utils.CloudBackupUtils;
import com.miui.cloudbackup.utils.CloudConstants;
import com.miui.cloudbackup.utils.Coder;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

import miui.cloud.common.XLogger;

public class LocalAppManager {

    private static final String TAG = "LocalAppManager";

    private static LocalAppManager sSelf;
    /**
     * Guards mLocalApps; the needBackup methods lock the instance instead.
     */
    private static Object sLock = new Object();

    private Context mContext;
    private CloudBackupRecorder mBackupRecorder;
    private HashMap<String, LocalApp> mLocalApps ;
    /**
     * Filled once from CloudConstants.SYSTEM_APPS; lets listed system apps pass needBackup.
     */
    private HashSet<String> mSystemAppsNeedBackup;

    private LocalAppManager(Context context) {
        mLocalApps = new HashMap<>();
        mSystemAppsNeedBackup = new HashSet<>();
        mContext = context;
        mBackupRecorder = CloudBackupRecorder.init(mContext);
        addSystemAppsNeedBackup();
    }

    public static LocalAppManager getInstance() {
        return sSelf;
    }

    /**
     * A null context is ignored, returning the existing instance or null.
     */
    public static synchronized LocalAppManager init(Context context) {
        if (context != null) {
            if (sSelf == null) {
                sSelf = new LocalAppManager(context);
            }
        }
        return sSelf;
    }

    private void addSystemAppsNeedBackup() {
        for (String pkgName : CloudConstants.SYSTEM_APPS) {
            mSystemAppsNeedBackup.add(pkgName);
        }
    }

    public boolean isSystemApp(String pkgName) {
        return mSystemAppsNeedBackup.contains(pkgName);
    }

    /**
     * Looks up a stored MD5 for this package, signature and version code. On a miss it hashes the
     * whole APK and saves the result; for example, after an update to a new versionCode the lookup
     * misses and the file is hashed again.
     */
    private String getApkFileMD5(String apkPath, String pkgName, String signMD5, int versionCode) {
        String md5 = mBackupRecorder.getMD5(pkgName, signMD5, versionCode);
        if (md5 == null) {
            md5 = Coder.encodeMD5(new File(apkPath));
            mBackupRecorder.saveBaseInfo(pkgName, signMD5, versionCode, md5);
        }
        return md5;
    }

    /**
     * Returns null when isValid fails, for example when the APK length reads as 0.
     */
    private LocalApp createLocalApp(PackageInfo pkgInfo) {
        LocalApp la = new LocalApp();

        la.pkgName = pkgInfo.packageName;
        la.label = mContext.getPackageManager().getApplicationLabel(pkgInfo.applicationInfo).toString();
        la.signMD5 = CloudBackupUtils.getSignaturesMD5(pkgInfo.signatures);
        la.versionCode = pkgInfo.versionCode;
        la.versionName = pkgInfo.versionName;
        la.apkFileMD5 = getApkFileMD5(pkgInfo.applicationInfo.sourceDir, la.pkgName, la.signMD5, la.versionCode);
        la.iconFileMD5 = "";
        // judge whether this app has a launcher entry (Intent.ACTION_MAIN, category Intent.CATEGORY_LAUNCHER)
        PackageInfo pinfo = mContext.getPackageManager().getPackageArchiveInfo(new File(pkgInfo.applicationInfo.sourceDir).getAbsolutePath(), 0);
        // If the archive cannot be parsed, iconInHome keeps its default false.
        if (pinfo != null) {
            ApplicationInfo ainfo = pinfo.applicationInfo;
            // Needs a launch intent and no entry in NOT_SHOW_IN_LAUNCHER_PKGS.
            if (mContext.getPackageManager().getLaunchIntentForPackage(ainfo.packageName) != null && !CloudConstants.NOT_SHOW_IN_LAUNCHER_PKGS.contains(ainfo.packageName)) {
                la.iconInHome = true;
            } else {
                la.iconInHome = false;
            }
        }
        la.apkFileSize = new File(pkgInfo.applicationInfo.sourceDir).length();

        if (!la.isValid()) {
            la = null;
        }
        return la;
    }

    /**
     * Resolves the name against installed packages; a null name or an uninstalled package gives
     * false.
     */
    private synchronized boolean needBackup(String pkgName) {
        boolean result = false;
        if (pkgName != null) {
            PackageInfo pkgInfo = CloudBackupUtils.getPkgInfo(mContext, pkgName);
            if (pkgInfo != null) {
                result = needBackup(pkgInfo);
            }
        }
        return result;
    }

    private synchronized boolean needBackup(PackageInfo pkgInfo) {
        boolean result = false;

        if (pkgInfo != null) {
            // 1. google framework need backup
            // 2. third party app flag is 0
            // 3. system app in the list need to backup
            if (CloudConstants.GOOGLE_FRAMEWORK_PKGS.contains(pkgInfo.packageName)) {
                result = true;
                XLogger.logv("needBackup google framework: " + pkgInfo.packageName);
            } else {
                // && binds tighter than ||, so this reads (no FLAG_SYSTEM and not under /system/)
                // or listed. A system-flagged app in SYSTEM_APPS passes, while an unflagged
                // package under /system/ fails unless listed; EXCLUDED_PKGS then overrides either
                // case.
                if ((pkgInfo.applicationInfo.flags & ApplicationInfo.FLAG_SYSTEM) == 0
                        && !pkgInfo.applicationInfo.sourceDir.startsWith("/system/") ||
                        mSystemAppsNeedBackup.contains(pkgInfo.packageName)) {
                    // need continue to check excluded list
                    if (CloudConstants.EXCLUDED_PKGS.contains(pkgInfo.packageName)) {
                        XLogger.logv("excluded app no needBackup: " + pkgInfo.packageName);
                    } else {
                        result = true;
                    }
                } else {
                    XLogger.logv("system app no needBackup: " + pkgInfo.packageName);
                }
            }
        }

        return result;
    }

    /**
     * The map is emptied first and refilled one entry at a time, so a reader during a scan sees
     * only the entries added so far.
     */
    public void syncScanLocalApps() {
        synchronized (sLock) {
            mLocalApps.clear();
        }

        // GET_SIGNATURES fills pkgInfo.signatures, which createLocalApp hashes.
        List<PackageInfo> pkgInfos = mContext.getPackageManager().getInstalledPackages(PackageManager.GET_SIGNATURES);
        for (PackageInfo pkgInfo : pkgInfos) {
            if (needBackup(pkgInfo)) {
                LocalApp la = createLocalApp(pkgInfo);
                if (la != null) {
                    synchronized (sLock) {
                        mLocalApps.put(pkgInfo.packageName, la);
                    }
                }
            }
        }
    }

    /**
     * Re-checks needBackup by name, so apps uninstalled since the scan are left out. Home is
     * appended last without that check: a map holding a, com.miui.home and b yields a and b in
     * HashMap order, then home.
     */
    public LocalApp[] getLocalApps() {
        synchronized (sLock) {
            List<LocalApp> apps = new ArrayList<>();
            for (Map.Entry<String, LocalApp> e : mLocalApps.entrySet()) {
                String pkgName = e.getKey();
                LocalApp la = e.getValue();

                if (needBackup(pkgName) && !"com.miui.home".equals(pkgName)) {
                    apps.add(la);
                }
            }
            // put home to last
            LocalApp home = mLocalApps.get("com.miui.home");
            if (home != null) {
                apps.add(home);
            }
            return apps.toArray(new LocalApp[apps.size()]);
        }
    }

    public static class LocalApp {
        public String pkgName;
        public String label;
        public String versionName;
        public int versionCode;
        public String apkPath;
        public String apkFileMD5;
        public long apkFileSize;
        public String signMD5;
        public String iconFileMD5;
        public boolean iconInHome; // true if the app has a launcher icon on home

        /**
         * apkPath and iconFileMD5 are not checked; versionCode may be 0.
         */
        boolean isValid() {
            return (pkgName != null && label != null && apkFileMD5 != null
                    && versionName != null && versionCode >= 0 && signMD5 != null && apkFileSize > 0);
        }
    }
}
