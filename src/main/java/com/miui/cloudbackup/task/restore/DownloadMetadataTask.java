/*
 * Downloads the restore metadata for one device as a seven-step task run on the network. First it
 * checks free space and empties the output and temp dirs. Next it fetches the restore info list
 * and splits the restorable entries by launcher icon. Then it downloads and unzips the home data,
 * and the flip home data when present. Last it saves per-package state and fetches app data sizes.
 * Earlier steps fill fields such as mHomePkgName, mHomeRestoreInfo and the downloaders, and later
 * steps read them. Callers read the results through the public getters once the steps have run.
 */
package com.miui.cloudbackup.task.restore;

import appdata.AppDataInfo;

import request.AppDataFetcher;

import common.AppInfoSaver;
import common.BackupFileNames;
import files.DirPacker;
import common.FileUtils;

import com.miui.cloudbackup.exception.UnsupportedHomeException;
import com.miui.cloudbackup.infos.DeviceId;
import com.miui.cloudbackup.server.RemoteServiceException;
import com.miui.cloudbackup.server.protocol.ProtocolBadContentException;
import com.miui.cloudbackup.server.protocol.ipc.CloudBackupOperationFailedException;
import com.miui.cloudbackup.server.transport.CloudBackupNetwork;
import com.miui.cloudbackup.server.transport.RequestBadResponseException;
import com.miui.cloudbackup.server.transport.RequestIOException;
import com.miui.cloudbackup.server.transport.RequestNetworkIOException;
import com.miui.cloudbackup.server.transport.RequestServiceNotAvailableException;
import com.miui.cloudbackup.server.transport.client.AccountHttpClient;
import com.miui.cloudbackup.task.CloudBackupRunOnNetworkTask;
import com.miui.cloudbackup.task.CloudBackupTask;
import com.miui.cloudbackup.task.download.BaseDownloader;
import com.miui.cloudbackup.utils.DiskSpaceUtils;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import event.DownloadStatEvent;

import logging.Logger;

import stat.BackupSessionStat;
import stat.ErrorDetail;

import restoreprovider.AppRestoreInfoProvider;
import config.BackupPackageList;
import restoredata.RestorePackageDatabaseModel;

import restoreinfo.AppRestoreInfo;

public class DownloadMetadataTask extends CloudBackupRunOnNetworkTask {
     private static final String TAG = "DownloadMetadataTask";
     private final String mDeviceId;
     private final boolean mIsBackground;
     private final boolean mIsV1;
     private final File mHomeDataOutputDir;
     private final File mFlipHomeDataOutputDir;
     private final RestorePackageDatabaseModel mRestorePackageDatabaseModel;
     private final boolean mRestoreWeChatData;
     private final File mTempDir;
     /**
      * Stays null until the GET_APP_DATA_SIZE step stores the fetch result.
      */
     private Map<String, AppDataInfo> mAppDataSizeMap;
    private List<AppRestoreInfo> mAppRestoreInfos;
     /**
      * Stays null when the restore list has no "com.miui.fliphome" entry, which turns the
      * DOWNLOAD_FLIP_HOME_DATA step into a no-op.
      */
     private BaseDownloader mFlipHomeDataDownloader;
     private AppRestoreInfo mFlipHomeRestoreInfo;
     private BaseDownloader mHomeDataDownloader;
    /**
     * Taken from DeviceId.parseHome(mDeviceId).nsHash in BEGIN_RESTORE, and it must be set before
     * initRestoreList, which compares every package name against it.
     */
    private String mHomePkgName;
     private AppRestoreInfo mHomeRestoreInfo;
    /**
     * Keyed by package name, and only packages that pass AppRestoreInfoProvider.isRestorable are
     * held here.
     */
    private Map<String, AppRestoreInfo> mIconNotOnLauncherApps;
     private Map<String, AppRestoreInfo> mIconOnLauncherApps;

