/*
 * Restores the flip home screen layout from files in a shared directory by turning each file into
 * a content Uri and passing the list to a FlipHomeBackupRestoreOperator. The task has one step:
 * the first call of runOnNetworkAtStep with a null step returns RESTORE_FLIP_HOME_SCREEN, and the
 * next call runs the restore and returns null to end the task. Operator, interrupt and
 * NullPointerException failures end the task through breakTaskByException. A RemoteException is
 * only logged.
 */
package com.miui.cloudbackup.task.restore;

import android.net.Uri;
import android.os.RemoteException;

import common.BackupSuccessRecorder;

import com.miui.cloudbackup.helper.FlipHomeBackupRestoreOperator;
import com.miui.cloudbackup.server.transport.CloudBackupNetwork;
import com.miui.cloudbackup.task.CloudBackupRunOnNetworkTask;
import com.miui.cloudbackup.task.CloudBackupTask;

import java.io.File;
import java.util.ArrayList;

import event.DownloadStatEvent;
import logging.Logger;

import stat.BackupSessionStat;
import stat.ErrorDetail;

public class RestoreFlipHomeTask extends CloudBackupRunOnNetworkTask {
    private static final String TAG = "RestoreFlipHomeTask";
    /**
     * Directory of files to restore. It must exist as a directory, because File.listFiles returns
     * null otherwise.
     */
    private final File mFlipHomeSharedDir;
    /**
     * When true, any exception that escapes the restore is logged and the step still completes
     * instead of failing the task.
     */
    private final boolean mIgnoreError;
    public RestoreFlipHomeTask(NetworkTaskContext context, File homeSharedDir, boolean ignoreError) {
        super(context);
        mFlipHomeSharedDir = homeSharedDir;
        mIgnoreError = ignoreError;
    }

    /**
     * Step marker for this task; runOnNetworkAtStep compares steps by identity against the single
     * shared constant.
     */
    public static class RestoreFlipHomeTaskStep extends RunTaskStep {
        public static final RestoreFlipHomeTaskStep RESTORE_FLIP_HOME_SCREEN = new RestoreFlipHomeTaskStep("RESTORE_FLIP_HOME_SCREEN");

        private RestoreFlipHomeTaskStep(String name) {
            super(name);
        }
    }

    /**
     * Catches every Exception type, so with mIgnoreError set a runtime exception from the restore
     * is swallowed; without it the same exception is rethrown unchanged, which compiles because
     * only unchecked exceptions can reach here.
     */
    private void restoreFlipHomeScreen() {
        try {
            doRestoreFlipHomeScreen();
        } catch (Exception e) {
            if (mIgnoreError) {
                Logger.warn(TAG, "restore flip home screen by error " + e + ", IGNORE.");
            }else {
                throw e;
            }
        }
    }
    private void doRestoreFlipHomeScreen() {
        try {
            FlipHomeBackupRestoreOperator flipHomeOperator = new FlipHomeBackupRestoreOperator(getContext());
            flipHomeOperator.updateFlipHomes(getFlipHomeFileUris());
        } catch (FlipHomeBackupRestoreOperator.FlipHomeOperationException e) {
            Logger.warn(TAG, "restore flip home files failed");
            breakTaskByException(e);
        } catch (InterruptedException e) {
            Logger.warn(TAG, "InterruptedException occurs when binding flip home service");
            breakTaskByException(e);
        } catch (NullPointerException e) {
            // A NullPointerException here is reported as a binder failure with its own stat event
            // before the task is broken.
            DownloadStatEvent.RESTORE_FLIP_HOME_BIND_FAILED.report(BackupSessionStat.RESTORE_SESSION_RESTORE_FLIP_HOME_DO_RESTORE_HOME_SCREEN, ErrorDetail.ANDROID_SYSTEM_BINDER, e, "NullPointerException occurs when binding flip home service");
            Logger.error("NullPointerException occurs when binding flip home service");
            breakTaskByException(e);
        } catch (RemoteException e){
            // We do not process the restoration error caused by the remote end throwing a RemoteException,
            // but just log it.
            Logger.warn(TAG, "RemoteException, miui flip home will kill self");
        }
    }
    /**
     * Builds one Uri per file that BackupSuccessRecorder can map; files for which it returns null
     * are skipped, so an empty directory yields an empty list.
     */
    private ArrayList<Uri> getFlipHomeFileUris() {
        ArrayList<Uri> files = new ArrayList<>();
        for (File file : mFlipHomeSharedDir.listFiles()) {
            Uri fileUri = BackupSuccessRecorder.getFileUri(getContext(), file);
            if (fileUri != null) {
                files.add(fileUri);
            }
        }
        return files;
    }
    @Override
    protected RunTaskStep runOnNetworkAtStep(CloudBackupNetwork network, RunTaskStep step) {
        // A null step means the task is starting, so the first step is returned without doing any
        // work.
        if (step == null) {
            return RestoreFlipHomeTaskStep.RESTORE_FLIP_HOME_SCREEN;
        } else if (RestoreFlipHomeTaskStep.RESTORE_FLIP_HOME_SCREEN == step) {
            restoreFlipHomeScreen();
            return null;
        } else {
            throw new IllegalStateException("should not reach here");
        }
    }
}
