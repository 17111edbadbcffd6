/*
 * Uploads one application package through SfsUploadHelper in a single network step and reports
 * byte progress. The upload callback stores the byte count in a volatile field that
 * getSizeProgress reads. It then posts a notification to the listener thread, which is also the
 * thread where the listener field is set, so the listener is read and written on that one thread.
 */
package com.miui.cloudbackup.task.backup;

import transfer.SfsUploadHelper;

import cn.kuaipan.android.kss.transferclient.exception.SFSFileTransferException;

import com.miui.cloudbackup.server.transport.CloudBackupNetwork;
import com.miui.cloudbackup.task.CloudBackupRunOnNetworkTask;
import com.miui.cloudbackup.task.CloudBackupTask;
import com.miui.cloudbackup.task.SizeProgressUpdateTask;

import logging.Logger;

import backupmodel.AppUploadInfo;

public class UploadApkTask extends CloudBackupRunOnNetworkTask implements SizeProgressUpdateTask {
    private final AppUploadInfo mAppUploadInfo;
    private final String mDeviceId;
    private final boolean mIsAutoBackup;
    private final boolean mIsBackground;
    private final long mWorkingId;
    private SizeProgressUpdateTask.SizeProgressChangeListener mSizeProgressChangeListener;
    /**
     * Written by the upload callback and read from other threads, so it is volatile.
     */
    private volatile long mSizeProgress;

    public UploadApkTask(CloudBackupRunOnNetworkTask.NetworkTaskContext taskContext, AppUploadInfo info, String deviceId, long workingId, boolean isAutoBackup, boolean isBackground) {
        super(taskContext);
        this.mAppUploadInfo = info;
        this.mDeviceId = deviceId;
        this.mWorkingId = workingId;
        this.mIsAutoBackup = isAutoBackup;
        this.mIsBackground = isBackground;
    }

    @Override
    public long getTotalSize() {
        return this.mAppUploadInfo.fileInfo.size;
    }

    @Override
    public long getSizeProgress() {
        return this.mSizeProgress;
    }

    @Override
    public void setSizeProgressListener(SizeProgressUpdateTask.SizeProgressChangeListener listener) {
        // The listener may be set only on the listener handler thread, the same thread where the
        // posted progress runnables read it.
        checkRunInListenerHandlerThread();
        this.mSizeProgressChangeListener = listener;
    }

    @Override
    protected CloudBackupTask.RunTaskStep runOnNetworkAtStep(CloudBackupNetwork network, CloudBackupTask.RunTaskStep taskStep) throws CloudBackupNetwork.NetworkNotAvailableException {
        if (taskStep == null) {
            // A null step means the task is starting; the single upload step then returns null, so
            // there is no further step.
            return UploadApkTaskStep.UPLOAD_APK;
        }
        if (UploadApkTaskStep.UPLOAD_APK == taskStep) {
            uploadApp(network);
            return null;
        }
        throw new IllegalStateException("should not reach here");
    }

    private void uploadApp(CloudBackupNetwork network) throws CloudBackupNetwork.NetworkNotAvailableException {
        Logger.info("Upload SFS file : " + this.mAppUploadInfo.filePath);
        // totalBytes is not used; the total comes from the file info through getTotalSize.
        SfsUploadHelper.ProgressListener listener = new SfsUploadHelper.ProgressListener() {
            @Override
            public void onProgress(long numBytes, long totalBytes) {
                UploadApkTask.this.mSizeProgress = numBytes;
                UploadApkTask.this.postOnListenerThread(new Runnable() {
                    @Override
                    public void run() {
                        // The listener is checked on the listener thread because it may have been
                        // unset there between posting and running.
                        if (UploadApkTask.this.mSizeProgressChangeListener != null) {
                            UploadApkTask.this.mSizeProgressChangeListener.onSizeProgressUpdate(UploadApkTask.this);
                        }
                    }
                });
            }
        };
        try {
            // NetworkNotAvailableException is not caught here and passes up to the caller of
            // runOnNetworkAtStep; interruption and transfer errors break the task.
            SfsUploadHelper.uploadApk(getContext(), network, listener, this.mAppUploadInfo, this.mDeviceId, this.mWorkingId, this.mIsAutoBackup, this.mIsBackground);
        } catch (InterruptedException e) {
            breakTaskByException(e);
        } catch (SFSFileTransferException e2) {
            breakTaskByException(e2);
        }
    }

    public static class UploadApkTaskStep extends CloudBackupTask.RunTaskStep {
        public static final UploadApkTaskStep UPLOAD_APK = new UploadApkTaskStep("UPLOAD_APK");

        private UploadApkTaskStep(String name) {
            super(name);
        }
    }
}
