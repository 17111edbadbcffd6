/*
 * Restores one downloaded app-data file into an app's data directory. It runs as a step machine in
 * which runTaskAtStep moves from null to PREPARE, then to MOVE_FILE, then to null. PREPARE looks
 * up the cached download file, and MOVE_FILE copies it through the region's operator while
 * reporting transfer stats and timing the move. mLocalFile is null until PREPARE has run, and
 * onFinish deletes it however the task ends.
 */
package com.miui.cloudbackup.task.restore;

import stats.SpeedRecorder;

import common.AppDataSource;
import restorehelper.DownloadCacheFiles;
import files.FileStatsReporter;
import common.FileUtils;
import common.TaskCache;

import com.miui.cloudbackup.helper.AppDataOperator;
import com.miui.cloudbackup.helper.AppDataOperatorFactory;
import com.miui.cloudbackup.infos.appdata.AppDataStoredInfo;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;

import logging.Logger;

public class TransferSingleAppDataTask extends TransferAppDataTask {
    /**
     * Null until prepare() sets it from the download cache.
     */
    private File mLocalFile;
    private final String mPackageName;
    private final AppDataStoredInfo mAppStoredInfo;
    private final TaskCache mDownloadCache;

    private final SpeedRecorder mMoveSpeedRecorder;

    public TransferSingleAppDataTask(
            TaskContext context,
            String packageName,
            AppDataStoredInfo info,
            TaskCache downloadCache) {
        super(context);
        mPackageName = packageName;
        mAppStoredInfo = info;
        mDownloadCache = downloadCache;
        mMoveSpeedRecorder = new SpeedRecorder("move_file_speed");
    }

    @Override
    public long getTransferFileSize() {
        // Reports the size stored in the metadata, not the length of the local file.
        return mAppStoredInfo.fileInfo.size;
    }

    @Override
    protected void onFinish(boolean isStopped) {
        // The downloaded copy is deleted whether or not the task was stopped, and a delete failure
        // is only logged.
        super.onFinish(isStopped);
        try {
            FileUtils.delete(mLocalFile);
        } catch (IOException e) {
            Logger.error(e);
        }
    }

    @Override
    protected RunTaskStep runTaskAtStep(RunTaskStep step) {
        RunTaskStep nextStep;
        if (step == null) {
            nextStep = TransferSingleAppDataTaskStep.PREPARE;
        } else if (TransferSingleAppDataTaskStep.PREPARE == step) {
            prepare();
            nextStep = TransferSingleAppDataTaskStep.MOVE_FILE;
        } else if (TransferSingleAppDataTaskStep.MOVE_FILE == step) {
            moveFile();
            nextStep = null;
        } else {
            // Steps are compared by identity, so any object other than these two constants, such
            // as a split-task step, ends up here.
            throw new IllegalStateException("should not reach here");
        }
        return nextStep;
    }

    private void prepare() {
        mLocalFile = DownloadCacheFiles.getDownloadFile(mDownloadCache, mAppStoredInfo);
    }

    private void moveFile() {
        if (FileUtils.notExists(mLocalFile)) {
            breakTaskByException(new FileNotFoundException("single file not found "));
        }
        // If the region cannot be operated on, this returns without copying, reporting stats or
        // touching the speed recorder.
        if (!AppDataSource.canOperate(getContext(), getAccount(), mAppStoredInfo.dataInfo.region)) {
            return;
        }
        mMoveSpeedRecorder.start();
        try {
            AppDataOperator operator = AppDataOperatorFactory.getOperator(mAppStoredInfo.dataInfo.region);
            File appDataDir = mAppStoredInfo.dataInfo.region.resolveDir(getContext(), mPackageName);
            File targetFile = new File(appDataDir, mAppStoredInfo.dataInfo.path);
            // A no-result failure is caught here rather than passed outward, so the transfer is
            // still reported before it is logged and counted as a failure without breaking the
            // task.
            AppDataOperator.OperateNoResultException exception = null;
            try {
                operator.copyAppData(getContext(), mLocalFile.getPath(), appDataDir.getPath(),
                        mAppStoredInfo.dataInfo.path, mPackageName, 504, false);
            } catch (AppDataOperator.OperateNoResultException e) {
                exception = e;
            }
            FileStatsReporter.reportFileTransfer(mAppStoredInfo.dataInfo.getEncoded(),
                    mAppStoredInfo.fileInfo.hash,
                    mAppStoredInfo.fileInfo.size);
            if (exception != null) {
                Logger.warn("move data failed, IGNORE. ", exception);
                FileStatsReporter.reportFailure(mAppStoredInfo.dataInfo.getEncoded(), exception);
                // This early return skips setTotalSize and stop on the speed recorder.
                return;
            }
            Logger.info("file move success, path: " + targetFile);
        } catch (AppDataOperator.OperateFailedException e) {
            breakTaskByException(e);
        } catch (InterruptedException e) {
            breakTaskByException(e);
        } catch (IOException e) {
            breakTaskByException(e);
        } catch (AppDataOperator.FileChangedException e) {
            breakTaskByException(e);
        }
        // The speed is measured against the metadata size.
        mMoveSpeedRecorder.setTotalSize(mAppStoredInfo.fileInfo.size);
        mMoveSpeedRecorder.stop();
    }

    /**
     * The private constructor means only these two instances exist, which lets runTaskAtStep
     * compare steps with ==.
     */
    public static class TransferSingleAppDataTaskStep extends TransferAppDataTaskStep{
        public final static TransferSingleAppDataTaskStep PREPARE = new TransferSingleAppDataTaskStep("PREPARE");
        public final static TransferSingleAppDataTaskStep MOVE_FILE = new TransferSingleAppDataTaskStep("MOVE_FILE");

        private TransferSingleAppDataTaskStep(String name) {
            super(name);
        }
    }

    @Override
    public int getTransferFileCount() {
        return 1;
    }
}
