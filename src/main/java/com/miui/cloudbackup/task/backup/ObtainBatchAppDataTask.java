/*
 * Packs a batch of an app's data files into one tar archive and hands it off for upload. Steps run
 * in the order PREPARE, COMPRESS_FILE, DISPATCH_UPLOAD. PREPARE resets the task cache and picks a
 * tar path inside it. COMPRESS_FILE copies each source file through its region's operator into a
 * shared temp directory and appends it as a tar entry. DISPATCH_UPLOAD moves the tar into the
 * upload cache and publishes an AppDataDirUploadMeta, either on the in-memory queue or as a
 * serialized line in the persistence file that DispatchUploadAppDataTask reads. Files whose copy
 * yields no result are skipped, and other failures break the task.
 */
package com.miui.cloudbackup.task.backup;

import fetch.FetchedFile;
import stats.SpeedRecorder;

import common.BackupFileNames;
import restorehelper.DownloadCacheFiles;
import files.FileStatsReporter;
import common.FileUtils;
import common.TaskCache;

import com.miui.cloudbackup.helper.AppDataOperator;
import com.miui.cloudbackup.helper.AppDataOperatorFactory;
import com.miui.cloudbackup.infos.appdata.AppDataDirUploadMeta;
import com.miui.cloudbackup.infos.appdata.AppDataFileInfo;
import com.miui.cloudbackup.infos.appdata.AppDataPath;
import com.miui.cloudbackup.infos.appdata.AppDataRegion;
import com.miui.cloudbackup.infos.appdata.AppDataUploadMeta;
import com.miui.cloudbackup.infos.appdata.BatchScanResult;
import com.miui.cloudbackup.infos.appdata.PersistenceFileHandler;
import com.miui.cloudbackup.task.CloudBackupTask;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.LinkedBlockingQueue;

import org.apache.commons.compress.archivers.tar.TarArchiveEntry;
import org.apache.commons.compress.archivers.tar.TarArchiveOutputStream;

import libcore.io.IoUtils;
import logging.Logger;

import backupinfo.BackupFileInfo;

public class ObtainBatchAppDataTask extends ObtainAppDataTask {

    /**
     * The tar is created in, and later moved to, the cache directory for this region, regardless
     * of each source file's own region.
     */
    private static final AppDataRegion TAR_FILE_REGION = AppDataRegion.EXTERNAL;

    public static class ObtainBatchAppDataTaskStep extends ObtainAppDataTaskStep {

        private ObtainBatchAppDataTaskStep(String name) {
            super(name);
        }

        public static final ObtainBatchAppDataTaskStep PREPARE = new ObtainBatchAppDataTaskStep("PREPARE");

        public static final ObtainBatchAppDataTaskStep COMPRESS_FILE = new ObtainBatchAppDataTaskStep("COMPRESS_FILE");

        public static final ObtainBatchAppDataTaskStep DISPATCH_UPLOAD = new ObtainBatchAppDataTaskStep("DISPATCH_UPLOAD");

    }

    private final SpeedRecorder mMoveSpeedRecorder;
    private final SpeedRecorder mCompressSpeedRecorder;


    private final String mPackageName;

    private final List<AppDataFileInfo> mSourceFileInfoList;

    private final boolean mUploadAppDataAhead;

    private final TaskCache mTaskCache;

    private final TaskCache mUploadDirCache;

    private final PersistenceFileHandler mUploadMetaPersistHandler;
    private final LinkedBlockingQueue<AppDataUploadMeta> mUploadMetaQueue;

    private final long mSizeTotal;

    /**
     * Set from the number of scanned source files, not from how many were actually fetched.
     */
    private volatile int mBackupFileCount;

    private File mTarFile;

    /**
     * Holds only files that were fetched successfully. It is created in prepare, so compress and
     * dispatch rely on that step running first, and it is set to null in onFinish.
     */
    private List<AppDataFileInfo> mLocalFileInfoList;

    public ObtainBatchAppDataTask(TaskContext context,
                                  BatchScanResult batchScanResult,
                                  TaskCache taskCache,
                                  TaskCache uploadDirCache,
                                  PersistenceFileHandler uploadMetaPersistHandler,
                                  LinkedBlockingQueue<AppDataUploadMeta> uploadMetaQueue,
                                  boolean uploadAppDataAhead) {
        super(context);
        mPackageName = batchScanResult.name;
        mSourceFileInfoList = new ArrayList<>(batchScanResult.fileInfos);
        mTaskCache = taskCache;
        mUploadDirCache = uploadDirCache;
        mUploadMetaPersistHandler = uploadMetaPersistHandler;
        mUploadMetaQueue = uploadMetaQueue;
        mUploadAppDataAhead = uploadAppDataAhead;
        mSizeTotal = calculateLength(mSourceFileInfoList);
        mBackupFileCount = mSourceFileInfoList.size();
        mMoveSpeedRecorder = new SpeedRecorder("move_file_speed");
        mCompressSpeedRecorder = new SpeedRecorder("compress_file_speed");
    }