    public DownloadMetadataTask(CloudBackupRunOnNetworkTask.NetworkTaskContext networkTaskContext, String deviceId, boolean isV1, boolean isBackground, RestorePackageDatabaseModel rel, boolean restoreWechat, File homeDataOutputDir, File flipHomeDataOutputDir, File tempDir) {
        super(networkTaskContext);
        this.mDeviceId = deviceId;
        this.mIsV1 = isV1;
        this.mIsBackground = isBackground;
        this.mRestorePackageDatabaseModel = rel;
        this.mRestoreWeChatData = restoreWechat;
        this.mHomeDataOutputDir = homeDataOutputDir;
        this.mFlipHomeDataOutputDir = flipHomeDataOutputDir;
        this.mTempDir = tempDir;
    }

    /**
     * The home name is parsed first because initRestoreList needs it, and checkRestoreList runs
     * last so that a list without a home entry is reported. Each checked exception is caught on
     * its own and handed to breakTaskByException.
     */
    private void beginRestore(CloudBackupNetwork network) {
        try {
            // If parsing throws DeviceIdErrorFormatException or UnsupportedHomeException, the
            // restore list is never fetched.
            this.mHomePkgName = DeviceId.parseHome(this.mDeviceId).nsHash;
            initRestoreList(network);
            checkRestoreList();
        } catch (InterruptedException e) {
            breakTaskByException(e);
        } catch (RemoteServiceException e2) {
            breakTaskByException(e2);
        } catch (DeviceId.DeviceIdErrorFormatException e3) {
            breakTaskByException(e3);
        } catch (UnsupportedHomeException e4) {
            breakTaskByException(e4);
        } catch (IllegalRestoreInfoException e5) {
            breakTaskByException(e5);
        }
    }

    /**
     * Rejects the list when no entry matched the home package name, because
     * INIT_DOWNLOAD_HOME_DATA builds the home downloader from mHomeRestoreInfo.
     */
    private void checkRestoreList() throws IllegalRestoreInfoException {
        if (this.mHomeRestoreInfo == null) {
            throw new IllegalRestoreInfoException("RESTORE-LIST homeRestoreInfo can not be null");
        }
    }

    private void downloadFlipHomeData(CloudBackupNetwork network) throws CloudBackupNetwork.NetworkNotAvailableException {
        try {
            // Flip home data is optional, so nothing is downloaded when initDownloadHomeData
            // created no downloader for it.
            if (this.mFlipHomeDataDownloader == null) {
                return;
            }
            // The zip goes to the temp dir and is then unpacked into the flip home output dir. The
            // zip itself stays until onFinish clears the temp dir.
            File data = new File(this.mTempDir, BackupFileNames.getFileName("flipHome"));
            this.mFlipHomeDataDownloader.syncDownload(getContext(), network, null, data, false, this.mIsBackground);
            DirPacker.unzip(data, this.mFlipHomeDataOutputDir);
        } catch (InterruptedException e) {
            breakTaskByException(e);
        } catch (IOException | BaseDownloader.TransferException e2) {
            breakTaskByException(e2);
        } catch (IllegalArgumentException e3) {
            DownloadStatEvent.UNKNOWN_DOWNLOAD_PROVIDER.report(BackupSessionStat.RESTORE_SESSION_DOWNLOAD_META_DOWNLOAD_FLIP_HOME_DATA, ErrorDetail.UNKNOWN, e3.getMessage());
            breakTaskByException(e3);
        }
    }

