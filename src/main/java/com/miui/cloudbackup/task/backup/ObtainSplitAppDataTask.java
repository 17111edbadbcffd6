/*
 * Copies one app's data file into a local cache, cuts it into pieces of at most 1 GiB and hands
 * each piece on for upload. runTaskAtStep drives the steps: PREPARE resets the task cache and
 * picks the cache directory, and FETCH_FILE copies the source into a file named temp there.
 * SPLIT_FILE and DISPATCH_UPLOAD then alternate, one piece per round, until splitFile reports no
 * more data. Between rounds a SplitRecord keeps the open input stream and the piece index. Each
 * piece is written to split_temp and then moved into the upload directory cache. Its metadata goes
 * to the shared in-memory queue when upload-ahead is on and the queue accepts it, and otherwise it
 * is appended to a persisted file.
 */
package com.miui.cloudbackup.task.backup;

import stats.SpeedRecorder;

import android.system.ErrnoException;
import android.system.Os;

import restorehelper.DownloadCacheFiles;
import files.FileStatsReporter;
import common.FileUtils;
import common.TaskCache;

import com.miui.cloudbackup.helper.AppDataOperator;
import com.miui.cloudbackup.helper.AppDataOperatorFactory;
import com.miui.cloudbackup.infos.appdata.AppDataFileInfo;
import com.miui.cloudbackup.infos.appdata.AppDataSplitUploadMeta;
import com.miui.cloudbackup.infos.appdata.AppDataUploadMeta;
import com.miui.cloudbackup.infos.appdata.PersistenceFileHandler;
import com.miui.cloudbackup.infos.appdata.SingleScanResult;
import com.miui.cloudbackup.task.CloudBackupTask;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.concurrent.LinkedBlockingQueue;

import libcore.io.IoUtils;
import logging.Logger;

import backupinfo.BackupFileInfo;

public class ObtainSplitAppDataTask extends ObtainAppDataTask {
    private final String mPackageName;
    private final AppDataFileInfo mSourceAppDataInfo;
    private final TaskCache mTaskCache;
    private final TaskCache mUploadDirCache;
    private final boolean mUploadAppDataAhead;
    private final PersistenceFileHandler mUploadMetaPersistHandler;
    private final LinkedBlockingQueue<AppDataUploadMeta> mUploadMetaQueue;
    private final SpeedRecorder mMoveSpeedRecorder;
    private File mLocalCacheDir;
    /**
     * The fetched copy named temp; splitFile reads it once, from start to end, across all rounds.
     */
    private File mLocalFile;
    private AppDataFileInfo mOriginFileInfo;
    /**
     * Non-null only while a file is being split; it is set to null when a round finds no data, and
     * its stream is closed in onFinish.
     */
    private SplitRecord mSplitRecord;
    private File mSplitFile;

    public ObtainSplitAppDataTask(CloudBackupTask.TaskContext taskContext, SingleScanResult scanResult, TaskCache taskCache, TaskCache dirCache, PersistenceFileHandler handler, LinkedBlockingQueue<AppDataUploadMeta> queue, boolean uploadAhead) {
        super(taskContext);
        this.mPackageName = scanResult.name;
        this.mSourceAppDataInfo = scanResult.fileInfo;
        this.mTaskCache = taskCache;
        this.mUploadDirCache = dirCache;
        this.mUploadMetaPersistHandler = handler;
        this.mUploadMetaQueue = queue;
        this.mUploadAppDataAhead = uploadAhead;
        this.mMoveSpeedRecorder = new SpeedRecorder("move_file_speed");
    }

    @Override
    public long getTotalSize() {
        return this.mSourceAppDataInfo.fileInfo.size;
    }

    @Override
    protected void onFinish(boolean isStopped) {
        super.onFinish(isStopped);
        // A split interrupted partway through still holds an open stream to temp, so it is closed
        // here whether or not the task was stopped.
        if (this.mSplitRecord != null) {
            if (this.mSplitRecord.fis != null) {
                IoUtils.closeQuietly(this.mSplitRecord.fis);
            }
            this.mSplitRecord = null;
        }
        this.mTaskCache.clear();
    }

    @Override
    protected CloudBackupTask.RunTaskStep runTaskAtStep(CloudBackupTask.RunTaskStep taskStep) {
        CloudBackupTask.RunTaskStep runTaskStep = null;
        // A null step means the task is starting, so the first step is PREPARE.
        if (taskStep == null) {
            return ObtainSplitAppDataTaskStep.PREPARE;
        }
        if (ObtainSplitAppDataTaskStep.PREPARE == taskStep) {
            prepare();
            return ObtainSplitAppDataTaskStep.FETCH_FILE;
        } else if (ObtainSplitAppDataTaskStep.FETCH_FILE == taskStep) {
            // fetchFile returns false when the copy gives no result or fails, and then no next
            // step is returned.
            if (fetchFile(0)) {
                runTaskStep = ObtainSplitAppDataTaskStep.SPLIT_FILE;
            }
            return runTaskStep;
        } else if (ObtainSplitAppDataTaskStep.SPLIT_FILE == taskStep) {
            if (splitFile()) {
                runTaskStep = ObtainSplitAppDataTaskStep.DISPATCH_UPLOAD;
            }
            return runTaskStep;
        } else if (ObtainSplitAppDataTaskStep.DISPATCH_UPLOAD == taskStep) {
            dispatchUpload();
            // After each dispatch control goes back to SPLIT_FILE, so the loop ends only when
            // splitFile returns false.
            return ObtainSplitAppDataTaskStep.SPLIT_FILE;
        } else {
            throw new IllegalStateException("should not reach here");
        }
    }

