/*
 * Asks the server to start a backup of the installed apps and collects what the upload phase
 * needs. runOnNetworkAtStep walks three steps in a fixed order: a market lookup for the installed
 * packages, a local estimate of cloud space cost, and the start request itself. The market lookup
 * fills mMarketApkInfos, which both later steps read, so neither may run before it. The start
 * request sends one upload request per installed app and sums the APK and app-data sizes. It then
 * pairs each app in the server's reply with its local APK path as AppUploadInfo and keeps the
 * returned working id.
 */
package com.miui.cloudbackup.task.backup;

import request.BackupRequestClient;

import android.content.pm.PackageManager;

import backupinfo.BackupAppInfo;
import backupinfo.InstalledAppInfo;

import com.miui.cloudbackup.infos.DeviceInfo;
import com.miui.cloudbackup.server.RemoteServiceException;
import com.miui.cloudbackup.server.protocol.ProtocolBadContentException;
import com.miui.cloudbackup.server.transport.CloudBackupNetwork;
import com.miui.cloudbackup.task.CloudBackupRunOnNetworkTask;
import com.miui.cloudbackup.task.CloudBackupTask;
import com.miui.cloudbackup.utils.AppUsageHelper;
import com.miui.cloudbackup.utils.Coder;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import logging.Logger;

import appinfo.AppInfoCollector;

import backupmodel.AppInstallState;
import backupmodel.AppUploadInfo;
import backupmodel.AppUploadRequest;
import backupmodel.BackupRequestOptions;
import backupmodel.BackupStartResult;

import model.AppIdentifiers;
import model.InstalledPackageInfo;

public class BackupRequestStartTask extends CloudBackupRunOnNetworkTask {
    public static class BackupRequestStartTaskStep extends CloudBackupTask.RunTaskStep {
        public static final BackupRequestStartTaskStep REQUEST_MARKET_INFO = new BackupRequestStartTaskStep("REQUEST_MARKET_INFO");
        public static final BackupRequestStartTaskStep UPDATE_CLOUD_SPACE_COST = new BackupRequestStartTaskStep("UPDATE_CLOUD_SPACE_COST");
        public static final BackupRequestStartTaskStep REQUEST_START_BACKUP = new BackupRequestStartTaskStep("REQUEST_START_BACKUP");

        private BackupRequestStartTaskStep(String name) {
            super(name);
        }
    }

    /**
     * A fixed 5 MB is added to every space-cost estimate, on top of the APK bytes.
     */
    private static final long SPACE_COST_FIX_SIZE = 5 * 1024 * 1024; // 5MB

    private static final String TAG = "BackupRequestStartTask";

    private final Map<String, InstalledAppInfo> mInstalledAppMap;
    private final String mDeviceId;
    private final boolean mBackupWeChatData;
    private boolean mIsBackground;

    /**
     * Null until REQUEST_MARKET_INFO has run; both later steps look entries up by package name.
     */
    private Map<String, InstalledPackageInfo> mMarketApkInfos;
    private long mWorkingId;

    private List<AppUploadInfo> mAppUploadInfoList;

    /**
     * These totals start at 0 and are accumulated only inside requestStartBackup; the getters
     * return 0 before that step.
     */
    private volatile long mApkSize;
    private volatile long mApkDiffSize;
    private volatile long mAppDataSize;
    private volatile long mCloudSpaceCost;

    private volatile boolean mWeChatBackupSupported;


    public BackupRequestStartTask(NetworkTaskContext context, String deviceId,
                                  Map<String, InstalledAppInfo> installedAppMap,
                                  boolean backupWeChatData,
                                  boolean isBackground) {
        super(context);
        mDeviceId = deviceId;
        mInstalledAppMap = installedAppMap;
        mBackupWeChatData = backupWeChatData;
        mIsBackground = isBackground;
    }

    private void requestMarketInfo(final CloudBackupNetwork network) {
        try {
            // A set, so installed apps that produce the same package key are queried only once.
            Set<String> keyCollection = new HashSet<>();
            for (InstalledAppInfo appInfo : mInstalledAppMap.values()) {
                keyCollection.add(AppIdentifiers.PackageKeyFactory.create(appInfo));
            }
            mMarketApkInfos = AppInfoCollector.queryMarketInfo(getContext(), network, keyCollection);
            Logger.info(TAG, "requestMarketInfo = " + mMarketApkInfos);
        } catch (InterruptedException e) {
            CloudBackupTask.breakTaskByException(e);
        } catch (RemoteServiceException e) {
            CloudBackupTask.breakTaskByException(e);
        }
    }

