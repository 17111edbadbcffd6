/*
 * Builds the home-screen part of a backup as two packed files plus the list of installed apps.
 * runTaskAtStep runs four steps in a fixed order. First it checks disk space and empties both
 * directories. Next it copies the home operator's files into the temp directory, packs them into
 * the cache directory and clears the temp directory. It then collects installed apps, whose icons
 * are written into that same temp directory. Finally it packs those icons into a second package.
 * All steps add to one map, created in the home-data step, that getInstalledAppInfoMap and
 * getWeChatInstalled read. The temp directory is shared by the home files and the icons, so the
 * order of the steps and the clearing between them matter.
 */
package com.miui.cloudbackup.task.backup;

import libcore.io.IoUtils;

import android.content.pm.PackageManager;
import android.database.SQLException;
import android.os.Bundle;
import android.os.ParcelFileDescriptor;
import android.os.RemoteException;

import common.BackupFileNames;
import files.DirPacker;
import common.FileUtils;

import com.miui.cloudbackup.helper.HomeBackupRestoreOperator;
import com.miui.cloudbackup.task.CloudBackupTask;
import com.miui.cloudbackup.utils.DiskSpaceUtils;
import com.miui.cloudbackup.utils.GetInstalledAppsHelper;
import com.miui.cloudbackup.utils.IconFileUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import logging.Logger;

import event.DownloadStatEvent;

import stat.BackupSessionStat;
import stat.ErrorDetail;

import appinfo.AppInfoCollector;

import backupinfo.BackupAppInfo;
import backupinfo.BackupFileInfo;
import backupinfo.InstalledAppInfo;

public class ObtainHomeDataTask extends CloudBackupTask {
    /**
     * Only passed on to HomeBackupRestoreOperator, together with the account and the active home
     * package.
     */
    private final String mDeviceId;
    private final File mCacheDir;
    private final String mActiveHomePkgName;
    /**
     * Holds home files first and icons after that; onFinish empties it whatever the outcome.
     */
    private final File mTempDir;

    private Map<String, InstalledAppInfo> mInstalledAppInfoMap;

    /**
     * Only forwarded to AppInfoCollector.collectInstalledApps.
     */
    private final boolean mIsBgJob;

    public static class MakeDirFailedException extends Exception {
        public MakeDirFailedException(Throwable cause) {
            super(cause);
        }
    }

    public static class ObtainHomeDataTaskStep extends RunTaskStep {
        private ObtainHomeDataTaskStep(String label) {
            super(label);
        }

        public static final ObtainHomeDataTaskStep INIT_OBTAIN_DATA =
                new ObtainHomeDataTaskStep("INIT_OBTAIN_DATA");
        public static final ObtainHomeDataTaskStep OBTAIN_HOME_DATA =
                new ObtainHomeDataTaskStep("OBTAIN_HOME_DATA");
        public static final ObtainHomeDataTaskStep OBTAIN_INSTALLED_APPS =
                new ObtainHomeDataTaskStep("OBTAIN_INSTALLED_APPS");
        public static final ObtainHomeDataTaskStep OBTAIN_ICON_DATA =
                new ObtainHomeDataTaskStep("OBTAIN_ICON_DATA");
    }

    public ObtainHomeDataTask(
            TaskContext context,
            String deviceId,
            String activeHomePkgName,
            File cacheDir,
            File tempDir,
            boolean isBgJob) {
        super(context);
        mDeviceId = deviceId;
        mActiveHomePkgName = activeHomePkgName;
        mCacheDir = cacheDir;
        mTempDir = tempDir;
        mIsBgJob = isBgJob;
    }

    private void initObtainData() {
        // step 1：检查空间
        try {
            // Runs the space check before any directory is touched.
            DiskSpaceUtils.checkSpaceForRestore(getContext());
        } catch (DiskSpaceUtils.NoEnoughSpaceException e) {
            breakTaskByException(e);
        }

        // step 2：初始化目录
        try {
            // Both directories are emptied after creation, so packages or icons left by an earlier
            // run cannot end up in this backup.
            mCacheDir.mkdirs();
            mTempDir.mkdirs();
            FileUtils.clearDir(mCacheDir);
            FileUtils.clearDir(mTempDir);
        } catch (IOException e) {
            breakTaskByException(new MakeDirFailedException(e));
        }
    }