    private void prepare() {
        try {
            // Resetting first removes leftovers from an earlier run before the cache directory for
            // the source's region is chosen.
            this.mTaskCache.reset();
        } catch (IOException e) {
            breakTaskByException(e);
        }
        this.mLocalCacheDir = this.mTaskCache.getDir(this.mSourceAppDataInfo.path.region);
        this.mSplitFile = new File(this.mLocalCacheDir, "split_temp");
    }

    /**
     * attempts counts retries after the source changed during the copy: calls with 0 to 2 retry,
     * so at most four copies are tried before the task breaks.
     */
    private boolean fetchFile(int attempts) {
        boolean result;
        // Resets the recorder so each retry measures only its own copy.
        this.mMoveSpeedRecorder.reset();
        this.mMoveSpeedRecorder.start();
        try {
            result = doFetchFile();
        } catch (AppDataOperator.OperateFailedException e) {
            breakTaskByException(e);
            result = false;
        } catch (InterruptedException e2) {
            breakTaskByException(e2);
            result = false;
        } catch (IOException e3) {
            breakTaskByException(e3);
            result = false;
        } catch (AppDataOperator.FileChangedException e4) {
            Logger.warn("fetch file has been changed " + this.mSourceAppDataInfo.path.getEncoded());
            if (attempts < 3) {
                return fetchFile(attempts + 1);
            }
            breakTaskByException(e4);
            result = false;
        }
        // The speed uses the size recorded at scan time, not the size of the copy.
        this.mMoveSpeedRecorder.setTotalSize(this.mSourceAppDataInfo.fileInfo.size);
        this.mMoveSpeedRecorder.stop();
        return result;
    }

    private boolean doFetchFile() throws AppDataOperator.OperateFailedException, AppDataOperator.FileChangedException, InterruptedException, IOException {
        // The copy always goes to temp in the cache directory, and any earlier temp is deleted so
        // that a retry starts empty.
        this.mLocalFile = new File(this.mLocalCacheDir, "temp");
        FileUtils.delete(this.mLocalFile);
        Logger.info("start fetch files, path: " + this.mSourceAppDataInfo.path);
        AppDataOperator operator = AppDataOperatorFactory.getOperator(this.mSourceAppDataInfo.path.region);
        try {
            operator.copyAppData(getContext(), this.mSourceAppDataInfo.path.toFile(getContext(), this.mPackageName).getPath(), this.mLocalCacheDir.getPath(), "temp", getContext().getPackageName(), 504, true);
        } catch (AppDataOperator.OperateNoResultException e) {
            Logger.warn("move data failed, IGNORE. ", e);
            FileStatsReporter.reportFailure(this.mSourceAppDataInfo.path.getEncoded(), e);
            return false;
        }
        // Hash and size are taken from the local copy, so they describe exactly the bytes that
        // will be split.
        this.mOriginFileInfo = new AppDataFileInfo(this.mSourceAppDataInfo.path, BackupFileInfo.BackupFileInfoFactory.create(this.mLocalFile.getPath()));
        FileStatsReporter.reportFileTransfer(this.mOriginFileInfo.path.getEncoded(), this.mOriginFileInfo.fileInfo.hash, this.mOriginFileInfo.fileInfo.size);
        return true;
    }

