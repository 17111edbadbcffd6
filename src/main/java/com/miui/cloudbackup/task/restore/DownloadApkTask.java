/*
 * Downloads one app's APK from the cloud backup as a restore step that runs on the network.
 * runOnNetworkAtStep advances from null to INIT_DOWNLOAD, then to DOWNLOAD_APK, then to null. The
 * INIT_DOWNLOAD step deletes any old file, builds a downloader from the restore info and marks the
 * package's download as started. The DOWNLOAD_APK step runs the blocking download. Byte progress
 * from the downloader is stored in a volatile field, and a refresh is posted to the listener
 * thread. onFinish marks the download ended and, if the task was stopped, deletes the partial
 * file.
 */
package com.miui.cloudbackup.task.restore;

import common.FileUtils;
import util.PackageStateHelper;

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

import restoreinfo.AppRestoreInfo;

public class DownloadApkTask extends CloudBackupRunOnNetworkTask implements RestoreApkTask, SizeProgressUpdateTask {
    private final AppRestoreInfo mAppInfo;
    private BaseDownloader mDownloader;
    private final File mDownloadFile;
    private final boolean mIsBackground;
    /**
     * Written by the download thread and read from other threads, hence volatile.
     */
    private volatile long mSizeProgress;
    /**
     * Set and read only on the listener handler thread.
     */
    private SizeProgressChangeListener mSizeProgressChangeListener;

    public DownloadApkTask(NetworkTaskContext context, AppRestoreInfo appInfo, File downloadFile, boolean isBackground) {
        super(context);
        this.mAppInfo = appInfo;
        this.mDownloadFile = downloadFile;
        this.mIsBackground = isBackground;
    }

    private void downloadApk(CloudBackupNetwork network) throws CloudBackupNetwork.NetworkNotAvailableException {
        try {
            BaseDownloader.DownloadListener downloadListener = new BaseDownloader.DownloadListener() {
                @Override
                public void onProgress(final long progress, long size) {
                    // Stored before posting so the listener reads the newest value through
                    // getSizeProgress; the size argument is unused because getTotalSize comes from
                    // the restore info.
                    mSizeProgress = progress;
                    postOnListenerThread(new Runnable() {
                        @Override
                        public void run() {
                            if (mSizeProgressChangeListener != null) {
                                mSizeProgressChangeListener.onSizeProgressUpdate(DownloadApkTask.this);
                            }
                        }
                    });
                }
            };
            // Blocks until the transfer ends; mDownloader was set in the INIT_DOWNLOAD step, which
            // the step order always runs first.
            mDownloader.syncDownload(getContext(), network, downloadListener, mDownloadFile, false, mIsBackground);
        } catch (InterruptedException e) {
            breakTaskByException(e);
        } catch (BaseDownloader.TransferException e) {
            breakTaskByException(e);
        } catch (IllegalArgumentException e) {
            // An IllegalArgumentException from the downloader is reported as an unknown download
            // provider before the task is broken.
            DownloadStatEvent.UNKNOWN_DOWNLOAD_PROVIDER.report(BackupSessionStat.RESTORE_SESSION_DOWNLOAD_APK, ErrorDetail.UNKNOWN, e.getMessage());
            breakTaskByException(e);
        }
    }

    private void initDownload() {
        Logger.info("restore pkg: " + mAppInfo.appInfo.packageInfo.packageName);
        try {
            // Clears any file left by an earlier attempt so the download starts from an empty
            // target.
            FileUtils.delete(mDownloadFile);
        } catch (IOException e) {
            breakTaskByException(e);
        }

        try {
            mDownloader = BaseDownloader.createApkDownloader(mAppInfo);
        } catch (BaseDownloader.CreateDownloaderFailedException e) {
            breakTaskByException(e);
        }

        PackageStateHelper.markDownloadStart(getContext(), mAppInfo.userId, mAppInfo.appInfo.packageInfo.packageName);
    }

    public AppRestoreInfo getAppInfo() {
        return mAppInfo;
    }

    @Override
    public String getPackageName() {
        return mAppInfo.appInfo.packageInfo.packageName;
    }

    @Override
    public long getSizeProgress() {
        return mSizeProgress;
    }

    @Override
    public long getTotalSize() {
        return mAppInfo.getSize();
    }

    @Override
    protected void onFinish(boolean isStopped) {
        // Runs whether or not the task was stopped, pairing with the start mark set in
        // initDownload.
        PackageStateHelper.markDownloadEnd(getContext(), mAppInfo.userId, mAppInfo.appInfo.packageInfo.packageName);
        if (isStopped) {
            Logger.info("finish but not success, pkg: " + mAppInfo.appInfo.packageInfo.packageName);
            try {
                FileUtils.delete(mDownloadFile);
            } catch (IOException e) {
                Logger.error(e);
            }
        }
    }

    @Override
    protected RunTaskStep runOnNetworkAtStep(CloudBackupNetwork network, RunTaskStep step) throws CloudBackupNetwork.NetworkNotAvailableException {
        // Null means the task has not started; each call returns the next step to run, and null
        // after the download means no steps remain.
        if (step == null) {
            // Steps are compared by identity, so only the two DownloadApkTaskStep instances are
            // valid.
            return DownloadApkTaskStep.INIT_DOWNLOAD;
        } else if (DownloadApkTaskStep.INIT_DOWNLOAD == step) {
            initDownload();
            return DownloadApkTaskStep.DOWNLOAD_APK;
        } else if (DownloadApkTaskStep.DOWNLOAD_APK == step) {
            downloadApk(network);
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

    public static final class DownloadApkTaskStep extends RunTaskStep {
        public static final DownloadApkTaskStep INIT_DOWNLOAD = new DownloadApkTaskStep("INIT_DOWNLOAD");
        public static final DownloadApkTaskStep DOWNLOAD_APK = new DownloadApkTaskStep("DOWNLOAD_APK");

        private DownloadApkTaskStep(String name) {
            super(name);
        }
    }
}
