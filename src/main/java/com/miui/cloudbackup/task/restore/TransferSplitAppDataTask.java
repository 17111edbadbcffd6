/*
 * Restores app data that was stored as several split pieces. It appends the downloaded pieces, in
 * entry order, into one temp file in a task cache directory, then copies that merged file into the
 * app's data directory. runTaskAtStep goes through PREPARE (reset the cache and choose the temp
 * path), BATCH_FILE (concatenate) and MOVE_FILE (hash, copy, report). SplitRecord carries the open
 * output stream and the next piece index, so a call to batchFile that finds a record still present
 * continues from that index instead of reopening the file. onFinish closes any stream left open,
 * clears the task cache and deletes every downloaded piece.
 */
package com.miui.cloudbackup.task.restore;

import stats.SpeedRecorder;

import com.miui.cloudbackup.utils.Coder;
import restorehelper.DownloadCacheFiles;
import common.AppDataSource;
import files.FileStatsReporter;
import common.FileUtils;
import common.TaskCache;

import com.miui.cloudbackup.helper.AppDataOperator;
import com.miui.cloudbackup.helper.AppDataOperatorFactory;
import com.miui.cloudbackup.infos.appdata.SplitAppDataStoredInfo;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.List;

import libcore.io.IoUtils;
import logging.Logger;

public class TransferSplitAppDataTask extends TransferAppDataTask {
    private File mLocalCacheDir;
    private File mLocalFile;
    /**
     * Non-null only while concatenation is under way, and reset to null once the output stream has
     * been closed.
     */
    private SplitRecord mSplitRecord;
    private final String mPackageName;
    private final SplitAppDataStoredInfo mAppStoredInfo;
    private final TaskCache mTaskCache;
    private final TaskCache mDownloadCache;

    /**
     * The sum of all piece sizes, computed once in the constructor; pieces of 4096, 4096 and 100
     * bytes give 8292.
     */
    private final long mTotalSize;

    private final SpeedRecorder mMoveSpeedRecorder;

    public TransferSplitAppDataTask(TaskContext context,
            String packageName,
            SplitAppDataStoredInfo info,
            TaskCache multiFileCache,
            TaskCache downloadCache) {
        super(context);
        mPackageName = packageName;
        mAppStoredInfo = info;
        mTaskCache = multiFileCache;
        mDownloadCache = downloadCache;
        mTotalSize = getTotalSize(info.entries);
        mMoveSpeedRecorder = new SpeedRecorder("move_file_speed");
    }

    @Override
    public long getTransferFileSize() {
        return mTotalSize;
    }

    @Override
    protected void onFinish(boolean isStopped) {
        super.onFinish(isStopped);
        // A stream is still open here only if batchFile did not reach its close, so it is closed
        // quietly.
        if (mSplitRecord != null) {
            if (mSplitRecord.fos != null) {
                IoUtils.closeQuietly(mSplitRecord.fos);
            }
            mSplitRecord = null;
        }
        mTaskCache.clear();
        // Each piece is deleted by its index, from 0 to entries.size() - 1, and a failed delete is
        // logged without stopping the loop.
        for (int i = 0; i < mAppStoredInfo.entries.size(); i++) {
            try {
                FileUtils.delete(DownloadCacheFiles.getSplitFile(mDownloadCache, mAppStoredInfo, i));
            } catch (IOException e) {
                Logger.error(e);
            }
        }
    }

    @Override
    protected RunTaskStep runTaskAtStep(RunTaskStep step) {
        RunTaskStep nextStep;
        if (step == null) {
            nextStep = TransferSplitAppDataTaskStep.PREPARE;
        } else if (TransferSplitAppDataTaskStep.PREPARE == step) {
            prepare();
            nextStep = TransferSplitAppDataTaskStep.BATCH_FILE;
        } else if (TransferSplitAppDataTaskStep.BATCH_FILE == step) {
            batchFile();
            nextStep = TransferSplitAppDataTaskStep.MOVE_FILE;
        } else if (TransferSplitAppDataTaskStep.MOVE_FILE == step) {
            moveFile();
            nextStep = null;
        } else {
            throw new IllegalStateException("should not reach here");
        }
        return nextStep;
    }

    private void prepare() {
        try {
            // A reset failure goes to breakTaskByException, and the temp path is then built under
            // the fixed name "temp" in the cache directory for the data's region.
            mTaskCache.reset();
        } catch (IOException e) {
            breakTaskByException(e);
        }
        mLocalCacheDir = mTaskCache.getDir(mAppStoredInfo.dataInfo.region);
        mLocalFile = new File(mLocalCacheDir, "temp");
    }