    private boolean splitFile() {
        try {
            if (this.mSplitRecord == null) {
                // The piece count is the size divided by 1 GiB, rounded up: 2.5 GiB gives 2 + 1 =
                // 3 pieces, exactly 2 GiB gives 2, and an empty file gives 0. curIndex starts at
                // -1 so the first piece gets index 0.
                long size = Os.stat(this.mLocalFile.getPath()).st_size;
                this.mSplitRecord = new SplitRecord(new FileInputStream(this.mLocalFile), size, 0, (int) ((size / 1073741824L) + (size % 1073741824L == 0 ? 0 : 1)), -1, null);
            }
            // bytes copied into the current split file; stays 0 once the source is exhausted
            int size2 = 0;
            // fis is null once an earlier round reached the end of the file, so no new piece is
            // written.
            if (this.mSplitRecord.fis != null) {
                FileUtils.delete(this.mSplitFile);
                FileOutputStream fos = new FileOutputStream(this.mSplitFile);
                try {
                    byte[] buf = new byte[4096];
                    int readSize = 0;
                    // Each read is capped by the room left in the piece, so a piece never exceeds
                    // 1073741824 bytes.
                    for (; size2 < 1073741824; size2 += readSize) {
                        readSize = this.mSplitRecord.fis.read(buf, 0, Math.min(4096, 1073741824 - size2));
                        if (readSize == -1) {
                            break;
                        }
                        fos.write(buf, 0, readSize);
                    }
                    // Only end of file closes the stream. When the file size is an exact multiple
                    // of 1 GiB, the last full piece leaves it open, and the next round reads -1 at
                    // once, copies 0 bytes and ends the loop.
                    if (readSize == -1) {
                        IoUtils.closeQuietly(this.mSplitRecord.fis);
                        this.mSplitRecord.fis = null;
                    }
                } catch (Throwable e) {
                    IoUtils.closeQuietly(fos);
                    throw e;
                }
                fos.close();
            }
            if (size2 == 0) {
                this.mSplitRecord = null;
                return false;
            }
            // The piece's hash and size are computed before it is moved, and curIndex is advanced
            // so that dispatchUpload sees the index of this piece.
            this.mSplitRecord.splitFileInfo = BackupFileInfo.BackupFileInfoFactory.create(this.mSplitFile.getPath());
            this.mSplitRecord.curIndex++;
            return true;
        } catch (ErrnoException e) {
            breakTaskByException(e);
            throw new IllegalStateException("should not reach here");
        } catch (IOException e2) {
            breakTaskByException(e2);
            throw new IllegalStateException("should not reach here");
        }
    }

    private void dispatchUpload() {
        try {
            // The target path in the upload directory cache is derived from the piece's file info,
            // which frees the name split_temp for the next round.
            File cacheFile = DownloadCacheFiles.fileFor(this.mUploadDirCache.getDir(this.mOriginFileInfo.path.region), this.mSplitRecord.splitFileInfo);
            FileUtils.ensureDir(cacheFile.getParentFile());
            // renameTo reports failure by returning false rather than throwing, so the failure is
            // turned into an IOException here.
            if (!this.mSplitFile.renameTo(cacheFile)) {
                throw new IOException("move temp file failed.");
            }
            AppDataSplitUploadMeta uploadMeta = new AppDataSplitUploadMeta(this.mPackageName, cacheFile.getPath(), this.mSplitRecord.splitFileInfo, this.mOriginFileInfo, this.mSplitRecord.groupSize, this.mSplitRecord.curIndex);
            // When upload-ahead is off, or when the queue refuses the entry because it is at
            // capacity, the metadata is serialized and appended as a line to the persisted file
            // instead.
            if (!this.mUploadAppDataAhead || !this.mUploadMetaQueue.offer(uploadMeta)) {
                this.mUploadMetaPersistHandler.writeLine(AppDataUploadMeta.serialize(uploadMeta));
            }
        } catch (IOException e) {
            breakTaskByException(e);
        } catch (AppDataUploadMeta.TransformFailedException e2) {
            breakTaskByException(e2);
        } catch (PersistenceFileHandler.FileHandleErrorException e3) {
            breakTaskByException(e3);
        }
    }

    /**
     * Holds the state of one file across SPLIT_FILE rounds: the open stream, the piece count in
     * groupSize, the index of the last piece written and that piece's file info.
     */
    private class SplitRecord {
        public int curIndex;
        public FileInputStream fis;
        public int groupSize;
        public long succeed;
        public BackupFileInfo splitFileInfo;
        public long total;

        public SplitRecord(FileInputStream splitFis, long splitTotal, long splitSucceed, int splitGroupSize, int splitCurIndex, BackupFileInfo splitSplitFileInfo) {
            this.fis = splitFis;
            this.total = splitTotal;
            this.succeed = splitSucceed;
            this.groupSize = splitGroupSize;
            this.curIndex = splitCurIndex;
            this.splitFileInfo = splitSplitFileInfo;
        }
    }

    /**
     * Step constants for runTaskAtStep, which compares them by identity.
     */
    public static class ObtainSplitAppDataTaskStep extends ObtainAppDataTask.ObtainAppDataTaskStep {
        public static final ObtainSplitAppDataTaskStep PREPARE = new ObtainSplitAppDataTaskStep("PREPARE");
        public static final ObtainSplitAppDataTaskStep FETCH_FILE = new ObtainSplitAppDataTaskStep("FETCH_FILE");
        public static final ObtainSplitAppDataTaskStep SPLIT_FILE = new ObtainSplitAppDataTaskStep("SPLIT_FILE");
        public static final ObtainSplitAppDataTaskStep DISPATCH_UPLOAD = new ObtainSplitAppDataTaskStep("DISPATCH_UPLOAD");

        private ObtainSplitAppDataTaskStep(String name) {
            super(name);
        }
    }
}
