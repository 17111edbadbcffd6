/*
 * Restores one app's data from a downloaded tar archive in two steps. PREPARE resets the task
 * cache and finds the archive in the download cache. UNCOMPRESS_FILE streams each tar entry into a
 * temp file under its region's cache directory, then copies it into the app's data through an
 * operator chosen for that region. mTarFile is set by prepare and then read by doUncompress and
 * onFinish, so PREPARE must come first. Two speed recorders time extraction and copying and report
 * once at the end; onFinish clears the cache and deletes the archive.
 */
package com.miui.cloudbackup.task.restore;

import stats.SpeedRecorder;

import com.miui.cloudbackup.utils.Coder;
import common.FileUtils;
import common.AppDataSource;
import files.FileStatsReporter;
import common.TaskCache;
import restorehelper.DownloadCacheFiles;

import com.miui.cloudbackup.helper.AppDataOperator;
import com.miui.cloudbackup.helper.AppDataOperatorFactory;
import com.miui.cloudbackup.infos.appdata.AppDataPath;
import com.miui.cloudbackup.infos.appdata.AppStoredInfo;
import com.miui.cloudbackup.task.CloudBackupTask;

import org.apache.commons.compress.archivers.tar.TarArchiveEntry;
import org.apache.commons.compress.archivers.tar.TarArchiveInputStream;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

import libcore.io.IoUtils;
import logging.Logger;

public class TransferBatchAppDataTask extends TransferAppDataTask {
    private final String mPackageName;
    private final AppStoredInfo mAppStoredInfo;
    private final TaskCache mTaskCache;
    private final TaskCache mDownloadCache;
    private final SpeedRecorder mMoveSpeedRecorder;
    private final SpeedRecorder mUnCompressSpeedRecorder;

    /**
     * Null until prepare runs; onFinish deletes whatever file it points to.
     */
    private File mTarFile;

    /**
     * Written only in doUncompress; volatile so that reads through getTransferFileCount see the
     * latest value.
     */
    private volatile int mRestoreFileCount;

    public TransferBatchAppDataTask(CloudBackupTask.TaskContext context, String packageName,
                                    AppStoredInfo packageStoredInfo,
                                    TaskCache taskCache,
                                    TaskCache downloadCache) {
        super(context);
        mPackageName = packageName;
        mAppStoredInfo = packageStoredInfo;
        mTaskCache = taskCache;
        mDownloadCache = downloadCache;
        mMoveSpeedRecorder = new SpeedRecorder("move_file_speed");
        mUnCompressSpeedRecorder = new SpeedRecorder("un_compress_file_speed");
    }

    @Override
    public int getTransferFileCount() {
        return mRestoreFileCount;
    }

    @Override
    public long getTransferFileSize() {
        // Reports the size stored for the whole archive, not the number of bytes actually
        // restored.
        return mAppStoredInfo.tarInfo.size;
    }

    @Override
    protected void onFinish(boolean isStopped) {
        super.onFinish(isStopped);

        // Runs whether the task was stopped or completed; a failed delete is only logged, so
        // cleanup never throws.
        mTaskCache.clear();
        try {
            FileUtils.delete(mTarFile);
        } catch (IOException e) {
            Logger.error(e);
        }
    }

    @Override
    protected CloudBackupTask.RunTaskStep runTaskAtStep(final CloudBackupTask.RunTaskStep currentStep) {
        // A null step means the task is starting, so only PREPARE is returned here and no work is
        // done yet.
        if (currentStep == null) {
            return TransferBatchAppDataTaskStep.PREPARE;
        }

        if (TransferBatchAppDataTaskStep.PREPARE == currentStep) {
            prepare();
            return TransferBatchAppDataTaskStep.UNCOMPRESS_FILE;
        }

        if (TransferBatchAppDataTaskStep.UNCOMPRESS_FILE == currentStep) {
            doUncompress();
            // Returning null ends the step sequence after extraction.
            return null;
        }

        throw new IllegalStateException("should not reach here");
    }

    private void prepare() {
        try {
            mTaskCache.reset();
        } catch (IOException e) {
            // A failed reset is handed to breakTaskByException instead of continuing with a stale
            // cache.
            CloudBackupTask.breakTaskByException(e);
        }
        mTarFile = DownloadCacheFiles.getTarFile(mDownloadCache, mAppStoredInfo);
    }

