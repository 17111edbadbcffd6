/*
 * Restores system settings for a given device id through the shared BackupSettingsClient. The task
 * first creates and empties its temporary directory, then hands a fresh RestoreSettingsCallback to
 * the client. onFinish empties that directory again whether the task completed or was stopped.
 * runTaskAtStep drives the single RESTORE_SETTINGS step, starting from a null step and ending by
 * returning null.
 */
package com.miui.cloudbackup.task.restore;

import common.FileUtils;

import com.miui.cloudbackup.internal.BackupSettingsClient;
import com.miui.cloudbackup.task.CloudBackupTask;

import java.io.File;
import java.io.IOException;

import settingsclient.BackupSettingsClientHolder;
import settingscallback.RestoreSettingsCallback;

import logging.Logger;

public class RestoreSettingsTask extends CloudBackupTask {

    private final String mDeviceId;
    private final File mTempDir;
    public RestoreSettingsTask(TaskContext context, String deviceId, File dataCacheDir) {
        super(context);
        mDeviceId = deviceId;
        mTempDir = dataCacheDir;
    }
    public static class RestoreSettingsTaskStep extends RunTaskStep {
        public static final RestoreSettingsTaskStep RESTORE_SETTINGS = new RestoreSettingsTaskStep("RESTORE_SETTINGS");

        public RestoreSettingsTaskStep(String name) {
            super(name);
        }
    }

    /**
     * mkdirs returns false when the directory already exists, so its result is ignored and
     * clearDir then removes leftovers from an earlier run. When the holder has no client the step
     * does nothing and still finishes without error.
     */
    private void restoreSettings() {
        try {
            mTempDir.mkdirs();
            FileUtils.clearDir(mTempDir);

            BackupSettingsClient settingsClient = BackupSettingsClientHolder.getInstance().getClient();
            if (settingsClient != null) {
                RestoreSettingsCallback callback = new RestoreSettingsCallback();
                settingsClient.restore(mDeviceId, callback);
            }
        } catch (InterruptedException e) {
            // Interrupt and IO failures from preparing the directory or from the restore call end
            // the task.
            breakTaskByException(e);
        } catch (IOException e) {
            breakTaskByException(e);
        }
    }

    @Override
    protected void onFinish(boolean isStopped) {
        super.onFinish(isStopped);
        try {
            // Runs on every finish, including a stop, so temporary data does not outlive the task;
            // a failure here is logged and does not change the task result.
            FileUtils.clearDir(mTempDir);
        } catch (IOException e) {
            Logger.warn("clear data dir failed, IGNORE. ");
        }
    }

    @Override
    protected RunTaskStep runTaskAtStep(RunTaskStep step) {
        if (step == null) {
            return RestoreSettingsTaskStep.RESTORE_SETTINGS;
        } else if (RestoreSettingsTaskStep.RESTORE_SETTINGS == step) {
            restoreSettings();
            return null;
        } else {
            throw new IllegalStateException("should not reach here");
        }
    }
}
