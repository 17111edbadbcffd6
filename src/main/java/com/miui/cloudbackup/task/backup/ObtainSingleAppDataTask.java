/*
 * Moves one app-data file found by a scan into the upload area and announces it for upload.
 * runTaskAtStep chains three steps. FETCH_FILE copies the source into a "temp" file in the task
 * cache and retries when the source changes during the copy. PREPARE_UPLOAD builds the file info
 * (hash and size) from that copy. DISPATCH_UPLOAD renames the copy into the upload directory
 * cache. It then either queues its meta for early upload or writes the meta to the persistence
 * file. The fields mLocalFilePath and mAppDataInfo carry the results from one step to the next.
 */
package com.miui.cloudbackup.task.backup;

import stats.SpeedRecorder;

import restorehelper.DownloadCacheFiles;
import files.FileStatsReporter;
import common.FileUtils;
import common.TaskCache;

import backupinfo.BackupFileInfo;

import com.miui.cloudbackup.helper.AppDataOperator;
import com.miui.cloudbackup.helper.AppDataOperatorFactory;
import com.miui.cloudbackup.infos.appdata.AppDataFileInfo;
import com.miui.cloudbackup.infos.appdata.AppDataFileUploadMeta;
import com.miui.cloudbackup.infos.appdata.AppDataUploadMeta;
import com.miui.cloudbackup.infos.appdata.PersistenceFileHandler;
import com.miui.cloudbackup.infos.appdata.SingleScanResult;
import com.miui.cloudbackup.task.CloudBackupTask;

import java.io.File;
import java.io.IOException;
import java.util.concurrent.LinkedBlockingQueue;

import logging.Logger;

public class ObtainSingleAppDataTask extends ObtainAppDataTask {

    public static class ObtainSingleAppDataTaskStep extends ObtainAppDataTaskStep {
        private ObtainSingleAppDataTaskStep(String label) {
            super(label);
        }

        // 从源目录读取文件
        public static final ObtainSingleAppDataTaskStep FETCH_FILE =
                new ObtainSingleAppDataTaskStep("FETCH_FILE");

        // 准备上传（生成备份文件信息）
        public static final ObtainSingleAppDataTaskStep PREPARE_UPLOAD =
                new ObtainSingleAppDataTaskStep("PREPARE_UPLOAD");

        // 分发上传（把生成的备份文件信息丢到上传队列）
        public static final ObtainSingleAppDataTaskStep DISPATCH_UPLOAD =
                new ObtainSingleAppDataTaskStep("DISPATCH_UPLOAD");
    }

    private final String mPackageName;
    private final AppDataFileInfo mSourceAppDataInfo;
    /**
     * Per-task scratch space; it is reset on each fetch attempt and cleared in onFinish.
     */
    private final TaskCache mTaskCache;
    /**
     * Gives the per-region directory where the fetched file ends up for upload.
     */
    private final TaskCache mUploadDirCache;
    private final PersistenceFileHandler mUploadMetaPersistHandler;
    private final LinkedBlockingQueue<AppDataUploadMeta> mUploadMetaQueue;
    /**
     * When false, the queue is never used and every meta goes to the persistence file.
     */
    private final boolean mUploadAppDataAhead;

    /**
     * Measures each fetch attempt; it is reset at the start of every attempt.
     */
    private final SpeedRecorder mMoveSpeedRecorder;
    /**
     * Set by doFetchFile before the copy starts, then read by prepareUpload and dispatchUpload.
     */
    private String mLocalFilePath;
    /**
     * Set by prepareUpload and read by dispatchUpload, so it is null unless PREPARE_UPLOAD ran.
     */
    private AppDataFileInfo mAppDataInfo;

    public ObtainSingleAppDataTask(
        TaskContext context,
        SingleScanResult singleScanResult,
        TaskCache taskCache,
        TaskCache uploadDirCache,
        PersistenceFileHandler uploadInfoPersistFileHandler,
        LinkedBlockingQueue<AppDataUploadMeta> uploadMetaQueue,
        boolean uploadAppDataAhead) {

        super(context);

        mPackageName = singleScanResult.name;
        mSourceAppDataInfo = singleScanResult.fileInfo;
        mTaskCache = taskCache;
        mUploadDirCache = uploadDirCache;
        mUploadMetaPersistHandler = uploadInfoPersistFileHandler;
        mUploadMetaQueue = uploadMetaQueue;
        mUploadAppDataAhead = uploadAppDataAhead;

        mMoveSpeedRecorder = new SpeedRecorder("move_file_speed");
    }

    private void dispatchUpload() {
        try {
            // The target path is derived from the source region and the new file info, so files
            // with different content get separate paths.
            final File uploadFile =
                    DownloadCacheFiles.fileFor(
                            mUploadDirCache.getDir(mAppDataInfo.path.region), mAppDataInfo.fileInfo);
            FileUtils.ensureDir(uploadFile.getParentFile());
            File tempFile = new File(mLocalFilePath);
            // The temp copy is moved rather than copied, so the fetched data exists only at the
            // upload path afterwards.
            if (!tempFile.renameTo(uploadFile)) {
                throw new IOException("move temp file failed.");
            }

            final AppDataFileUploadMeta appDataFileUploadMeta =
                    new AppDataFileUploadMeta(
                            mPackageName,
                            uploadFile.getPath(),
                            mAppDataInfo.fileInfo,
                            mAppDataInfo.path);

            // 如果开启了预传，则先放进队列。
            if (!mUploadAppDataAhead || !mUploadMetaQueue.offer(appDataFileUploadMeta)) {
                // Example: if early upload is off, offer is never tried and the meta is persisted.
                // If it is on and the queue accepts the meta, nothing is written. If the queue
                // refuses it, the meta is persisted instead.
                mUploadMetaPersistHandler.writeLine(AppDataUploadMeta.serialize(appDataFileUploadMeta));
            }
        } catch (IOException e) {
            breakTaskByException(e);
        } catch (AppDataUploadMeta.TransformFailedException e) {
            breakTaskByException(e);
        } catch (PersistenceFileHandler.FileHandleErrorException e) {
            breakTaskByException(e);
        }
    }