    private void requestStartBackup(final CloudBackupNetwork network) {

        // Holds at most one entry, for the hard-coded package, and only when its data is to be
        // backed up and its size could be read.
        final Map<String, Long> appDataStats = new HashMap<>();
        if (mBackupWeChatData) {
            try {
                appDataStats.put("com.tencent.mm", AppUsageHelper.getAppDataSize(getContext(), "com.tencent.mm"));
                Logger.debug(TAG, "request backup with app data: " + appDataStats);
            } catch (PackageManager.NameNotFoundException | IOException e) {
                // A missing package or an I/O error only leaves the data size out of the request.
                // A usage-access denial, caught below, ends the task.
                Logger.warn(TAG, "get app data size failed, IGNORE. ", e);
            } catch (AppUsageHelper.AppUsageDeniedException e) {
                Logger.warn(TAG, "get app data size failed, THROW. ", e);
                CloudBackupTask.breakTaskByException(e);
            }
        }

        try {
            Logger.debug(TAG, "requestStartBackup deviceId: " + mDeviceId + ", app size: " + mInstalledAppMap.size());

            List<AppUploadRequest> appUploadRequestList = new ArrayList<>();
            for (InstalledAppInfo appInfo : mInstalledAppMap.values()) {
                InstalledPackageInfo marketApkInfo = mMarketApkInfos.get(appInfo.backupAppInfo.packageName);
                // An app counts as available from the market only when a lookup entry exists and
                // is not marked invalid; such apps add nothing to mApkSize.
                boolean marketMarket = marketApkInfo != null && !marketApkInfo.isInvalid();
                Long appDataSize = appDataStats.get(appInfo.backupAppInfo.packageName);
                AppUploadRequest uploadRequest = new AppUploadRequest(
                        appInfo.backupAppInfo,
                        new AppInstallState(marketMarket, appInfo.installTime),
                        appInfo.packageInfo.size,
                        appDataSize == null ? -1 : appDataSize,
                        Coder.encodeSHA1(new File(appInfo.apkPath)));
                // Example: with two apps of 10 MB and 4 MB where only the first is available from
                // the market, mApkSize becomes 4 MB.
                mApkSize += marketMarket ? 0 : appInfo.packageInfo.size;
                mAppDataSize += appDataSize == null ? 0 : appDataSize;
                appUploadRequestList.add(uploadRequest);
            }
            BackupRequestOptions options = BackupRequestOptions.create();
            // The request carries the per-app list together with both the hashed and the raw
            // device identifier.
            BackupStartResult startResult = BackupRequestClient.requestBackup(getContext(), network, mIsBackground, appUploadRequestList, mDeviceId, options, DeviceInfo.getHashedImei(getContext()), DeviceInfo.getImei(getContext()));
            mWorkingId = startResult.workingId;
            mWeChatBackupSupported = startResult.weChatBackupSupported;

            mAppUploadInfoList = new ArrayList<>();
            // The reply lists the apps the server asks to be uploaded. Each package must be in the
            // local installed map, and an unknown package is rejected as bad protocol content.
            for (BackupAppInfo responseInfo : startResult.appInfoList) {
                InstalledAppInfo appInfo = mInstalledAppMap.get(responseInfo.packageName);
                if (appInfo == null) {
                    throw new ProtocolBadContentException("Error response " + responseInfo + " not installed.");
                }
                String apkFilePath = appInfo.apkPath;
                mAppUploadInfoList.add(new AppUploadInfo(responseInfo, apkFilePath, appInfo.packageInfo));
                // Sums the local package size of each app the server requested, which can differ
                // from mApkSize because it is based on the reply and not on market availability.
                mApkDiffSize += appInfo.packageInfo.size;
            }

        } catch (InterruptedException e) {
            CloudBackupTask.breakTaskByException(e);
        } catch (RemoteServiceException e) {
            CloudBackupTask.breakTaskByException(e);
        }

    }

    private void updateCloudSpaceCost() {
        long apkSize = 0;

        for (InstalledAppInfo installLocalInfo : mInstalledAppMap.values()) {
            // Here the presence of a market entry alone keeps the app out of the estimate.
            if (mMarketApkInfos.containsKey(installLocalInfo.backupAppInfo.packageName)) {
                continue;
            }
            apkSize += installLocalInfo.packageInfo.size;
        }

        // Example: non-market APKs of 20 MB and 3 MB give a cost of 28 MB, which is 23 MB plus the
        // fixed 5 MB.
        mCloudSpaceCost = apkSize + SPACE_COST_FIX_SIZE;
    }

    public long getApkDiffSize() {
        return mApkDiffSize;
    }

    public long getApkSize() {
        return mApkSize;
    }

    public long getAppDataSize() {
        return mAppDataSize;
    }

    public int getAppTotalCount() {
        return mInstalledAppMap.size();
    }

    public List<AppUploadInfo> getAppUploadInfoList() {
        return mAppUploadInfoList;
    }

    /**
     * Returns 0 until UPDATE_CLOUD_SPACE_COST has run.
     */
    public long getCloudSpaceCostOrZero() {
        return mCloudSpaceCost;
    }

    public boolean getWeChatBackupSupported() {
        return mWeChatBackupSupported;
    }

    public long getWorkingId() {
        return mWorkingId;
    }

    @Override
    protected RunTaskStep runOnNetworkAtStep(CloudBackupNetwork network, RunTaskStep step) {
        // A null step starts the sequence. After that, each step returns the next one, and
        // REQUEST_START_BACKUP returns null to end the task.
        if (step == null) {
            return BackupRequestStartTaskStep.REQUEST_MARKET_INFO;
        }

        if (BackupRequestStartTaskStep.REQUEST_MARKET_INFO == step) {
            requestMarketInfo(network);
            return BackupRequestStartTaskStep.UPDATE_CLOUD_SPACE_COST;
        }

        if (BackupRequestStartTaskStep.UPDATE_CLOUD_SPACE_COST == step) {
            updateCloudSpaceCost();
            return BackupRequestStartTaskStep.REQUEST_START_BACKUP;
        }

        if (BackupRequestStartTaskStep.REQUEST_START_BACKUP == step) {
            requestStartBackup(network);
            return null;
        }

        throw new IllegalStateException("should not reach here");
    }
}