    /**
     * Copies and archives files one at a time. Each fetch recreates the same temp directory, so
     * the current entry must be fully written into the tar before the next fetch replaces it.
     */
    private void doCompress() {
     TarArchiveOutputStream tarOutputStream = null;
        try {
            Logger.info("start compress files, size: " + mSourceFileInfoList.size());
            tarOutputStream = new TarArchiveOutputStream(new FileOutputStream(mTarFile));
            tarOutputStream.setLongFileMode(TarArchiveOutputStream.LONGFILE_POSIX);
            for (AppDataFileInfo appDataFileInfo : mSourceFileInfoList) {
                mMoveSpeedRecorder.start();
                FetchedFile fetchedFile = fetchFile(appDataFileInfo.path, 0);
                // The move recorder counts the scanned size even when the fetch returns null,
                // while the compress recorder below is only fed for files that were fetched.
                mMoveSpeedRecorder.addSize(appDataFileInfo.fileInfo.size);
                mMoveSpeedRecorder.stop();
                if (fetchedFile == null) {
                    // 该文件拷贝失败
                    continue;
                }

                FileStatsReporter.reportFileTransfer(fetchedFile.fileInfo.path.getEncoded(), fetchedFile.fileInfo.fileInfo.name, fetchedFile.fileInfo.fileInfo.size);

                mLocalFileInfoList.add(fetchedFile.fileInfo);

                mCompressSpeedRecorder.start();
                mCompressSpeedRecorder.addSize(appDataFileInfo.fileInfo.size);
                FileInputStream fileInputStream = null;
                try {
                    File tempFile = new File(fetchedFile.path);

                    // The entry is named by the encoded app data path rather than by the temp
                    // file's name, which is the same for every file.
                    TarArchiveEntry tarEntry = (TarArchiveEntry) tarOutputStream.createArchiveEntry(tempFile, fetchedFile.fileInfo.path.getEncoded());
                    tarOutputStream.putArchiveEntry(tarEntry);

                    fileInputStream = new FileInputStream(tempFile);
                    byte[] buffer = new byte[4096];
                    int len;
                    while ((len = fileInputStream.read(buffer)) != -1) {
                        tarOutputStream.write(buffer, 0, len);
                    }

                    tarOutputStream.closeArchiveEntry();
                } finally {
                    if (fileInputStream != null) {
                        IoUtils.closeQuietly(fileInputStream);
                    }
                }
                mCompressSpeedRecorder.stop();
            }

            // 正常关闭失败时不再重复关闭
            TarArchiveOutputStream finishedStream = tarOutputStream;
            tarOutputStream = null;
            finishedStream.close();
            // Speeds are reported only after a successful close, so a batch that breaks leaves
            // them unreported.
            mMoveSpeedRecorder.report();
            mCompressSpeedRecorder.report();

        } catch (AppDataOperator.OperateFailedException e) {
            breakTaskByException(e);
        } catch (IOException e) {
            breakTaskByException(e);
        } catch (InterruptedException e) {
            breakTaskByException(e);
        } catch (AppDataOperator.FileChangedException e) {
            breakTaskByException(e);
        } finally {
            // Non-null only when an exception left the stream open before the normal close.
            if (tarOutputStream != null) {
                IoUtils.closeQuietly(tarOutputStream);
            }
        }
    }

    /**
     * Copies one app data file into the region's task cache under a subdirectory named temp, which
     * is recreated first. The returned FetchedFile points at that temp path itself. A copy that
     * produces no result is logged, reported as a failure and turned into null so the caller skips
     * the file, while other operator errors propagate.
     */
    private FetchedFile doFetchFile(AppDataPath appDataPath) throws AppDataOperator.FileChangedException, IOException, AppDataOperator.OperateFailedException, InterruptedException {
        File taskFileDir = mTaskCache.getDir(appDataPath.region);
        AppDataOperator appDataOperator = AppDataOperatorFactory.getOperator(appDataPath.region);
        File tempDir = new File(taskFileDir, "temp");
        FileUtils.recreateDir(tempDir);

        try {
            appDataOperator.copyAppData(
                    getContext(),
                    appDataPath.toFile(getContext(), mPackageName).getPath(),
                    taskFileDir.getPath(),
                    "temp",
                    getContext().getPackageName(),
                    504,
                    true);
        } catch (AppDataOperator.OperateNoResultException e) {
            Logger.warn("move data failed, IGNORE. ", e);
            FileStatsReporter.reportFailure(appDataPath.getEncoded(), e);
            return null;
        }

        File fetchResultFile = tempDir;
        BackupFileInfo backupFileInfo = BackupFileInfo.BackupFileInfoFactory.create(fetchResultFile.getPath());
        AppDataFileInfo appDataFileInfo = new AppDataFileInfo(appDataPath, backupFileInfo);
        return new FetchedFile(fetchResultFile.getPath(), appDataFileInfo);
    }

