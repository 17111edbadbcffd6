/*
 * Uploads one prepared piece of app data, described by an upload metadata object, in a single
 * network step, and deletes its local path when the task finishes. uploadFile chooses the
 * SfsUploadHelper method by the metadata's runtime type: a whole file, a split piece or a
 * directory. Byte progress goes into a volatile counter updated by the transfer callback, and a
 * listener is notified on the listener thread. A speed recorder times the transfer; it is
 * cancelled if the network becomes unavailable, and otherwise it is given the size and stopped.
 */
package com.miui.cloudbackup.task.backup;

import stats.SpeedRecorder;

import transfer.SfsUploadHelper;

import common.FileUtils;

import cn.kuaipan.android.kss.transferclient.exception.SFSFileTransferException;

import com.miui.cloudbackup.infos.appdata.AppDataDirUploadMeta;
import com.miui.cloudbackup.infos.appdata.AppDataFileUploadMeta;
import com.miui.cloudbackup.infos.appdata.AppDataSplitUploadMeta;
import com.miui.cloudbackup.infos.appdata.AppDataUploadMeta;
import com.miui.cloudbackup.server.transport.CloudBackupNetwork;
import com.miui.cloudbackup.task.CloudBackupRunOnNetworkTask;
import com.miui.cloudbackup.task.CloudBackupTask;
import com.miui.cloudbackup.task.SizeProgressUpdateTask;

import java.io.File;
import java.io.IOException;

import logging.Logger;

public class UploadAppDataTask extends CloudBackupRunOnNetworkTask implements SizeProgressUpdateTask {
    private final AppDataUploadMeta mMeta;
    private final String mDeviceId;
    private final boolean mIsAutoBackup;
    private final boolean mIsBackground;
    private final long mWorkingId;
    private SizeProgressUpdateTask.SizeProgressChangeListener mSizeProgressChangeListener;
    /**
     * Set from the transfer callback and read through getSizeProgress from other threads.
     */
    private volatile long mSizeProgress;
    private final SpeedRecorder mUploadSpeedRecorder;

    public UploadAppDataTask(CloudBackupRunOnNetworkTask.NetworkTaskContext taskContext, AppDataUploadMeta meta, String deviceId, long workingId, boolean isAutoBackup, boolean isBackground) {
        super(taskContext);
        this.mMeta = meta;
        this.mDeviceId = deviceId;
        this.mWorkingId = workingId;
        this.mIsAutoBackup = isAutoBackup;
        this.mIsBackground = isBackground;
        this.mUploadSpeedRecorder = new SpeedRecorder("upload_file_speed");
    }

    @Override
    public long getTotalSize() {
        return this.mMeta.storageInfo.size;
    }

    @Override
    public void setSizeProgressListener(SizeProgressUpdateTask.SizeProgressChangeListener listener) {
        checkRunInListenerHandlerThread();
        // Must be called on the listener handler thread, where the posted progress runnables read
        // this field.
        this.mSizeProgressChangeListener = listener;
    }

    @Override
    public long getSizeProgress() {
        return this.mSizeProgress;
    }

    @Override
    protected void onFinish(boolean isStopped) {
        super.onFinish(isStopped);
        try {
            FileUtils.delete(new File(this.mMeta.dirName));
        } catch (IOException e) {
            Logger.error("clear file failed.", e);
        }
    }

    @Override
    protected CloudBackupTask.RunTaskStep runOnNetworkAtStep(CloudBackupNetwork network, CloudBackupTask.RunTaskStep taskStep) throws CloudBackupNetwork.NetworkNotAvailableException {
        // Null means the task is starting; the single upload step returns null, which leaves no
        // further step.
        if (taskStep == null) {
            return UploadAppDataTaskStep.UPLOAD_FILE;
        }
        if (UploadAppDataTaskStep.UPLOAD_FILE == taskStep) {
            uploadFile(network);
            return null;
        }
        throw new IllegalStateException("should not reach here");
    }

    private void uploadFile(CloudBackupNetwork network) throws CloudBackupNetwork.NetworkNotAvailableException {
        SfsUploadHelper.ProgressListener listener = new SfsUploadHelper.ProgressListener() {
            @Override
            public void onProgress(long numBytes, long totalBytes) {
                UploadAppDataTask.this.mSizeProgress = numBytes;
                // Only the byte count is written on the transfer thread; the listener itself is
                // read and called on the listener thread.
                UploadAppDataTask.this.postOnListenerThread(new Runnable() {
                    @Override
                    public void run() {
                        if (UploadAppDataTask.this.mSizeProgressChangeListener != null) {
                            UploadAppDataTask.this.mSizeProgressChangeListener.onSizeProgressUpdate(UploadAppDataTask.this);
                        }
                    }
                });
            }
        };
        // The recorder starts before the type check, so the timing covers the whole transfer call.
        this.mUploadSpeedRecorder.start();
        try {
            // Each metadata subtype has its own upload method, and any other type breaks the task
            // with an IllegalStateException.
            if (this.mMeta instanceof AppDataFileUploadMeta) {
                SfsUploadHelper.uploadFile(getContext(), network, listener, (AppDataFileUploadMeta) this.mMeta, this.mDeviceId, this.mWorkingId, this.mIsAutoBackup, this.mIsBackground);
            } else if (this.mMeta instanceof AppDataSplitUploadMeta) {
                SfsUploadHelper.uploadSplit(getContext(), network, listener, (AppDataSplitUploadMeta) this.mMeta, this.mDeviceId, this.mWorkingId, this.mIsAutoBackup, this.mIsBackground);
            } else if (this.mMeta instanceof AppDataDirUploadMeta) {
                SfsUploadHelper.uploadDir(getContext(), network, listener, (AppDataDirUploadMeta) this.mMeta, this.mDeviceId, this.mWorkingId, this.mIsAutoBackup, this.mIsBackground);
            } else {
                breakTaskByException(new IllegalStateException("known meta type " + this.mMeta));
            }
        } catch (InterruptedException e) {
            breakTaskByException(e);
        } catch (SFSFileTransferException e2) {
            breakTaskByException(e2);
        } catch (CloudBackupNetwork.NetworkNotAvailableException e3) {
            this.mUploadSpeedRecorder.cancel();
            throw e3;
        }
        // The speed is computed from the metadata's stored size, not from the bytes reported by
        // the progress callback.
        this.mUploadSpeedRecorder.setTotalSize(this.mMeta.storageInfo.size);
        this.mUploadSpeedRecorder.stop();
    }

    public static class UploadAppDataTaskStep extends CloudBackupTask.RunTaskStep {
        public static final UploadAppDataTaskStep UPLOAD_FILE = new UploadAppDataTaskStep("UPLOAD_FILE");

        public UploadAppDataTaskStep(String name) {
            super(name);
        }
    }
}