    private void obtainHomeData() {
        try {
            // The later steps put entries into this map, so OBTAIN_INSTALLED_APPS and
            // OBTAIN_ICON_DATA depend on this step having run first.
            mInstalledAppInfoMap = new HashMap<>();
            HomeBackupRestoreOperator homeOperator =
                    new HomeBackupRestoreOperator(
                            getContext(), getAccount(), mActiveHomePkgName, mDeviceId);
            // step 3：拉取 Home 数据
            List<Bundle> homeDatas = homeOperator.getHomeItems();

            for (Bundle bundle : homeDatas) {
                String fileName = null;
                File outFile = null;
                ParcelFileDescriptor fd = null;
                FileInputStream fis = null;
                FileOutputStream fos = null;
                try {
                    fileName = bundle.getString("fileName");
                    // The bundle's file name is checked after canonical resolution, so a name such
                    // as "../x" that leaves the temp directory is rejected with an IOException.
                    outFile = new File(mTempDir, fileName);
                    if (!isInsideDir(mTempDir, outFile)) {
                        throw new IOException("invalid file name: " + fileName);
                    }
                    // createNewFile fails when the name already exists, for example when two
                    // bundles use the same file name.
                    if (!outFile.createNewFile()) {
                        breakTaskByException(
                                new IOException(
                                        "create file failed, path: " + outFile.getAbsolutePath()));
                    }
                    fd = (ParcelFileDescriptor) bundle.getParcelable("parcelFileDescriptor");
                    Logger.debug("read file: " + fileName);
                    fis = new FileInputStream(fd.getFileDescriptor());
                    fos = new FileOutputStream(outFile);
                    android.os.FileUtils.copy(fis, fos);
                } finally {
                    IoUtils.closeQuietly(fis);
                    IoUtils.closeQuietly(fos);
                    IoUtils.closeQuietly(fd);
                }
            }
            File homePackageFile = new File(mCacheDir, BackupFileNames.getFileName("home"));
            DirPacker.pack(mTempDir, homePackageFile);
            // This clearing is required because the next step writes icons into the same temp
            // directory; without it the home files would also be packed into the icon package.
            FileUtils.clearDir(mTempDir);
            BackupFileInfo homeFileInfo =
                    BackupFileInfo.BackupFileInfoFactory.create(homePackageFile.getAbsolutePath());
            BackupAppInfo backupAppInfo =
                    new BackupAppInfo(
                            mActiveHomePkgName,
                            mActiveHomePkgName,
                            "1.0.0",
                            100,
                            homeFileInfo.hash);
            mInstalledAppInfoMap.put(
                    mActiveHomePkgName,
                    new InstalledAppInfo(
                            backupAppInfo,
                            homeFileInfo,
                            false,
                            homePackageFile.getAbsolutePath(),
                            false));
        } catch (InterruptedException e) {
            breakTaskByException(e);
        } catch (RemoteException e) {
            breakTaskByException(e);
        } catch (HomeBackupRestoreOperator.HomeOperationException e) {
            breakTaskByException(e);
        } catch (IOException e) {
            breakTaskByException(e);
        }
    }

    /**
     * 把之前收集好的 ICON 信息全部打成一个 PACKAGE
     */
    private void obtainIconData() {
        try {
            // Packs whatever the installed-apps step left in the temp directory, either the
            // collected icons or the single home-icon fallback. The result is registered under the
            // fixed key "com.miui.cloudbackup.icons".
            File iconPackageFile = new File(mCacheDir, BackupFileNames.getFileName("icon"));
            DirPacker.pack(mTempDir, iconPackageFile);
            BackupFileInfo iconFileInfo =
                    BackupFileInfo.BackupFileInfoFactory.create(iconPackageFile.getAbsolutePath());
            BackupAppInfo backupAppInfo =
                    new BackupAppInfo(
                            "com.miui.cloudbackup.icons",
                            "com.miui.cloudbackup.icons",
                            "1.0.0",
                            100,
                            iconFileInfo.hash);
            mInstalledAppInfoMap.put(
                    "com.miui.cloudbackup.icons",
                    new InstalledAppInfo(
                            backupAppInfo,
                            iconFileInfo,
                            false,
                            iconPackageFile.getAbsolutePath(),
                            false));
        } catch (IOException e) {
            breakTaskByException(e);
        }
    }