    /**
     * Same flow as downloadFlipHomeData, but with no null check, because home data is required and
     * its downloader is created in the step before.
     */
    private void downloadHomeData(CloudBackupNetwork network) throws CloudBackupNetwork.NetworkNotAvailableException {
        try {
            File data = new File(this.mTempDir, BackupFileNames.getFileName("home"));
            this.mHomeDataDownloader.syncDownload(getContext(), network, null, data, false, this.mIsBackground);
            DirPacker.unzip(data, this.mHomeDataOutputDir);
        } catch (InterruptedException e) {
            breakTaskByException(e);
        } catch (IOException | BaseDownloader.TransferException e2) {
            breakTaskByException(e2);
        } catch (IllegalArgumentException e3) {
            DownloadStatEvent.UNKNOWN_DOWNLOAD_PROVIDER.report(BackupSessionStat.RESTORE_SESSION_DOWNLOAD_META_DOWNLOAD_HOME_DATA, ErrorDetail.UNKNOWN, e3.getMessage());
            breakTaskByException(e3);
        }
    }

    private void getAppDataSize(CloudBackupNetwork network) {
        // The set sent to the size fetch holds "com.tencent.mm" only when mRestoreWeChatData is
        // true, and otherwise it is empty.
        Set<String> selectedApkFileNames = new HashSet<>();
        if (this.mRestoreWeChatData) {
            selectedApkFileNames.add("com.tencent.mm");
        }
        try {
            this.mAppDataSizeMap = AppDataFetcher.fetchAppDataSizes(getContext(), network, this.mIsBackground, this.mDeviceId, selectedApkFileNames);
        } catch (InterruptedException e) {
            breakTaskByException(e);
        } catch (RequestIOException e2) {
            breakTaskByException(e2);
        } catch (RequestServiceNotAvailableException e3) {
            breakTaskByException(e3);
        } catch (RequestBadResponseException e4) {
            breakTaskByException(e4);
        } catch (ProtocolBadContentException e5) {
            breakTaskByException(e5);
        } catch (CloudBackupOperationFailedException e6) {
            breakTaskByException(e6);
        }
    }

    private void initDownloadHomeData() {
        try {
            // Both downloaders come from createApkDownloader, and the flip one is made only when a
            // flip home entry was found.
            this.mHomeDataDownloader = BaseDownloader.createApkDownloader(this.mHomeRestoreInfo);
            if (this.mFlipHomeRestoreInfo != null) {
                this.mFlipHomeDataDownloader = BaseDownloader.createApkDownloader(this.mFlipHomeRestoreInfo);
            } else {
                Logger.info("No flip home info, no need create apk downloader.");
            }
        } catch (BaseDownloader.CreateDownloaderFailedException e) {
            breakTaskByException(e);
        }
    }

    private void initRestoreList(CloudBackupNetwork network) throws ProtocolBadContentException, RequestBadResponseException, RequestNetworkIOException, AccountHttpClient.AccountTransportClientException, AccountHttpClient.AccountTunnelException, InterruptedException {
        // A fresh list is fetched and both maps are rebuilt on each call, so no entries carry over
        // from an earlier run.
        this.mAppRestoreInfos = AppRestoreInfoProvider.fetchRestoreInfos(getContext(), this.mIsBackground, this.mDeviceId, this.mIsV1, network);
         this.mIconOnLauncherApps = new HashMap<>();
         this.mIconNotOnLauncherApps = new HashMap<>();
         for (AppRestoreInfo appInfo : this.mAppRestoreInfos) {
             String pkgName = appInfo.appInfo.packageInfo.packageName;
             // Home and flip home entries are captured whether or not they are restorable. If a
             // package name repeats, the later entry wins.
             if (this.mHomePkgName.equals(pkgName)) {
                 this.mHomeRestoreInfo = appInfo;
             }
             if ("com.miui.fliphome".equals(pkgName)) {
                 this.mFlipHomeRestoreInfo = appInfo;
             }
             // Only restorable entries are sorted into the two maps, by their onLauncher flag. A
             // repeated package name replaces the earlier map value.
             if (AppRestoreInfoProvider.isRestorable(getContext(), appInfo, this.mRestoreWeChatData)) {
                 if (appInfo.appInfo.launcher.onLauncher) {
                     this.mIconOnLauncherApps.put(pkgName, appInfo);
                 } else {
                     this.mIconNotOnLauncherApps.put(pkgName, appInfo);
                 }
             }
         }
     }