    private void doUncompress() {
        FileInputStream inputStream = null;
        TarArchiveInputStream tarInputStream = null;
        try {
            inputStream = new FileInputStream(mTarFile);
            tarInputStream = new TarArchiveInputStream(inputStream);
            TarArchiveEntry entry;
            while ((entry = tarInputStream.getNextTarEntry()) != null) {
                mUnCompressSpeedRecorder.start();

                // each entry is extracted to a temp file in the region's cache dir, then moved into place
                AppDataPath appDataPath = AppDataPath.parse(entry.getName());
                // Every entry in a region reuses the same temp name, so any leftover file from an
                // earlier entry or run is deleted first.
                File appDataFile = new File(mTaskCache.getDir(appDataPath.region), "temp");
                FileUtils.delete(appDataFile);

                FileOutputStream out = new FileOutputStream(appDataFile);
                try {
                    long length = entry.getSize();
                    byte[] buffer = new byte[4096];
                    int readCount = 0;
                    // Copies exactly the entry's declared size, at most 4096 bytes per read; for a
                    // 10000-byte entry the reads are 4096, 4096 and 1808. Hitting end of stream
                    // early becomes an IOException.
                    while (((long) readCount) < length) {
                        int n = tarInputStream.read(buffer, 0, (int) Math.min(4096L, length - ((long) readCount)));
                        if (n == -1) {
                            throw new IOException("read entry failed by EOF. ");
                        }
                        out.write(buffer, 0, n);
                        readCount += n;
                    }
                } catch (Throwable th) {
                    // On failure the output is closed quietly and the original error is rethrown;
                    // on success the close below is allowed to throw.
                    IoUtils.closeQuietly(out);
                    throw th;
                }
                out.close();

                // The extraction time covers parsing the entry name, clearing the temp file and
                // writing the bytes.
                mUnCompressSpeedRecorder.addSize(appDataFile.length());
                mUnCompressSpeedRecorder.stop();

                // Entries whose region cannot be operated are still extracted but then skipped:
                // they are not counted, hashed or reported.
                if (!AppDataSource.canOperate(getContext(), getAccount(), appDataPath.region)) {
                    continue;
                }
                String sha1 = null;
                try {
                    // A hashing failure leaves sha1 null, and the transfer is still reported with
                    // that null.
                    sha1 = Coder.sha1(appDataFile);
                } catch (IOException e2) {
                    Logger.error(e2);
                }

                AppDataOperator.OperateNoResultException noResultException = null;
                mMoveSpeedRecorder.start();
                AppDataOperator appDataOperator = AppDataOperatorFactory.getOperator(appDataPath.region);
                try {
                    // Copies the temp file into the directory that the region resolves for this
                    // package, at the entry's relative path.
                    appDataOperator.copyAppData(getContext(), appDataFile.getPath(), appDataPath.region.resolveDir(getContext(), mPackageName).getPath(), appDataPath.path, mPackageName, 504, false);
                } catch (AppDataOperator.OperateNoResultException e3) {
                    noResultException = e3;
                }

                mMoveSpeedRecorder.stop();
                // Reported with the entry's declared size, whether or not the copy produced a
                // result.
                FileStatsReporter.reportFileTransfer(appDataPath.getEncoded(), sha1, entry.getSize());
                mRestoreFileCount++;
                // A copy with no result is tolerated: the file is still counted, but its size is
                // left out of the move speed and it is reported as a failure.
                if (noResultException == null) {
                    mMoveSpeedRecorder.addSize(entry.getSize());
                } else {
                    Logger.warn("move data failed, IGNORE. ", noResultException);
                    FileStatsReporter.reportFailure(appDataPath.getEncoded(), noResultException);
                }
            }
        } catch (AppDataPath.BadContentException e) {
            CloudBackupTask.breakTaskByException(e);
        } catch (FileNotFoundException e) {
            CloudBackupTask.breakTaskByException(e);
        } catch (IOException e) {
            CloudBackupTask.breakTaskByException(e);
        } catch (AppDataOperator.OperateFailedException e) {
            CloudBackupTask.breakTaskByException(e);
        } catch (InterruptedException e) {
            CloudBackupTask.breakTaskByException(e);
        } catch (AppDataOperator.FileChangedException e) {
            CloudBackupTask.breakTaskByException(e);
        } finally {
            // Closing the tar stream also closes the file stream it wraps; the file stream is
            // closed directly only if the tar wrapper was never created.
            if (tarInputStream != null) {
                IoUtils.closeQuietly(tarInputStream);
            } else if (inputStream != null) {
                IoUtils.closeQuietly(inputStream);
            }
        }
        // Each recorder is reported once, after all entries have been processed.
        mUnCompressSpeedRecorder.report();
        mMoveSpeedRecorder.report();
    }

    /**
     * TransferBatchAppDataTask的 TaskStep
     */
    public static class TransferBatchAppDataTaskStep extends TransferAppDataTaskStep {
        /**
         * 准备
         */
        public static final TransferBatchAppDataTaskStep PREPARE = new TransferBatchAppDataTaskStep("PREPARE");
        /**
         * 解压下载的文件
         */
        public static final TransferBatchAppDataTaskStep UNCOMPRESS_FILE = new TransferBatchAppDataTaskStep("UNCOMPRESS_FILE");

        /**
         * A private constructor, so PREPARE and UNCOMPRESS_FILE are the only step instances, and
         * runTaskAtStep can compare them by identity.
         */
        private TransferBatchAppDataTaskStep(String stepName) {
            super(stepName);
        }
    }
}