    private void batchFile() {
        try {
            // Opening a FileOutputStream truncates any existing temp file, so this happens only
            // when no record is carrying an earlier stream.
            if (mSplitRecord == null) {
                FileOutputStream fos = new FileOutputStream(mLocalFile);
                mSplitRecord = new SplitRecord(fos, 0L, 0);
            }
            // curIndex advances only after a piece has been fully appended, so it always names the
            // next piece to read.
            while (mSplitRecord.curIndex < mAppStoredInfo.entries.size()) {
                File curSplitFile = DownloadCacheFiles.getSplitFile(mDownloadCache, mAppStoredInfo, mSplitRecord.curIndex);
                doBatchFile(curSplitFile);
                mSplitRecord.curIndex++;
            }
            // The field is cleared before close() so onFinish won't close the same stream again,
            // and the record is dropped only after a successful close.
            FileOutputStream fos = mSplitRecord.fos;
            mSplitRecord.fos = null;
            fos.close();
            mSplitRecord = null;
        } catch (FileNotFoundException e) {
            breakTaskByException(e);
        } catch (IOException e) {
          breakTaskByException(e);
        }

    }

    private void doBatchFile(File curSplitFile) throws IOException {
        // Each read writes only len bytes, so a 10000-byte piece is copied as 4096, 4096 and 1808
        // bytes with no padding.
        byte[] bytes = new byte[4096];
        FileInputStream fis = null;
        try {
            fis = new FileInputStream(curSplitFile);
            int len;
            while ((len = fis.read(bytes)) != -1) {
                mSplitRecord.fos.write(bytes, 0, len);
            }
        } finally {
            if (fis != null) {
                IoUtils.closeQuietly(fis);
            }
        }
    }

    private void moveFile() {
        // The region check comes before hashing, so an inoperable region skips both the hash and
        // the copy.
        if (!AppDataSource.canOperate(getContext(), getAccount(), mAppStoredInfo.dataInfo.region)) {
            return;
        }
        String fileHash = null;
        // A hashing failure is only logged, which leaves fileHash null for the stats report below.
        try {
            fileHash = Coder.sha1(mLocalFile);
        } catch (IOException e) {
            Logger.error(e);
        }
        mMoveSpeedRecorder.start();
        try {
            AppDataOperator operator = AppDataOperatorFactory.getOperator(mAppStoredInfo.dataInfo.region);
            // As in the single-file task, a no-result failure is captured so stats are reported
            // first, then it is logged and the method returns before the speed recorder is
            // stopped.
            AppDataOperator.OperateNoResultException exception = null;
            try {
                File appDataDir = mAppStoredInfo.dataInfo.region.resolveDir(getContext(),mPackageName);
                operator.copyAppData(getContext(), mLocalFile.getPath(), appDataDir.getPath(),
                        mAppStoredInfo.dataInfo.path, mPackageName, 504, false);
            } catch (AppDataOperator.OperateNoResultException e) {
                exception = e;
            }
            // The size reported is the sum of the piece sizes, not the measured length of the
            // merged file.
            FileStatsReporter.reportFileTransfer(mAppStoredInfo.dataInfo.getEncoded(), fileHash, mTotalSize);
            if (exception != null) {
                Logger.warn("move data failed, IGNORE. ", exception);
                FileStatsReporter.reportFailure(mAppStoredInfo.dataInfo.getEncoded(), exception);
                return;
            }
            Logger.info("batch files success, path: " + mAppStoredInfo.dataInfo);
        } catch (AppDataOperator.OperateFailedException e) {
            breakTaskByException(e);
        } catch (InterruptedException e) {
            breakTaskByException(e);
        } catch (IOException e) {
            breakTaskByException(e);
        } catch (AppDataOperator.FileChangedException e) {
            breakTaskByException(e);
        }
        mMoveSpeedRecorder.setTotalSize(mTotalSize);
        mMoveSpeedRecorder.stop();
    }

    /**
     * Returns 0 for an empty list, and each entry contributes its stored size.
     */
    private static long getTotalSize(List<SplitAppDataStoredInfo.SplitFileEntry> entries) {
        long totalSize = 0;
        for (SplitAppDataStoredInfo.SplitFileEntry entry : entries) {
            totalSize += entry.fileInfo.size;
        }
        return totalSize;
    }

    /**
     * Holds the concatenation state between steps: fos is the temp file's output stream and
     * curIndex is the next piece to append.
     */
    private class SplitRecord {
        public FileOutputStream fos;
        public long finished;
        public int curIndex;

        public SplitRecord(FileOutputStream fos, long finished, int curIndex) {
            this.fos = fos;
            this.finished = finished;
            this.curIndex = curIndex;
        }
    }

    /**
     * With a private constructor only these three instances exist, which lets runTaskAtStep match
     * them with ==.
     */
    public static class TransferSplitAppDataTaskStep extends TransferAppDataTaskStep{
        public final static TransferSplitAppDataTaskStep PREPARE = new TransferSplitAppDataTaskStep("PREPARE");
        public final static TransferSplitAppDataTaskStep BATCH_FILE = new TransferSplitAppDataTaskStep("BATCH_FILE");
        public final static TransferSplitAppDataTaskStep MOVE_FILE = new TransferSplitAppDataTaskStep("MOVE_FILE");

        private TransferSplitAppDataTaskStep(String name) {
            super(name);
        }
    }

    @Override
    public int getTransferFileCount() {
        // The pieces are merged before the move, so this task transfers one file.
        return 1;
    }
}
