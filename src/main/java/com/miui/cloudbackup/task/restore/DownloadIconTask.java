/*
 * Template for a network task that downloads one icon file. Subclasses supply the target file, the
 * downloader, the background flag and the before and after hooks. INIT_DOWNLOAD runs
 * onPreDownloadIcon and then creates the downloader. DOWNLOAD_ICON runs the blocking download with
 * no progress listener and then onPostDownloadIcon. If the task ends stopped, the icon file is
 * deleted, and a failed delete is only logged.
 */
package com.miui.cloudbackup.task.restore;

import common.FileUtils;

import com.miui.cloudbackup.server.transport.CloudBackupNetwork;
import com.miui.cloudbackup.task.CloudBackupRunOnNetworkTask;
import com.miui.cloudbackup.task.download.BaseDownloader;

import java.io.File;
import java.io.IOException;

import event.DownloadStatEvent;

import logging.Logger;

import stat.BackupSessionStat;
import stat.ErrorDetail;

public abstract class DownloadIconTask extends CloudBackupRunOnNetworkTask {
    /**
     * Set in the INIT_DOWNLOAD step and used in the DOWNLOAD_ICON step.
     */
    private BaseDownloader mDownloader;

    public DownloadIconTask(NetworkTaskContext context) {
        super(context);
    }

    private void downloadIcon(CloudBackupNetwork network) throws CloudBackupNetwork.NetworkNotAvailableException {
        try {
            File downloadIconFile = getDownloadIconFile();
            boolean isBackground = getIsBackground();
            Logger.info("start download icon to file " + downloadIconFile.getAbsolutePath());
            // Passes a null listener, so icon downloads report no progress.
            mDownloader.syncDownload(getContext(), network, null, downloadIconFile, false, isBackground);
            // Runs only after syncDownload returns without throwing; an IOException from it breaks
            // the task like a transfer failure.
            onPostDownloadIcon();
        } catch (InterruptedException e) {
            breakTaskByException(e);
        } catch (BaseDownloader.TransferException | IOException e) {
            breakTaskByException(e);
        } catch (IllegalArgumentException e) {
            DownloadStatEvent.UNKNOWN_DOWNLOAD_PROVIDER.report(BackupSessionStat.RESTORE_SESSION_DOWNLOAD_ICON, ErrorDetail.UNKNOWN, e.getMessage());
            breakTaskByException(e);
        }

    }

    private void initDownload() {
        try {
            // Runs before the downloader is created, so subclasses can prepare the target first.
            onPreDownloadIcon();
        } catch (IOException e) {
            breakTaskByException(e);
        }

        try {
            mDownloader = createIconFileDownloader();
        } catch (BaseDownloader.CreateDownloaderFailedException e) {
            breakTaskByException(e);
        }
    }

    private void removeDownloadIconFile() {
        File file = getDownloadIconFile();
        try {
            FileUtils.delete(file);
        } catch (IOException e) {
            // Only logged, because this runs from onFinish after the task has already stopped.
            Logger.warn("Remove " + file.getAbsolutePath() + " failed", e);
        }
    }

    protected abstract BaseDownloader createIconFileDownloader() throws BaseDownloader.CreateDownloaderFailedException;

    protected abstract File getDownloadIconFile();

    protected abstract boolean getIsBackground();

    protected abstract void onPostDownloadIcon() throws IOException;

    protected abstract void onPreDownloadIcon() throws IOException;

    @Override
    protected void onFinish(boolean isStopped) {
        if (isStopped) {
            removeDownloadIconFile();
        }
    }

    @Override
    protected RunTaskStep runOnNetworkAtStep(CloudBackupNetwork network, RunTaskStep step) throws CloudBackupNetwork.NetworkNotAvailableException {
        // Null means not started; each call returns the next step, and null after DOWNLOAD_ICON.
        if (step == null) {
            return DownloadIconTaskStep.INIT_DOWNLOAD;
        } else if (DownloadIconTaskStep.INIT_DOWNLOAD == step) {
            initDownload();
            return DownloadIconTaskStep.DOWNLOAD_ICON;
        } else if (DownloadIconTaskStep.DOWNLOAD_ICON == step) {
            downloadIcon(network);
            return null;
        } else {
            throw new IllegalStateException("should not reach here");
        }
    }

    public static final class DownloadIconTaskStep extends RunTaskStep {
        public static final DownloadIconTaskStep INIT_DOWNLOAD = new DownloadIconTaskStep("INIT_DOWNLOAD");
        public static final DownloadIconTaskStep DOWNLOAD_ICON = new DownloadIconTaskStep("DOWNLOAD_ICON");

        private DownloadIconTaskStep(String name) {
            super(name);
        }
    }
}