    private void prepareRestore() {
        try {
            // Space is checked before any directory is touched. A NoEnoughSpaceException is logged
            // and passed on, and the dirs are left as they were.
            DiskSpaceUtils.checkSpaceForRestore(getContext());
            this.mHomeDataOutputDir.mkdirs();
            this.mFlipHomeDataOutputDir.mkdirs();
            this.mTempDir.mkdirs();
            // Emptying the dirs keeps files from an earlier run from mixing with the newly
            // unzipped data.
            FileUtils.clearDir(this.mHomeDataOutputDir);
            FileUtils.clearDir(this.mFlipHomeDataOutputDir);
            FileUtils.clearDir(this.mTempDir);
        } catch (DiskSpaceUtils.NoEnoughSpaceException e) {
            Logger.error(TAG, "don't have enough space");
            breakTaskByException(e);
        } catch (IOException e2) {
            breakTaskByException(e2);
        }
    }

    /**
     * Saves the package name, onLauncher flag and extras string to the database model, then stores
     * the icon path for the same package through AppInfoSaver.
     */
    private void saveRestoreAppInfo(AppRestoreInfo restoreInfo) {
        this.mRestorePackageDatabaseModel.save(getContext(), restoreInfo.appInfo.packageInfo.packageName, restoreInfo.appInfo.launcher.onLauncher, restoreInfo.extras().toString());
        AppInfoSaver.save(getContext(), restoreInfo.iconPath, restoreInfo.appInfo.packageInfo.packageName);
    }

    /**
     * The launcher package set is saved first and the database model is cleared next. Then every
     * on-launcher app is saved, followed by every off-launcher app. Clearing before saving leaves
     * the model holding only this run's packages.
     */
    private void saveRestoreAppInfos() {
        Logger.info(TAG, "save launcher package...");
        BackupPackageList.saveLauncherPackages(getContext(), this.mIconOnLauncherApps.keySet());
        Logger.info(TAG, "clear old package states...");
        this.mRestorePackageDatabaseModel.clear(getContext());
        Logger.info(TAG, "restore apps with icon on launcher count: " + this.mIconOnLauncherApps.size());
        for (AppRestoreInfo ri : this.mIconOnLauncherApps.values()) {
            saveRestoreAppInfo(ri);
        }
        Logger.info(TAG, "restore apps with icon not on launcher count: " + this.mIconNotOnLauncherApps.size());
        for (AppRestoreInfo ri2 : this.mIconNotOnLauncherApps.values()) {
            saveRestoreAppInfo(ri2);
        }
        Logger.info(TAG, "saved new package states...");
    }

    /**
     * This getter and those below return the live fields, which stay null until their step has
     * run.
     */
    public Map<String, AppDataInfo> getAppDataSizeSummarys() {
        return this.mAppDataSizeMap;
    }

    public List<AppRestoreInfo> getAppRestoreInfos() {
        return this.mAppRestoreInfos;
    }

    public String getHomePkgName() {
        return this.mHomePkgName;
    }

    public Map<String, AppRestoreInfo> getIconOnLauncherApps() {
        return this.mIconOnLauncherApps;
    }

    /**
     * True only when the fetched list contained a "com.miui.fliphome" entry.
     */
    public boolean isHaveCloudFlipHomeData() {
        return this.mFlipHomeRestoreInfo != null;
    }

    @Override
    protected void onFinish(boolean isBreak) {
        super.onFinish(isBreak);
        try {
            // Only the temp dir is cleared, and the unzipped home data in the output dirs is kept.
            // A failed clear is logged and ignored.
            FileUtils.clearDir(this.mTempDir);
        } catch (IOException e) {
            Logger.warn(TAG, "clear data dir failed, IGNORE. ");
        }
    }

