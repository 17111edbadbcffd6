/*
 * Downloads an app's icon archive into a temp file and unpacks it into an output directory,
 * hooking into DownloadIconTask. Before the download, both dirs are created and emptied. After it,
 * the zip is unpacked. When the task finishes, the temp dir is cleared.
 */
package com.miui.cloudbackup.task.restore;

import common.BackupFileNames;
import files.DirPacker;
import common.FileUtils;

import com.miui.cloudbackup.task.CloudBackupRunOnNetworkTask;
import com.miui.cloudbackup.task.download.BaseDownloader;

import java.io.File;
import java.io.IOException;

import logging.Logger;

import restoreinfo.AppRestoreInfo;

public class DownloadZipIconTask extends DownloadIconTask {
    private final AppRestoreInfo mAppRestoreInfo;
    private final File mOutputDir;
    private final File mTempDir;
    private final File mIconZipFile;

    public DownloadZipIconTask(CloudBackupRunOnNetworkTask.NetworkTaskContext networkTaskContext, AppRestoreInfo appRestoreInfo, File outputDir, File tempDir) {
        super(networkTaskContext);
        this.mAppRestoreInfo = appRestoreInfo;
        this.mOutputDir = outputDir;
        this.mTempDir = tempDir;
        // The zip path is fixed at construction, inside tempDir, under the BackupFileNames name
        // for "icon".
        this.mIconZipFile = new File(tempDir, BackupFileNames.getFileName("icon"));
    }

    @Override
    protected BaseDownloader createIconFileDownloader() throws BaseDownloader.CreateDownloaderFailedException {
        return BaseDownloader.createApkDownloader(this.mAppRestoreInfo);
    }

    @Override
    protected File getDownloadIconFile() {
        return this.mIconZipFile;
    }

    @Override
    protected boolean getIsBackground() {
        // Always reports a foreground download, whatever the caller's context.
        return false;
    }

    @Override
    protected void onFinish(boolean isBreak) {
        super.onFinish(isBreak);
        try {
            // Clearing the temp dir removes the downloaded zip. A failure is only logged.
            FileUtils.clearDir(this.mTempDir);
        } catch (IOException e) {
            Logger.warn("clear data dir failed, IGNORE. ");
        }
    }

    @Override
    protected void onPostDownloadIcon() throws IOException {
        DirPacker.unzip(this.mIconZipFile, this.mOutputDir);
    }

    @Override
    protected void onPreDownloadIcon() throws IOException {
        // The output dir is emptied as well, so icons left from an earlier run are gone before the
        // new ones are unpacked.
        this.mOutputDir.mkdirs();
        this.mTempDir.mkdirs();
        FileUtils.clearDir(this.mOutputDir);
        FileUtils.clearDir(this.mTempDir);
    }
}
