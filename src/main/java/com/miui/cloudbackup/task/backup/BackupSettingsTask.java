/*
 * Backs up device settings in one step by handing the device id, the background flag and a new
 * callback to the shared settings client. It overrides runTaskAtStep rather than a network
 * variant, so it is given no network object.
 */
package com.miui.cloudbackup.task.backup;

import com.miui.cloudbackup.internal.BackupSettingsClient;
import com.miui.cloudbackup.task.CloudBackupTask;
import com.miui.cloudbackup.utils.GetInstalledAppsHelper;

import settingscallback.BackupSettingsCallback;

import settingsclient.BackupSettingsClientHolder;

import event.DownloadStatEvent;

import stat.BackupSessionStat;
import stat.ErrorDetail;

public class BackupSettingsTask extends CloudBackupTask {
    private final String mDeviceId;
    private final boolean mIsFromBg;

    public static class BackupSettingsTaskStep extends CloudBackupTask.RunTaskStep {
        public static final BackupSettingsTaskStep BACKUP_SETTINGS = new BackupSettingsTaskStep("BACKUP_SETTINGS");

        public BackupSettingsTaskStep(String name) {
            super(name);
        }
    }

    public BackupSettingsTask(TaskContext context, String deviceId, boolean isFromBg) {
        super(context);
        mDeviceId = deviceId;
        mIsFromBg = isFromBg;
    }

    private void backupSettings() {
        BackupSettingsClient backupSettingsClient = BackupSettingsClientHolder.getInstance().getClient();
        // When the holder has no client, the step ends without backing anything up and without an
        // error.
        if (backupSettingsClient != null) {
            try {
                // The second argument is always true here, and a fresh callback is created for
                // each call.
                backupSettingsClient.backup(mDeviceId, true, new BackupSettingsCallback(), mIsFromBg);
            } catch (InterruptedException|GetInstalledAppsHelper.GetInstalledAppsDeniedException e) {
                CloudBackupTask.breakTaskByException(e);
            } catch (IllegalArgumentException e) {
                DownloadStatEvent.HOST_NAME_MAY_NOT_BE_NULL.report( BackupSessionStat.BACKUP_SESSION_BACKUP_SETTINGS_TO_CLOUD, ErrorDetail.UNKNOWN, e.getMessage());
                CloudBackupTask.breakTaskByException(e);
            }
        }
    }

    @Override
    protected RunTaskStep runTaskAtStep(RunTaskStep step) {
        if (step == null){
            return BackupSettingsTaskStep.BACKUP_SETTINGS;
        }

        if (BackupSettingsTaskStep.BACKUP_SETTINGS == step) {
            backupSettings();
            return null;
        }

        throw new IllegalStateException("should not reach here");
    }
}
