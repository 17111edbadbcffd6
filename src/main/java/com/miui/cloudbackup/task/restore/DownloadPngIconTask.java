/*
 * Downloads an app icon as a single file, supplying DownloadIconTask with the icon downloader for
 * the given restore info, the target file and the background flag.
 */
package com.miui.cloudbackup.task.restore;

import com.miui.cloudbackup.task.CloudBackupRunOnNetworkTask;
import com.miui.cloudbackup.task.download.BaseDownloader;

import java.io.File;

import restoreinfo.AppRestoreInfo;

public class DownloadPngIconTask extends DownloadIconTask {
    private final AppRestoreInfo mAppRestoreInfo;
    private final File mIconFile;
    private final boolean mIsBackground;

    public DownloadPngIconTask(CloudBackupRunOnNetworkTask.NetworkTaskContext networkTaskContext, AppRestoreInfo appRestoreInfo, File iconFile, boolean isBackground) {
        super(networkTaskContext);
        this.mAppRestoreInfo = appRestoreInfo;
        this.mIconFile = iconFile;
        this.mIsBackground = isBackground;
    }

    @Override
    protected BaseDownloader createIconFileDownloader() throws BaseDownloader.CreateDownloaderFailedException {
        // Uses createIconDownloader, while the zip variant uses createApkDownloader.
        return BaseDownloader.createIconDownloader(this.mAppRestoreInfo);
    }

    @Override
    protected File getDownloadIconFile() {
        return this.mIconFile;
    }

    @Override
    protected boolean getIsBackground() {
        return this.mIsBackground;
    }

    @Override
    protected void onPostDownloadIcon() {
    }

    @Override
    protected void onPreDownloadIcon() {
    }
}
