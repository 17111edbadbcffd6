/*
 * Downloads one personal cloud file by passing its ids to SfsUploadHelper.download with the target
 * file's absolute path, and turns that helper's transfer exception into TransferException.
 */
package com.miui.cloudbackup.task.download;

import transfer.SfsUploadHelper;

import android.content.Context;
import android.os.SystemClock;

import cn.kuaipan.android.kss.transferclient.exception.SFSFileTransferException;

import com.miui.cloudbackup.server.transport.CloudBackupNetwork;

import java.io.File;

/**
 * 下载个人云端数据文件的对象
 */
public class PersonalCloudDownloader extends BaseDownloader {
    private final String mDeviceId;
    private final String mFileId;
    private final long mBackupId;

    public PersonalCloudDownloader(String deviceId, String fileId, long backupId) {
        mDeviceId = deviceId;
        mFileId = fileId;
        mBackupId = backupId;
    }

    @Override
    public void syncDownload(Context context, CloudBackupNetwork cloudBackupNetwork, DownloadListener downloadListener, File file, boolean isBackground, boolean isV1) throws CloudBackupNetwork.NetworkNotAvailableException, TransferException, InterruptedException {
        SfsUploadHelper.ProgressListener progressListener = null;
        if (downloadListener != null) {
            // 创建文件下载和网络传输的进度监听器
            progressListener = new SfsUploadHelper.ProgressListener() {
                // Starts at -2001 so the first callback always passes: elapsed time is never
                // negative, so the difference is at least 2001, which is more than 2000. Example:
                // calls at 0, 1500 and 2500 ms fire, skip, then fire. A call with current >= total
                // always fires.
                private long mSendTimeStamp = -2001;

                @Override
                public void onProgress(long current, long total) {
                    // 限制回调频率，传输完成时总是回调
                    if (SystemClock.elapsedRealtime() - mSendTimeStamp > 2000L || current >= total) {
                        // 回调监听器的onProgress方法
                        downloadListener.onProgress(Math.min(current, total), total);
                        // The timestamp is taken after the listener returns, so a slow listener
                        // pushes the next allowed callback later.
                        mSendTimeStamp = SystemClock.elapsedRealtime();
                    }
                }
            };
        }
        // isBackground and isV1 pass through unchanged, and the Context parameter is not used
        // here.
        try {
            // 使用SfsUploadHelper的下载方法下载文件
            SfsUploadHelper.download(cloudBackupNetwork, progressListener, file.getAbsolutePath(), mFileId, mDeviceId, mBackupId, isBackground, isV1);
        } catch (SFSFileTransferException e) {
            // 如果下载失败则抛出异常
            throw new TransferException(e);
        }

    }
}
