/*
 * Chooses and builds the object that fetches one backed-up file to a local path. The static
 * factories read restore data and return either a downloader for a public URI or one for a
 * personal cloud file, which is named by device id, file id and backup id. Callers then invoke
 * syncDownload, which blocks until the file is written, reports progress through DownloadListener
 * and signals failure with the nested exception types.
 */
package com.miui.cloudbackup.task.download;

import android.content.Context;
import android.net.Uri;
import android.text.TextUtils;

import com.miui.cloudbackup.server.transport.CloudBackupNetwork;

import java.io.File;

import logging.Logger;

import restoreinfo.AppRestoreInfo;
import restoreinfo.CloudInfo;

/**
 * 下载文件对象基类
 */
public abstract class BaseDownloader {
    /**
     * Two seconds, the same spacing the subclasses write as a 2000 literal for throttling and
     * polling progress.
     */
    public static final long DOWNLOAD_PROGRESS_UPDATE_INTERVAL = 2000L;

    /**
     * A public resource wins when both flags hold, since it is checked first. With neither flag
     * set the method logs and throws instead of returning null.
     */
    public static BaseDownloader createApkDownloader(AppRestoreInfo appInfo) throws CreateDownloaderFailedException {
        if (appInfo.isPublicResource()) {
            return new PublicResourceDownloader(Uri.parse(appInfo.publicResource.uri));
        }
        if (appInfo.isPersonalCloud()) {
            CloudInfo cloudInfo = appInfo.cloud;
            return new PersonalCloudDownloader(cloudInfo.deviceId, cloudInfo.fileId, cloudInfo.backupId);
        }
        Logger.warn(appInfo + " -> apk downloader NULL");
        throw new CreateDownloaderFailedException("create apk downloader failed with data: " + appInfo);
    }

    /**
     * Takes fileId before deviceId, unlike the constructor, so the call reorders the arguments.
     */
    public static BaseDownloader createAppDataDownloader(String fileId, String deviceId, long backupId) {
        return new PersonalCloudDownloader(deviceId, fileId, backupId);
    }

    public static BaseDownloader createIconDownloader(AppRestoreInfo appRestoreInfo) throws CreateDownloaderFailedException {
        // appRestoreInfo.cloud must be non-null because it is read before any check. A null or
        // empty iconFileId leads to the exception.
        if (!TextUtils.isEmpty(appRestoreInfo.cloud.iconFileId)) {
            CloudInfo cloudInfo = appRestoreInfo.cloud;
            return new PersonalCloudDownloader(cloudInfo.deviceId, cloudInfo.iconFileId, cloudInfo.backupId);
        }
        Logger.warn(appRestoreInfo + " -> icon downloader NULL");
        throw new CreateDownloaderFailedException("create icon downloader failed with data: " + appRestoreInfo);
    }

    public abstract void syncDownload(Context context, CloudBackupNetwork cloudBackupNetwork, DownloadListener downloadListener, File file, boolean isBackground, boolean isV1) throws CloudBackupNetwork.NetworkNotAvailableException, TransferException, InterruptedException;

    /**
     * 下载进度监听接口
     */
    public interface DownloadListener {
        void onProgress(long downloaded, long total);
    }

    public static class CreateDownloaderFailedException extends Exception {
        public CreateDownloaderFailedException(String message) {
            super(message);
        }
    }

    public static class TransferException extends Exception {
        public TransferException(String message) {
            super(message);
        }

        public TransferException(Throwable cause) {
            super(cause);
        }
    }
}