    // 源文件在拉取过程中被修改时重试，最多重试 3 次。
    private boolean fetchFile(int retryTimes) {
        // Reset comes first, so only the timing of the current attempt counts.
        mMoveSpeedRecorder.reset();
        mMoveSpeedRecorder.start();
        boolean result;
        try {
            result = doFetchFile();
        } catch (AppDataOperator.OperateFailedException e) {
            breakTaskByException(e);
            result = false;
        } catch (InterruptedException e) {
            breakTaskByException(e);
            result = false;
        } catch (IOException e) {
            breakTaskByException(e);
            result = false;
        } catch (AppDataOperator.FileChangedException e) {
            Logger.warn("fetch file has been changed " + mSourceAppDataInfo.path.getEncoded());
            // Trace: attempts run with retryTimes 0, 1, 2 and 3. A change seen at 3 breaks the
            // task, so there are at most four attempts. The recursive result is returned directly,
            // skipping this frame's addSize and stop.
            if (retryTimes < 3) {
                return fetchFile(retryTimes + 1);
            } else {
                breakTaskByException(e);
                result = false;
            }
        }
        // The source size from the scan is recorded, not the number of bytes actually copied.
        mMoveSpeedRecorder.addSize(mSourceAppDataInfo.fileInfo.size);
        mMoveSpeedRecorder.stop();
        return result;
    }

    private boolean doFetchFile() throws
            AppDataOperator.OperateFailedException, InterruptedException, IOException,
            AppDataOperator.FileChangedException {
        // 重复抓取需要清理 cache
        mTaskCache.reset();

        // 把备份文件从源文件地址 copy 到 cache dir 的 temp 下
        final File fetchFilePath = mTaskCache.getDir(mSourceAppDataInfo.path.region);
        final File tempFile = new File(fetchFilePath, "temp");

        FileUtils.delete(tempFile);
        // Set before the copy, so the path is known even when the copy fails.
        mLocalFilePath = tempFile.getPath();
        Logger.info("start fetch files, path: " + mSourceAppDataInfo.path);

        AppDataOperator appDataOperator =
                AppDataOperatorFactory.getOperator(mSourceAppDataInfo.path.region);
        try {
            // Copies into fetchFilePath under the name "temp", so the result lands at the path
            // just stored in mLocalFilePath.
            appDataOperator.copyAppData(
                    getContext(),
                    mSourceAppDataInfo.path.toFile(getContext(), mPackageName).getPath(),
                    fetchFilePath.getPath(),
                    "temp",
                    getContext().getPackageName(),
                    504,
                    true);
            return true;
        } catch (AppDataOperator.OperateNoResultException e) {
            // 拉取无结果时忽略该文件
            Logger.warn("move data failed, IGNORE. ", e);
            FileStatsReporter.reportFailure(mSourceAppDataInfo.path.getEncoded(), e);
            // Returning false makes FETCH_FILE end the task without PREPARE_UPLOAD or
            // DISPATCH_UPLOAD. The failure is reported but the task is not broken.
            return false;
        }
    }

    private void prepareUpload() {
        try {
            // Hash and size come from the fetched copy, not from the scan result.
            BackupFileInfo backupFileInfo = BackupFileInfo.BackupFileInfoFactory.create(mLocalFilePath);
            mAppDataInfo =
                    new AppDataFileInfo(
                            mSourceAppDataInfo.path,
                            backupFileInfo);
            FileStatsReporter.reportFileTransfer(
                    mAppDataInfo.path.getEncoded(),
                    mAppDataInfo.fileInfo.hash,
                    mAppDataInfo.fileInfo.size);
        } catch (IOException e) {
            breakTaskByException(e);
        }
    }

    @Override
    public long getTotalSize() {
        // Known from the scan before anything is fetched.
        return mSourceAppDataInfo.fileInfo.size;
    }

    @Override
    protected void onFinish(boolean broken) {
        super.onFinish(broken);

        mTaskCache.clear();
    }

    @Override
    protected RunTaskStep runTaskAtStep(RunTaskStep step) {
        if (step == null) {
            return ObtainSingleAppDataTaskStep.FETCH_FILE;
        } else if (ObtainSingleAppDataTaskStep.FETCH_FILE == step) {
            // False covers both an ignored no-result copy and a failure already passed to
            // breakTaskByException; in both cases no further step runs.
            boolean needPrepare = fetchFile(0);
            // 数据拉取正确才会进此分支
            return needPrepare ? ObtainSingleAppDataTaskStep.PREPARE_UPLOAD : null;
        } else if (ObtainSingleAppDataTaskStep.PREPARE_UPLOAD == step) {
            prepareUpload();
            return ObtainSingleAppDataTaskStep.DISPATCH_UPLOAD;
        } else if (ObtainSingleAppDataTaskStep.DISPATCH_UPLOAD == step) {
            dispatchUpload();
            return null;
        }  else {
            throw new IllegalStateException("should not reach here");
        }
    }
}