    /**
     * Retries only when the file changed during copying. tryCount starts at 0 and the exception is
     * rethrown once it reaches 3, so one call makes at most four attempts: 0, 1, 2 and 3.
     */
    private FetchedFile fetchFile(AppDataPath appDataPath, int tryCount) throws AppDataOperator.FileChangedException, IOException, AppDataOperator.OperateFailedException, InterruptedException {
        try {
            return doFetchFile(appDataPath);
        } catch (AppDataOperator.FileChangedException e) {
            Logger.warn("fetch file has been changed " + appDataPath.getEncoded());
            if (tryCount >= 3) {
                throw e;
            } else {
                return fetchFile(appDataPath, tryCount + 1);
            }
        }
    }

    private void dispatchUpload() {
        // With no fetched files, the tar is neither moved nor published and stays in the task
        // cache, which onFinish clears.
        if (mLocalFileInfoList.isEmpty()) {
            return;
        }
        try {
            BackupFileInfo tarFileInfo = BackupFileInfo.BackupFileInfoFactory.create(mTarFile.getPath());
            // The destination path inside the upload cache is derived from the tar's file info.
            File targetFile = DownloadCacheFiles.fileFor(mUploadDirCache.getDir(TAR_FILE_REGION), tarFileInfo);
            FileUtils.ensureDir(targetFile.getParentFile());

            // renameTo returns false instead of throwing, so the failure is turned into an
            // IOException to break the task.
            if (!mTarFile.renameTo(targetFile)) {
                throw new IOException("move temp file failed.");
            }


            AppDataDirUploadMeta appDataDirUploadMeta = new AppDataDirUploadMeta(mPackageName, targetFile.getPath(), tarFileInfo, mLocalFileInfoList);
            // When uploading ahead, offer puts the meta straight on the queue without blocking. If
            // ahead is off or the queue is full, the meta is written as a line to the persistence
            // file instead, from which DispatchUploadAppDataTask later reads it.
            if (mUploadAppDataAhead && mUploadMetaQueue.offer(appDataDirUploadMeta)) {
                // do nothing
            } else {
                mUploadMetaPersistHandler.writeLine(AppDataUploadMeta.serialize(appDataDirUploadMeta));
            }
        } catch (IOException e) {
            breakTaskByException(e);
        } catch (AppDataUploadMeta.TransformFailedException e) {
            breakTaskByException(e);
        } catch (PersistenceFileHandler.FileHandleErrorException e) {
            breakTaskByException(e);
        }
    }

    private long calculateLength(final List<AppDataFileInfo> fileInfos) {
        long totalSize = 0;
        for (AppDataFileInfo fileInfo : fileInfos) {
            totalSize += fileInfo.fileInfo.size;
        }
        return totalSize;
    }

    public int getBackupFileCount() {
        return mBackupFileCount;
    }

    @Override
    protected void onFinish(boolean isStopped) {
        super.onFinish(isStopped);
        // Releases the file lists and clears the task cache whether the task finished or was
        // stopped.
        mSourceFileInfoList.clear();
        mLocalFileInfoList = null;
        mTaskCache.clear();
    }

    @Override
    protected RunTaskStep runTaskAtStep(RunTaskStep currentStep) {
        if (currentStep == null) {
            return ObtainBatchAppDataTaskStep.PREPARE;
        }
        if (ObtainBatchAppDataTaskStep.PREPARE == currentStep) {
            prepare();
            return ObtainBatchAppDataTaskStep.COMPRESS_FILE;
        }
        if (ObtainBatchAppDataTaskStep.COMPRESS_FILE == currentStep) {
            doCompress();
            return ObtainBatchAppDataTaskStep.DISPATCH_UPLOAD;
        }
        if (ObtainBatchAppDataTaskStep.DISPATCH_UPLOAD == currentStep) {
            dispatchUpload();
            // finish
            return null;
        }
        throw new IllegalStateException("should not reach here");
    }

    /**
     * Resets the task cache before choosing the tar path inside it, and starts the empty list of
     * fetched files that compress fills.
     */
    private void prepare() {
        try {
            mTaskCache.reset();
        } catch (IOException e) {
            breakTaskByException(e);
        }
        String tempName = BackupFileNames.create("batch");
        mTarFile = new File(mTaskCache.getDir(TAR_FILE_REGION), tempName);
        mLocalFileInfoList = new ArrayList<>();
    }

    @Override
    public long getTotalSize() {
        return 0;
    }
}