    private void obtainInstalledApps() {
        // 收集已安装 APP 信息，图标存到 temp dir
        try {
            // Adds the collected apps to the map from obtainHomeData; icons are saved into the
            // temp directory at the same time.
            mInstalledAppInfoMap.putAll(AppInfoCollector.collectInstalledApps(getContext(), mTempDir, mIsBgJob));
            // File.list returns null when the directory cannot be read.
            String[] iconFiles = mTempDir.list();
            if (iconFiles == null) {
                breakTaskByException(new IOException("icon dir list failed"));
            }
            if (iconFiles.length == 0) {
                // 本地 icon 数量为 0 时，写入桌面自身的图标作为默认
                Logger.info("icon list is empty, add home icon for default");
                // The fallback icon is written where the icon-packing step will pick it up, so the
                // icon package holds at least this file.
                IconFileUtils.saveAppIcon(
                        getContext(),
                        mActiveHomePkgName,
                        new File(mTempDir, BackupFileNames.getIconFileName(mActiveHomePkgName)));
            }
        } catch (IOException e) {
            breakTaskByException(e);
        } catch (PackageManager.NameNotFoundException e) {
            breakTaskByException(e);
        } catch (InterruptedException e) {
            breakTaskByException(e);
        } catch (IconFileUtils.CreateBitmapFailedException e) {
            breakTaskByException(e);
        } catch (SQLException e) {
            // 获取 已安装 APP 信息时，出现 SQL 异常
            DownloadStatEvent.ANDROID_DATABASE_SQLITE_EXCEPTION.report(
                    BackupSessionStat.BACKUP_SESSION_OBTAIN_HOME_DATA_OBTAIN_INSTALLED_APPS,
                    ErrorDetail.ANDROID_SYSTEM_SQLITE_DATABASE,
                    e.getMessage());
            breakTaskByException(e);
        } catch (GetInstalledAppsHelper.GetInstalledAppsDeniedException e) {
            breakTaskByException(e);
        }
    }

    private static boolean isInsideDir(File dir, File file) throws IOException {
        String base = dir.getCanonicalPath();
        String path = file.getCanonicalPath();
        return path.startsWith(base.endsWith(File.separator) ? base : base + File.separator);
    }

    public Map<String, InstalledAppInfo> getInstalledAppInfoMap() {
        return mInstalledAppInfoMap;
    }

    public boolean getWeChatInstalled() {
        // Reads only the map, so it is true only when installed-app collection added an entry
        // under this package key. The map is null before obtainHomeData runs.
        return mInstalledAppInfoMap.containsKey("com.tencent.mm");
    }

    @Override
    protected void onFinish(boolean broken) {
        super.onFinish(broken);

        try {
            // Only the temp directory is emptied. The packages in the cache directory stay,
            // because the map entries point at them. A failure here is only logged.
            FileUtils.clearDir(mTempDir);
        } catch (IOException e) {
            Logger.warn("clear data dir failed, IGNORE. ");
        }
    }

    @Override
    protected RunTaskStep runTaskAtStep(RunTaskStep step) {
        // Null starts at INIT_OBTAIN_DATA. Each step returns its successor, and null is returned
        // after OBTAIN_ICON_DATA.
        if (step == null) {
            return ObtainHomeDataTaskStep.INIT_OBTAIN_DATA;
        } else if (ObtainHomeDataTaskStep.INIT_OBTAIN_DATA == step) {
            initObtainData();
            return ObtainHomeDataTaskStep.OBTAIN_HOME_DATA;
        } else if (ObtainHomeDataTaskStep.OBTAIN_HOME_DATA == step) {
            obtainHomeData();
            return ObtainHomeDataTaskStep.OBTAIN_INSTALLED_APPS;
        } else if (ObtainHomeDataTaskStep.OBTAIN_INSTALLED_APPS == step) {
            obtainInstalledApps();
            return ObtainHomeDataTaskStep.OBTAIN_ICON_DATA;
        } else if (ObtainHomeDataTaskStep.OBTAIN_ICON_DATA == step) {
            obtainIconData();
            return null;
        } else {
            throw new IllegalStateException("should not reach here");
        }
    }
}
