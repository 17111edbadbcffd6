/*
 * Downloads a file from a public URI through the system download manager, then polls the task
 * every two seconds until it succeeds or fails, blocking the caller in the meantime. The task id
 * lives on the instance: the first call enqueues a task, and a later call after a network pause
 * resumes that same task. Progress is forwarded while the task runs. One failure with reason 470
 * is retried with a fresh task.
 */
package com.miui.cloudbackup.task.download;

import android.app.DownloadManager;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

import com.miui.cloudbackup.manager.NetworkManager;
import com.miui.cloudbackup.server.transport.CloudBackupNetwork;

import java.io.File;

import miui.cloud.app.MiuiSystemDownloadManager;

import logging.Logger;

import libcore.io.IoUtils;

/**
 * 用于下载公共资源的下载器对象
 */
public class PublicResourceDownloader extends BaseDownloader {
    private static final String TAG = "PublicResourceDownloader";
    // 下载地址
    private final Uri mDownloadUri;
    // 是否已经重试过
    private boolean mIsDownloadFileNotExsitRetried = false;
    // 下载任务id
    private Long mTaskId;

    public PublicResourceDownloader(Uri uri) {
        mDownloadUri = uri;
    }

    /**
     * 创建 Android 下载系统所需的请求
     * @param network    网络对象
     * @param file    要下载的文件
     * @return    下载任务的请求对象
     */
    private DownloadManager.Request createRequest(CloudBackupNetwork network, File file) throws TransferException {
        // 使用下载 URI 创建下载请求对象
        DownloadManager.Request request;
        // The Request constructor rejects URIs it cannot handle with IllegalArgumentException,
        // which is wrapped so callers see only TransferException.
        try {
            request = new DownloadManager.Request(mDownloadUri);
        } catch (IllegalArgumentException e) {
            // 如果参数不合法，抛出 TransferException 异常
            throw new TransferException(e);
        }
        // 应用网络请求参数
        network.applyRequestConstraints(request);
        // 设置下载描述
        request.setDescription(file.getName());
        // 设置下载通知可见性
        request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_HIDDEN);
        // 设置在下载界面是否可见
        request.setVisibleInDownloadsUi(false);
        // 设置下载文件的存储路径
        request.setDestinationUri(Uri.parse("file://" + file.getAbsolutePath()));
        return request;
    }

    /**
     * 公共资源下载通过这个来查询任务信息
     * @param miuiSystemDownloadManager    下载管理器
     * @return    下载任务的查询结果
     */
    private Cursor getQueryCursor(MiuiSystemDownloadManager miuiSystemDownloadManager) {
        // 创建查询对象
        DownloadManager.Query query = new DownloadManager.Query();
        // 根据任务id过滤
        query.setFilterById(mTaskId);
        // 执行查询
        Cursor cursor = miuiSystemDownloadManager.query(query);
        // Returns null, after closing the cursor, both when the query gives no cursor and when no
        // row matches mTaskId. A non-null result is already on its first row, and the caller must
        // close it.
        if (cursor == null || !cursor.moveToFirst()) {
            IoUtils.closeQuietly(cursor);
            return null;
        }
        return cursor;
    }

    private void startDownload(CloudBackupNetwork cloudBackupNetwork, File file, MiuiSystemDownloadManager miuiSystemDownloadManager) throws TransferException {
        String absolutePath = file.getAbsolutePath();
        // 如果任务没有下载id则创建一个下载请求
        if (mTaskId == null) {
            // mTaskId is null on the first call and after a 470 retry clears it, so both paths
            // enqueue a new request.
            DownloadManager.Request request = createRequest(cloudBackupNetwork, file);
            mTaskId = miuiSystemDownloadManager.enqueue(request);
            Logger.info(TAG, "force Download " + absolutePath + ": task id = " + mTaskId + ", url = " + mDownloadUri);
            // 强制下载
            miuiSystemDownloadManager.forceDownloadIfSupport(new long[]{mTaskId});
            return;
        }
        // 恢复下载任务的执行
        Logger.info(TAG, "resume Download " + absolutePath + ": task id = " + mTaskId + ", url = " + mDownloadUri);
        // Reached when an earlier call left a task id, for example one that was paused after the
        // network was lost.
        miuiSystemDownloadManager.resumeDownload(new long[]{mTaskId});
    }

    @Override
    public void syncDownload(Context context, CloudBackupNetwork cloudBackupNetwork, DownloadListener downloadListener, File file, boolean isBackground, boolean isV1) throws CloudBackupNetwork.NetworkNotAvailableException, TransferException, InterruptedException {
        // 获取下载管理器
        MiuiSystemDownloadManager miuiSystemDownloadManager = MiuiSystemDownloadManager.get(context);
        // 开始下载
        startDownload(cloudBackupNetwork, file, miuiSystemDownloadManager);
        // 获取下载文件路径
        String absolutePath = file.getAbsolutePath();
        Cursor cursor = null;
        while (true) {
            // The sleep comes before each query, so even a fast download is seen only after at
            // least two seconds. An interrupt here ends the method with InterruptedException.
            Thread.sleep(2000L);
            try {
                // 查询当前下载任务的状态和进度信息
                cursor = getQueryCursor(miuiSystemDownloadManager);
                if (cursor == null) {
                    throw new TransferException("failed to download : " + absolutePath + ", fail reason: cursor null, unknown error");
                }
                // 获取下载状态
                int status = cursor.getInt(cursor.getColumnIndex("status"));
                // 获取下载失败原因
                int reason = cursor.getInt(cursor.getColumnIndex("reason"));
                // Status 2 reports progress, 8 returns and 16 fails or retries. Any other status
                // just loops to the next poll.
                if (status != 2) {
                    if (status == 8) {
                        Logger.debug("successful download : " + absolutePath);
                        return;
                    } else if (status == 16) {
                        // Only the first reason 470 is retried. Any other reason, or a second 470,
                        // throws.
                        if (reason != 470 || mIsDownloadFileNotExsitRetried) {
                            throw new TransferException("failed to download : " + file.getAbsolutePath() + ", fail reason: " + reason + ", url = " + mDownloadUri);
                        }
                        Logger.info(TAG, "failed to download " + absolutePath + " due to 470 error - Retry");
                        // Clearing mTaskId makes startDownload enqueue a fresh request rather than
                        // resume the failed task.
                        mTaskId = null;
                        startDownload(cloudBackupNetwork, file, miuiSystemDownloadManager);
                        mIsDownloadFileNotExsitRetried = true;
                    }
                } else if (downloadListener != null) {
                    // 下载进度
                    long bytesSoFar = cursor.getLong(cursor.getColumnIndex("bytes_so_far"));
                    // 获取文件总大小
                    long totalSize = cursor.getLong(cursor.getColumnIndex("total_size"));
                    downloadListener.onProgress(Math.min(bytesSoFar, totalSize), totalSize);
                }
                // 检查网络，不可用时抛出异常
                NetworkManager.getInstance().attachNetwork(cloudBackupNetwork);
            } catch (CloudBackupNetwork.NetworkNotAvailableException e) {
                // 网络不可用时暂停下载任务
                miuiSystemDownloadManager.pauseDownload(new long[]{mTaskId});
                // The network check runs at the end of every poll. On failure the task is paused
                // under its id rather than removed, so a later call on this instance resumes it.
                throw e;
            } finally {
                // Closes each iteration's cursor, also when an exception leaves the loop.
                IoUtils.closeQuietly(cursor);
            }
        }
    }
}
