/*
 * Polls the cloud center once for the outcome of the backup identified by the device id and
 * working id, and stores the backup size the server reports. The task framework calls
 * runOnNetworkAtStep twice. The first call, with a null step, returns REQUEST_FINISH. The second
 * call runs the query and returns null, which ends the task. A FAILED status breaks the task with
 * BackupFailedException holding the server error code, and a SUCCESS status records the success
 * time through BackupSuccessRecorder.
 */
package com.miui.cloudbackup.task.backup;

import common.BackupSuccessRecorder;

import com.miui.cloudbackup.server.RemoteServiceException;
import com.miui.cloudbackup.server.transport.CloudBackupNetwork;
import com.miui.cloudbackup.task.CloudBackupRunOnNetworkTask;
import com.miui.cloudbackup.task.CloudBackupTask;
import com.miui.cloudbackup.utils.CloudCenterProtocolPollingUtils;

import logging.Logger;

import protocol.PollingResult;
import protocol.ServerTaskInfo;

public class BackupCheckResultTask extends CloudBackupRunOnNetworkTask {
    /**
     * Stays 0 until requestFinishBackup has stored the polled value, so getBackupSize is
     * meaningful only after the query step.
     */
    private long mBackupSize;

    private final String mDeviceId;
    private boolean mIsBackground;

    private final long mWorkingId;

    public static class BackupCheckForResultTaskStep extends CloudBackupTask.RunTaskStep {
        public static final BackupCheckForResultTaskStep REQUEST_FINISH = new BackupCheckForResultTaskStep("REQUEST_FINISH");

        public BackupCheckForResultTaskStep(String name) {
            super(name);
        }
    }

    /**
     * Holds the server-reported error code in errCode, so callers can tell failures apart by
     * number instead of by parsing the message.
     */
    public static class BackupFailedException extends Exception {
        public final int errCode;

        public BackupFailedException(int errorCode) {
            super("Backup failed, errCode= " + errorCode);
            errCode = errorCode;
        }
    }

    public BackupCheckResultTask(NetworkTaskContext context, boolean isBackground, String deviceId, long workingId) {
        super(context);

        mDeviceId = deviceId;
        mWorkingId = workingId;
        mIsBackground = isBackground;
    }

    public long getBackupSize() {
        return mBackupSize;
    }

    private void requestFinishBackup(CloudBackupNetwork network) {
        try {
            // The polling helper reports interruption, remote errors and its own timeout as
            // separate exceptions, and each one ends the task in the catch blocks below.
            PollingResult pollingResult = CloudCenterProtocolPollingUtils.pollCenterQuery(
                    getContext(), network, mIsBackground, mDeviceId, mWorkingId);
            final ServerTaskInfo taskInfo = pollingResult.taskInfo;
            // The size is stored before the status is checked, so the getter returns the server
            // value even when the backup failed.
            mBackupSize = pollingResult.backupSize;
            long backupSuccessTime = pollingResult.backupSuccessTime;
            Logger.debug("server task info: status: " + taskInfo.status
                    + ", errorCode: " + taskInfo.errorCode
                    + ", backupSize: " + mBackupSize
                    + ", backupSuccessTime: " + backupSuccessTime);

            // Only FAILED and SUCCESS are acted on; any other status lets the step end without
            // error, with the size already recorded.
            if (taskInfo.status == ServerTaskInfo.ServerTaskStatus.FAILED) {
                CloudBackupTask.breakTaskByException(new BackupFailedException(taskInfo.errorCode));
            }

            if (taskInfo.status == ServerTaskInfo.ServerTaskStatus.SUCCESS) {
                BackupSuccessRecorder.recordBackupSuccess(getContext(), getAccount(), backupSuccessTime);
            }
        } catch (InterruptedException e) {
            CloudBackupTask.breakTaskByException(e);
        } catch (RemoteServiceException e) {
            CloudBackupTask.breakTaskByException(e);
        } catch (CloudCenterProtocolPollingUtils.PollingTimeoutException e) {
            CloudBackupTask.breakTaskByException(e);
        }
    }

    @Override
    protected RunTaskStep runOnNetworkAtStep(CloudBackupNetwork network, RunTaskStep step) {
        // A null step means the task has not started, so the first call only selects the single
        // work step.
        if (step == null) {
            return BackupCheckForResultTaskStep.REQUEST_FINISH;
        }
        if (BackupCheckForResultTaskStep.REQUEST_FINISH == step) {
            requestFinishBackup(network);
            return null;
        }
        throw new IllegalStateException("should not reach here");
    }
}
