/*
 * Downloads one backed-up app data file, identified by file id, device id and backup id, into a
 * local file as a network task. Steps go from null to INIT_DOWNLOAD, which makes the parent
 * directory and deletes any old file. The next step, DOWNLOAD_FILE, runs the blocking download and
 * ends the task. Progress is kept in a volatile field and pushed to the listener on its handler
 * thread. A SpeedRecorder times each download attempt and is given the expected file size once the
 * download completes.
 */
package com.miui.cloudbackup.task.restore;

import stats.SpeedRecorder;

import common.FileUtils;

import com.miui.cloudbackup.server.transport.CloudBackupNetwork;
import com.miui.cloudbackup.task.CloudBackupRunOnNetworkTask;
import com.miui.cloudbackup.task.SizeProgressUpdateTask;
import com.miui.cloudbackup.task.download.BaseDownloader;

import java.io.File;
import java.io.IOException;

import event.DownloadStatEvent;

import logging.Logger;

import stat.BackupSessionStat;
import stat.ErrorDetail;

public class DownloadAppDataTask extends CloudBackupRunOnNetworkTask implements SizeProgressUpdateTask {
    private final long mBackupId;
    private final String mDeviceId;
    private final File mDownloadFile;
    private final SpeedRecorder mDownloadSpeedRecorder;
    private final long mFileTotalSize;
    private final String mFileId;
    private final boolean mIsBackground;
    private volatile long mSizeProgress;
    private SizeProgressChangeListener mSizeProgressChangeListener;

    public DownloadAppDataTask(NetworkTaskContext context, String deviceId, long backupId, String fileId,
            File downloadFile, long totalSize, boolean isBackground) {
        super(context);
        this.mDeviceId = deviceId;
        this.mBackupId = backupId;
        this.mFileId = fileId;
        this.mDownloadFile = downloadFile;
        this.mFileTotalSize = totalSize;
        this.mIsBackground = isBackground;
        // One recorder per task; downloadFile starts it and then either stops or cancels it.
        this.mDownloadSpeedRecorder = new SpeedRecorder("download_file_speed");
    }

    private void downloadFile(CloudBackupNetwork network) throws CloudBackupNetwork.NetworkNotAvailableException {
        BaseDownloader.DownloadListener downloadListener = new BaseDownloader.DownloadListener() {
            @Override
            public void onProgress(final long progress, long size) {
                // Written on the download thread; the posted runnable reads the listener only on
                // the listener thread.
                mSizeProgress = progress;
                postOnListenerThread(new Runnable() {
                    @Override
                    public void run() {
                        if (mSizeProgressChangeListener != null) {
                            mSizeProgressChangeListener.onSizeProgressUpdate(DownloadAppDataTask.this);
                        }
                    }
                });
            }
        };

        // Started before the downloader is created, so the timing includes its setup.
        mDownloadSpeedRecorder.start();

        try {
            // A new downloader is built on each DOWNLOAD_FILE run rather than kept in a field.
            BaseDownloader.createAppDataDownloader(mFileId, mDeviceId, mBackupId).syncDownload(getContext(), network,
                    downloadListener, mDownloadFile, false, mIsBackground);
            Logger.info("download file success, path: " + mDownloadFile.getPath());
        } catch (BaseDownloader.TransferException e) {
            breakTaskByException(e);
        } catch (IllegalArgumentException e) {
            DownloadStatEvent.UNKNOWN_DOWNLOAD_PROVIDER.report(BackupSessionStat.RESTORE_SESSION_DOWNLOAD_APP_DATA_DOWNLOAD_FILE,
                    ErrorDetail.UNKNOWN, e.getMessage());
            breakTaskByException(e);
        } catch (InterruptedException e) {
            breakTaskByException(e);
        } catch (CloudBackupNetwork.NetworkNotAvailableException e) {
            // A lost network cancels the timing and rethrows, so the failure leaves this step
            // through its declared exception instead of through breakTaskByException.
            mDownloadSpeedRecorder.cancel();
            throw e;
        }

        // Uses the size passed to the constructor, not the last progress value; for a file
        // declared as 4096 bytes, 4096 is recorded.
        mDownloadSpeedRecorder.setTotalSize(mFileTotalSize);
        mDownloadSpeedRecorder.stop();
    }

    private void initDownload() {
        try {
            // Creates the parent directory first so the file can be written, then removes a stale
            // copy.
            FileUtils.ensureDir(mDownloadFile.getParentFile());
            FileUtils.delete(mDownloadFile);
        } catch (IOException e) {
            breakTaskByException(e);
        }
    }

    @Override
    public long getSizeProgress() {
        return mSizeProgress;
    }

    @Override
    public long getTotalSize() {
        return mFileTotalSize;
    }

    @Override
    protected RunTaskStep runOnNetworkAtStep(CloudBackupNetwork network, RunTaskStep step) throws CloudBackupNetwork.NetworkNotAvailableException {
        if (step == null) {
            return DownloadAppDataTaskStep.INIT_DOWNLOAD;
        } else if (DownloadAppDataTaskStep.INIT_DOWNLOAD == step) {
            initDownload();
            return DownloadAppDataTaskStep.DOWNLOAD_FILE;
        } else if (DownloadAppDataTaskStep.DOWNLOAD_FILE == step) {
            downloadFile(network);
            return null;
        } else {
            throw new IllegalStateException("should not reach here");
        }
    }

    @Override
    public void setSizeProgressListener(SizeProgressChangeListener listener) {
        checkRunInListenerHandlerThread();
        mSizeProgressChangeListener = listener;
    }

    /**
     * Extends the app data transfer step type rather than RunTaskStep directly.
     */
    public static class DownloadAppDataTaskStep extends TransferAppDataTask.TransferAppDataTaskStep {
        public static final DownloadAppDataTaskStep INIT_DOWNLOAD = new DownloadAppDataTaskStep("INIT_DOWNLOAD");
        public static final DownloadAppDataTaskStep DOWNLOAD_FILE = new DownloadAppDataTaskStep("DOWNLOAD_FILE");

        private DownloadAppDataTaskStep(String name) {
            super(name);
        }
    }
}