    /**
     * A null step starts at PREPARE_RESTORE. Each branch runs one step and returns the next, in
     * the fixed order PREPARE_RESTORE, BEGIN_RESTORE, INIT_DOWNLOAD_HOME_DATA, DOWNLOAD_HOME_DATA,
     * DOWNLOAD_FLIP_HOME_DATA, SAVE_RESTORE_APP_INFO, GET_APP_DATA_SIZE. Returning null after the
     * last one ends the sequence.
     */
    @Override
    protected CloudBackupTask.RunTaskStep runOnNetworkAtStep(CloudBackupNetwork network, CloudBackupTask.RunTaskStep step) throws CloudBackupNetwork.NetworkNotAvailableException {
        if (step == null) {
            return DownloadMetadataTaskStep.PREPARE_RESTORE;
        }
        if (DownloadMetadataTaskStep.PREPARE_RESTORE == step) {
            prepareRestore();
            return DownloadMetadataTaskStep.BEGIN_RESTORE;
        } else if (DownloadMetadataTaskStep.BEGIN_RESTORE == step) {
            beginRestore(network);
            return DownloadMetadataTaskStep.INIT_DOWNLOAD_HOME_DATA;
        } else if (DownloadMetadataTaskStep.INIT_DOWNLOAD_HOME_DATA == step) {
            initDownloadHomeData();
            return DownloadMetadataTaskStep.DOWNLOAD_HOME_DATA;
        } else if (DownloadMetadataTaskStep.DOWNLOAD_HOME_DATA == step) {
            downloadHomeData(network);
            return DownloadMetadataTaskStep.DOWNLOAD_FLIP_HOME_DATA;
        } else if (DownloadMetadataTaskStep.DOWNLOAD_FLIP_HOME_DATA == step) {
            downloadFlipHomeData(network);
            return DownloadMetadataTaskStep.SAVE_RESTORE_APP_INFO;
        } else if (DownloadMetadataTaskStep.SAVE_RESTORE_APP_INFO == step) {
            saveRestoreAppInfos();
            return DownloadMetadataTaskStep.GET_APP_DATA_SIZE;
        } else if (DownloadMetadataTaskStep.GET_APP_DATA_SIZE == step) {
            getAppDataSize(network);
            return null;
        } else {
            // Reached only for a step object that is not one of the seven constants.
            throw new IllegalStateException("should not reach here");
        }
    }

    public static class IllegalRestoreInfoException extends Exception {
        public IllegalRestoreInfoException(String message) {
            super(message);
        }
    }

    /**
     * The private constructor limits steps to these seven constants, which runOnNetworkAtStep
     * compares by reference.
     */
    public static class DownloadMetadataTaskStep extends CloudBackupTask.RunTaskStep {
        public static final DownloadMetadataTaskStep BEGIN_RESTORE = new DownloadMetadataTaskStep("BEGIN_RESTORE");
        public static final DownloadMetadataTaskStep DOWNLOAD_FLIP_HOME_DATA = new DownloadMetadataTaskStep("DOWNLOAD_FLIP_HOME_DATA");
        public static final DownloadMetadataTaskStep DOWNLOAD_HOME_DATA = new DownloadMetadataTaskStep("DOWNLOAD_HOME_DATA");
        public static final DownloadMetadataTaskStep GET_APP_DATA_SIZE = new DownloadMetadataTaskStep("GET_APP_DATA_SIZE");
        public static final DownloadMetadataTaskStep INIT_DOWNLOAD_HOME_DATA = new DownloadMetadataTaskStep("INIT_DOWNLOAD_HOME_DATA");
        public static final DownloadMetadataTaskStep PREPARE_RESTORE = new DownloadMetadataTaskStep("PREPARE_RESTORE");
        public static final DownloadMetadataTaskStep SAVE_RESTORE_APP_INFO = new DownloadMetadataTaskStep("SAVE_RESTORE_APP_INFO");

        private DownloadMetadataTaskStep(String stepName) {
            super(stepName);
        }
    }
}
