/*
 * Prepares a backup session in one network step. It binds the given network, derives the device
 * identity, asks the server which app data already exists for that device, and, when the
 * cloud-pack policy is enabled, builds a cloud pack from the currently installed apps. The results
 * are kept in fields that other code reads through the getters. The stages must run in this order
 * because the fetch and the build both use mDeviceId from the device-id stage. Each failure is
 * passed to breakTaskByException, apart from the one cloud-pack error code that is tolerated.
 */
package com.miui.cloudbackup.task.backup;

import appdata.AppDataInfo;

import request.AppDataFetcher;

import common.AppDataSource;

import com.miui.cloudbackup.exception.UnsupportedHomeException;
import com.miui.cloudbackup.infos.DeviceId;
import com.miui.cloudbackup.infos.DeviceInfo;
import com.miui.cloudbackup.manager.NetworkManager;
import com.miui.cloudbackup.server.RemoteServiceException;
import com.miui.cloudbackup.server.protocol.ipc.CloudBackupOperationFailedException;
import com.miui.cloudbackup.server.transport.CloudBackupNetwork;
import com.miui.cloudbackup.task.CloudBackupRunOnNetworkTask;
import com.miui.cloudbackup.task.CloudBackupTask;
import com.miui.cloudbackup.utils.GetInstalledAppsHelper;

import java.util.Map;

import logging.Logger;

import event.DownloadStatEvent;

import stat.BackupSessionStat;
import stat.ErrorDetail;

import cloudpack.CloudPackBuilder;
import cloudpack.CloudPackPolicy;

public class BackupPrepareTask extends CloudBackupRunOnNetworkTask {
    /**
     * Passed to breakTaskByException when CloudPackBuilder.build returns false.
     */
    public static class InvalidCloudPackRemoveException extends Exception {}

    public static class BackupPrepareTaskStep extends CloudBackupTask.RunTaskStep {
        public static final BackupPrepareTaskStep BACKUP_PREPARE = new BackupPrepareTaskStep("BACKUP_PREPARE");

        public BackupPrepareTaskStep(String name) {
            super(name);
        }
    }
    private static final String TAG = "BackupPrepareTask";

    private final boolean mIsBgJob;
    private final boolean mBackupWeChatData;

    /**
     * Cloud-pack error code that the step tolerates: with this code the step finishes normally
     * instead of ending the task.
     */
    private static final int ERROR_CODE_NO_DEVICE_BACKUP_IN_CLOUD = 53011;

    private String mActiveHomePkgName;
    private String mDeviceId;

    /**
     * Volatile, so a read through the getter on another thread sees the value written by the
     * network step; it is true only when the server lists the package with a data size above zero.
     */
    private volatile boolean mWeChatAppDataExistOnCloud;

    public BackupPrepareTask(NetworkTaskContext context, boolean backupWeChatData, boolean isBgJob) {
        super(context);
        mBackupWeChatData = backupWeChatData;
        mIsBgJob = isBgJob;
    }

    public String getActiveHomePkgName() {
        return mActiveHomePkgName;
    }

    public String getDeviceId() {
        return mDeviceId;
    }

    public boolean getWeChatAppDataExistOnCloud() {
        return mWeChatAppDataExistOnCloud;
    }

    private void prepareBackup(CloudBackupNetwork network) {
        try {
            // The network is bound first, so an unavailable network breaks the task before any
            // server request is made.
            NetworkManager.getInstance().attachNetwork(network);
        } catch (CloudBackupNetwork.NetworkNotAvailableException e) {
            CloudBackupTask.breakTaskByException(e);
        }

        try {
            DeviceId deviceId = DeviceId.create(getContext());
            // The nsHash field is what getActiveHomePkgName returns, and the toString form is the
            // id sent in every later request of this step.
            mActiveHomePkgName = deviceId.nsHash;
            mDeviceId = deviceId.toString();
        } catch (UnsupportedHomeException|DeviceInfo.UnknownDeviceInfoException|IllegalArgumentException e) {
            String exceptionMsg = "Prepare backup - get device id failed: " + e;
            Logger.error(TAG, exceptionMsg);
            DownloadStatEvent.CLOUD_TELEPHONY_MANAGER_FC.report( BackupSessionStat.BACKUP_SESSION_PREPARE_BACKUP_GET_DEVICE_ID, ErrorDetail.APP_FIND_DEVICE, exceptionMsg);
            CloudBackupTask.breakTaskByException(e);
        }

        try {
            final Map<String, AppDataInfo> infoMap = AppDataFetcher.fetch(
                    getContext(), network, mIsBgJob, mDeviceId, AppDataSource.DEFAULT);
            // A missing entry and a data size of 0 both count as no data on the cloud.
            AppDataInfo appDataInfo = infoMap.get("com.tencent.mm");
            mWeChatAppDataExistOnCloud = (appDataInfo != null) && appDataInfo.dataSize > 0;
        } catch (RemoteServiceException|CloudBackupNetwork.NetworkNotAvailableException|InterruptedException e) {
            CloudBackupTask.breakTaskByException(e);
        }

        if(CloudPackPolicy.isEnabled(getContext())) {
            try {
                // The installed-app list is collected inline, so a permission denial from that
                // collection is handled by the last catch below. The builder also receives the
                // flag for backing up the data and whether that data already exists on the cloud.
                if (!CloudPackBuilder.build(getContext(), getAccount(), network,
                        mIsBgJob, mDeviceId, com.miui.cloudbackup.utils.InstalledAppsCollector.collect(getContext(), mIsBgJob), mBackupWeChatData, mWeChatAppDataExistOnCloud)) {
                    CloudBackupTask.breakTaskByException(new InvalidCloudPackRemoveException());
                }
            } catch (InterruptedException e) {
                CloudBackupTask.breakTaskByException(e);
            } catch (CloudBackupOperationFailedException e) {
                // When errorCode equals 53011 (the constant above), preparation continues without
                // a cloud pack; any other code ends the task.
                if (e.errorCode != ERROR_CODE_NO_DEVICE_BACKUP_IN_CLOUD) {
                    CloudBackupTask.breakTaskByException(e);
                }
            } catch (RemoteServiceException|CloudBackupNetwork.NetworkNotAvailableException|GetInstalledAppsHelper.GetInstalledAppsDeniedException e) {
                CloudBackupTask.breakTaskByException(e);
            }
        }
    }

    @Override
    protected RunTaskStep runOnNetworkAtStep(CloudBackupNetwork network, RunTaskStep step) {
        if (step == null) {
            return BackupPrepareTaskStep.BACKUP_PREPARE;
        }

        if (BackupPrepareTaskStep.BACKUP_PREPARE == step) {
            prepareBackup(network);
            return null;
        }

        throw new IllegalStateException("should not reach here");
    }
}
