/*
 * Scans one app-data region of a package, records each file's metadata, asks the server which
 * files it lacks, and hands those files on as scan results before checking local disk space.
 * runOnNetworkAtStep drives a fixed step sequence. First scanPrepare empties the temp directory
 * and opens the result writer, and scanDir walks the region, writing one Base64 JSON line per file
 * to a scan record file. Then pagingUploadMeta and uploadMeta alternate, reading and uploading
 * pages of 300 lines. Missing files pass through dispatchOrBatchGroup and dispatchOrStore into
 * either the blocking queue read via pollDataOrNull or the persistence handler, and onFinish
 * closes the reader, clears the temp directory and closes the handler.
 */
package com.miui.cloudbackup.task.backup;

import scan.FileScanInfo;
import scan.DirScanInfo;
import scan.ScanInfo;
import stats.SpeedRecorder;

import android.content.pm.PackageManager;
import android.util.Base64;

import common.FileUtils;
import files.FileStatsReporter;

import com.miui.cloudbackup.helper.AppDataOperator;
import com.miui.cloudbackup.helper.AppDataOperatorFactory;
import com.miui.cloudbackup.infos.appdata.AppDataFileInfo;
import com.miui.cloudbackup.infos.appdata.AppDataPath;
import com.miui.cloudbackup.infos.appdata.AppDataRegion;
import com.miui.cloudbackup.infos.appdata.BatchScanResult;
import com.miui.cloudbackup.infos.appdata.PersistenceFileHandler;
import com.miui.cloudbackup.infos.appdata.ScanResult;
import com.miui.cloudbackup.infos.appdata.SingleScanResult;
import com.miui.cloudbackup.server.protocol.ProtocolBadContentException;
import com.miui.cloudbackup.server.protocol.ipc.CloudBackupOperationFailedException;
import com.miui.cloudbackup.server.transport.CloudBackupNetwork;
import com.miui.cloudbackup.server.transport.RequestBadResponseException;
import com.miui.cloudbackup.server.transport.RequestIOException;
import com.miui.cloudbackup.server.transport.RequestServiceNotAvailableException;
import com.miui.cloudbackup.task.CloudBackupRunOnNetworkTask;
import com.miui.cloudbackup.task.CloudBackupTask;
import com.miui.cloudbackup.task.DataDispatchTask;
import com.miui.cloudbackup.utils.AppUsageHelper;
import com.miui.cloudbackup.utils.DiskSpaceUtils;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.BlockingQueue;

import request.AppDataFetcher;

import org.json.JSONException;
import org.json.JSONObject;

import libcore.io.IoUtils;
import logging.Logger;

/**
 * Implements DataDispatchTask so a consumer can poll scan results from the queue while later pages
 * are still being uploaded; the queue is passed in, so whoever builds the task can also read it.
 */
public class ScanAppDataTask extends CloudBackupRunOnNetworkTask implements DataDispatchTask<ScanResult> {
    /**
     * Progress thresholds: postFileScannedMessage fires when either is reached since the last
     * post, e.g. after 1000 files of 1 KB or after a single 250 MB file.
     */
    private static final long MAX_UPDATE_SCAN_FILE_SIZE = 200 * 1024 * 1024; // 200M
    private static final int MAX_UPDATE_SCAN_FILE_COUNT = 1000;

    /**
     * Step tokens compared by identity in runOnNetworkAtStep; the name string is handed to
     * RunTaskStep.
     */
    public static class ScanAppDataTaskStep extends RunTaskStep {
        public ScanAppDataTaskStep(String name) {
            super(name);
        }

        public static final ScanAppDataTaskStep SCAN_PREPARE = new ScanAppDataTaskStep("SCAN_PREPARE");
        public static final ScanAppDataTaskStep SCAN_DATA = new ScanAppDataTaskStep("SCAN_DATA");
        public static final ScanAppDataTaskStep PAGING_UPLOAD_META = new ScanAppDataTaskStep("PAGING_UPLOAD_META");
        public static final ScanAppDataTaskStep UPLOAD_META = new ScanAppDataTaskStep("UPLOAD_META");
        public static final ScanAppDataTaskStep DISPATCH_LAST_GROUP = new ScanAppDataTaskStep("DISPATCH_LAST_GROUP");
        public static final ScanAppDataTaskStep CHECK_DISK_SPACE = new ScanAppDataTaskStep("CHECK_DISK_SPACE");
    }

    private final String mPackageName;
    private final AppDataRegion mRegion;
    private final String mDeviceId;
    private final long mWorkingId;
    private final boolean mNeedUploadFileInfo;
    private final boolean mObtainAppDataAhead;
    private final boolean mIsBackground;

    private final File mTempDir;
    private final PersistenceFileHandler mScanResultPersistHandler;
    private final BlockingQueue<ScanResult> mScanResultQueue;
    private DataDispatchListener mDispatchListener;
    private final SpeedRecorder mScanSpeedRecorder;
    private final SpeedRecorder mUploadMetaSpeedRecorder;

    private FileScanListener mFileScanListener;
    /**
     * Set by abortDispatch; volatile so dispatchOrStore sees the change and drops later results
     * instead of queuing or persisting them.
     */
    private volatile boolean mAbortDispatch = false;

    /**
     * Sum of sizes of files the server reported missing; volatile so getAppDataDiffSize reads a
     * current value from another thread.
     */
    private volatile long mAppDataDiffSize;
    private long mScannedAppDataSize = 0;
    /**
     * Extra size counted only for files above 1500 MiB; checkDiskSpace adds it to the diff, so
     * such files are counted twice.
     */
    private long mSplitAppDataDiffSize;
    /**
     * This app's own data size taken in scanPrepare, the baseline checkDiskSpace compares against.
     */
    private long mCloudBackupDataSize;

    /**
     * Only assigns fields and creates the batch group and two speed recorders; no file or network
     * work happens until the steps run.
     */
    public ScanAppDataTask(NetworkTaskContext context, String packageName, AppDataRegion region,
                           String deviceId, long workingId, boolean needUploadFileInfo, boolean obtainAppDataAhead,
                           boolean isBackground, File tempDir, PersistenceFileHandler scanResultPersistHandler,
                           BlockingQueue<ScanResult> scanResultQueue) {
        super(context);
        this.mPackageName = packageName;
        this.mRegion = region;
        this.mDeviceId = deviceId;
        this.mWorkingId = workingId;
        this.mNeedUploadFileInfo = needUploadFileInfo;
        this.mObtainAppDataAhead = obtainAppDataAhead;
        this.mIsBackground = isBackground;

        this.mTempDir = tempDir;
        this.mScanResultPersistHandler = scanResultPersistHandler;
        this.mScanResultQueue = scanResultQueue;
        mBatchDataGroup = new AppDataGroup();
        mScanSpeedRecorder = new SpeedRecorder("scan_file_speed");
        mUploadMetaSpeedRecorder = new SpeedRecorder("upload_meta_speed");
    }

    public AppDataRegion getRegion() {
        return mRegion;
    }

    public long getAppDataDiffSize() {
        return mAppDataDiffSize;
    }

    public long getScannedAppDataSize() {
        return mScannedAppDataSize;
    }

    public int getAppDataTotalCount() {
        return mScanSpeedRecorder.getCount();
    }

    public PersistenceFileHandler getScanResultPersistHandler() {
        return mScanResultPersistHandler;
    }

    /**
     * Each call performs one step and returns the next. Null yields SCAN_PREPARE, and
     * PAGING_UPLOAD_META and UPLOAD_META alternate until a page comes back empty.
     * DISPATCH_LAST_GROUP and CHECK_DISK_SPACE follow, and the last returns null, naming no
     * further step. Any other step token reaches the IllegalStateException.
     */
    @Override
    protected RunTaskStep runOnNetworkAtStep(CloudBackupNetwork network, RunTaskStep step)
            throws CloudBackupNetwork.NetworkNotAvailableException {
        if (step == null) {
            return ScanAppDataTaskStep.SCAN_PREPARE;
        }
        if (ScanAppDataTaskStep.SCAN_PREPARE == step) {
            scanPrepare();
            return ScanAppDataTaskStep.SCAN_DATA;
        }
        if (ScanAppDataTaskStep.SCAN_DATA == step) {
            scanDir();
            return ScanAppDataTaskStep.PAGING_UPLOAD_META;
        }
        if (ScanAppDataTaskStep.PAGING_UPLOAD_META == step) {
            // True means a page was loaded into mMetaUploadRecord.currentList for UPLOAD_META to
            // send.
            boolean hasExtraMeta = pagingUploadMeta();
            if (hasExtraMeta) {
                return ScanAppDataTaskStep.UPLOAD_META;
            } else {
                return ScanAppDataTaskStep.DISPATCH_LAST_GROUP;
            }
        }
        if (ScanAppDataTaskStep.UPLOAD_META == step) {
            uploadMeta(network);
            return ScanAppDataTaskStep.PAGING_UPLOAD_META;
        }
        if (ScanAppDataTaskStep.DISPATCH_LAST_GROUP == step) {
            dispatchLastGroup();
            return ScanAppDataTaskStep.CHECK_DISK_SPACE;
        }
        if (ScanAppDataTaskStep.CHECK_DISK_SPACE == step) {
            checkDiskSpace();
            return null;
        }

        throw new IllegalStateException("should not reach here");
    }

    private void scanPrepare() {
        // Emptying the temp directory removes any scan record left in it, so scanDir starts fresh;
        // the own-app data size read here is the baseline for checkDiskSpace.
        try {
            mTempDir.mkdirs();
            FileUtils.clearDir(mTempDir);
            mScanResultPersistHandler.openWriter();
            mCloudBackupDataSize = AppUsageHelper.getAppDataSize(getContext(), getContext().getPackageName());
        } catch (IOException | PersistenceFileHandler.FileHandleErrorException e) {
            breakTaskByException(e);
        } catch (PackageManager.NameNotFoundException | AppUsageHelper.AppUsageDeniedException e) {
            breakTaskByException(e);
        }
        // scan_record lives in mTempDir, so the clearDir in onFinish removes it.
        mScanRecordFile = new File(mTempDir, "scan_record");
    }

    private void scanDir() {
        FileWriter recordWriter = null;
        BufferedWriter bufferedWriter = null;

        try {
            // The FileWriter truncates the record file; scanDirRecursive appends every file found
            // in the region through the buffered writer.
            recordWriter = new FileWriter(mScanRecordFile);
            bufferedWriter = new BufferedWriter(recordWriter);

            mScanSpeedRecorder.setTag(mRegion);
            mScanSpeedRecorder.start();
            File startDir = mRegion.resolveDir(getContext(), mPackageName);
            Logger.info("start scan region " + mRegion + ", dir " + startDir);

            AppDataOperator operator = AppDataOperatorFactory.getOperator(mRegion);
            scanDirRecursive(operator, startDir, null, mRegion, bufferedWriter);
            // Posts once more after the walk so the listener hears of files that stayed below both
            // thresholds.
            postFileScannedMessage();
            mScanSpeedRecorder.stop();

            // Set to null after a successful close so the finally block does not close the
            // buffered writer again; when the BufferedWriter was never created, the finally block
            // closes the FileWriter directly.
            bufferedWriter.close();
            bufferedWriter = null;
        } catch (IOException e) {
            breakTaskByException(e);
        } finally {
            if (bufferedWriter != null) {
                IoUtils.closeQuietly(bufferedWriter);
            } else if (recordWriter != null) {
                IoUtils.closeQuietly(recordWriter);
            }
        }
    }

    /**
     * subDir is the path relative to appDataRoot, null for the root itself. Recursion passes
     * dataPath as the new subDir, so recorded paths stay relative, e.g. root/a/b.txt is stored as
     * a/b.txt under region.
     */
    private void scanDirRecursive(
        AppDataOperator operator, File appDataRoot,
        File subDir, AppDataRegion region, BufferedWriter bufferedWriter
    ) {
        try {
            // Interruption is checked before listing and again per entry, turning cancellation
            // into an InterruptedException handled by the outer catch.
            if (Thread.currentThread().isInterrupted()) {
                throw new InterruptedException("task canceled");
            }
            String dataRegionTag = region.toString() + (subDir == null ? "" : subDir.getPath());

            File listSubDir = subDir == null ? appDataRoot : new File(appDataRoot, subDir.getPath());
            String[] subListFiles;
            // A directory that cannot be listed is reported and skipped, and its sibling
            // directories are still scanned.
            try {
                subListFiles = operator.listAppFiles(getContext(), listSubDir.getPath());
            } catch (AppDataOperator.OperateNoResultException e) {
                Logger.warn("list sub dir failed, IGNORE. ", e);
                FileStatsReporter.reportScanFailed(dataRegionTag, true, e);
                return;
            }
            // Copying names into a HashSet drops duplicate entries from the listing; iteration
            // order is then unspecified.
            Set<String> subFileSet = new HashSet<>();
            for (String subFile : subListFiles) {
                subFileSet.add(subFile);
            }
            FileStatsReporter.reportDirScanned(dataRegionTag);
            for (String subFileName : subFileSet) {
                if (Thread.currentThread().isInterrupted()) {
                    throw new InterruptedException("task canceled");
                }

                File dataPath = subDir == null ? new File(subFileName) : new File(subDir, subFileName);
                ScanInfo scanInfo;

                // Each entry is queried by its absolute path, while dataPath keeps the relative
                // form used in AppDataPath.
                try {
                    scanInfo = operator.queryAppInfo(getContext(), new File(appDataRoot, dataPath.getPath()).getPath());
                } catch (AppDataOperator.OperateNoResultException e) {
                    Logger.warn("get file info failed, IGNORE. ", e);
                    FileStatsReporter.reportScanFailed(region.toString() + dataPath.getPath(), false, e);
                    continue;
                }

                if (scanInfo instanceof DirScanInfo) {
                    scanDirRecursive(operator, appDataRoot, dataPath, region, bufferedWriter);
                } else if (scanInfo instanceof FileScanInfo) {
                    AppDataFileInfo fileInfo = new AppDataFileInfo(
                            new AppDataPath(region, dataPath.getPath()), ((FileScanInfo) scanInfo).info);
                    long fileSize = ((FileScanInfo) scanInfo).info.size;
                    mScanSpeedRecorder.addSize(fileSize);
                    // NO_WRAP keeps each encoded record on one line, which pagingUploadMeta relies
                    // on when it reads one record per readLine.
                    bufferedWriter.write(Base64.encodeToString(fileInfo.toJson().toString().getBytes(), Base64.NO_WRAP));
                    bufferedWriter.newLine();

                    // The two temp counters are reset by postFileScannedMessage, while
                    // mScannedAppDataSize only grows and totals the whole region.
                    ++mTempUpdateScanFileCount;
                    mTempUpdateScanFileSize += fileSize;
                    mScannedAppDataSize += fileSize;
                    if (mTempUpdateScanFileCount >= MAX_UPDATE_SCAN_FILE_COUNT
                            || mTempUpdateScanFileSize >= MAX_UPDATE_SCAN_FILE_SIZE) {
                        postFileScannedMessage();
                    }
                } else {
                    throw new IllegalStateException("unknown scan info type, " + scanInfo);
                }
            }
        } catch (InterruptedException | IOException | AppDataOperator.OperateFailedException e) {
            breakTaskByException(e);
        }
    }

    /**
     * Uploads the current page, then sends each file the server lacks to dispatchOrBatchGroup and
     * adds its size to the diff totals. Every file in the page, missing or not, is reported and
     * counted in the upload speed recorder.
     */
    private void uploadMeta(CloudBackupNetwork network) throws CloudBackupNetwork.NetworkNotAvailableException {
        mUploadMetaSpeedRecorder.start();
        try {
            // the server answers with the files it does not have yet
            List<AppDataFileInfo> notExistFiles = AppDataFetcher.uploadFileInfos(
                    getContext(), network, mIsBackground, mDeviceId, mWorkingId, mPackageName, mMetaUploadRecord.currentList);
            Logger.info("upload file info, total " + mMetaUploadRecord.currentList.size() + " and " + notExistFiles.size() + " not exist");
            for (AppDataFileInfo fileInfo : mMetaUploadRecord.currentList) {
                boolean notExist = notExistFiles.contains(fileInfo);
                if (notExist) {
                    dispatchOrBatchGroup(fileInfo);
                    mAppDataDiffSize += fileInfo.fileInfo.size;
                    // Files above 1500 MiB are counted again here: a 2000 MiB missing file adds
                    // 2000 MiB to both totals, so checkDiskSpace asks for 4000 MiB.
                    mSplitAppDataDiffSize += (fileInfo.fileInfo.size > 1500L * 1024 * 1024 ? fileInfo.fileInfo.size : 0);
                }
                mUploadMetaSpeedRecorder.addSize(fileInfo.fileInfo.size);
                FileStatsReporter.reportFileMeta(
                        fileInfo.path.getEncoded(), fileInfo.fileInfo.name, fileInfo.fileInfo.size, notExist);
            }
            // The page is cleared after processing; the next PAGING_UPLOAD_META call sets a new
            // one.
            mMetaUploadRecord.currentList = null;
        } catch (RequestBadResponseException | RequestIOException | ProtocolBadContentException
                | RequestServiceNotAvailableException | CloudBackupOperationFailedException
                | InterruptedException | ScanResult.TransformFailedException
                | PersistenceFileHandler.FileHandleErrorException e) {
            breakTaskByException(e);
        } catch (CloudBackupNetwork.NetworkNotAvailableException e) {
            // A lost network cancels the speed measurement and rethrows, leaving currentList
            // unchanged.
            mUploadMetaSpeedRecorder.cancel();
            throw e;
        }
        mUploadMetaSpeedRecorder.stop();
    }

    /**
     * Reads the next page of scanned file infos from the scan record.
     * Returns false once the record is exhausted.
     */
    private boolean pagingUploadMeta() {
        // Disk figures are captured only on the first call and appear only in the message built
        // when the record file cannot be opened.
        String errorMessage = "";
        long totalBytes = 0;
        long availableSizeMb = 0;
        boolean isEnoughSpace = true;

        try {
            if (mMetaUploadRecord == null) {
                totalBytes = DiskSpaceUtils.getExternalTotalBytes();
                availableSizeMb = DiskSpaceUtils.getAvailableSizeMb(getContext());
                isEnoughSpace = DiskSpaceUtils.isGapAtLeastOneGb(availableSizeMb, totalBytes);
                FileReader metaReader = new FileReader(mScanRecordFile);
                BufferedReader bufferedReader = new BufferedReader(metaReader);
                mMetaUploadRecord = new MetaUploadRecord(bufferedReader, null);
            }
            List<AppDataFileInfo> pagingRead = new ArrayList<>();
            // metaReader becomes null at end of file. A page cut short still returns true, and the
            // next call then finds the reader null and builds an empty page. With 600 records the
            // calls yield 300, 300, then an empty page and false.
            if (mMetaUploadRecord.metaReader != null) {
                for (int i = 0; i < 300; ++i) {
                    String line = mMetaUploadRecord.metaReader.readLine();
                    if (line == null) {
                        IoUtils.closeQuietly(mMetaUploadRecord.metaReader);
                        mMetaUploadRecord.metaReader = null;
                        break;
                    } else {
                        byte[] bytes = null;
                        try {
                            bytes = Base64.decode(line, Base64.NO_WRAP);
                        } catch (IllegalArgumentException e) {
                            breakTaskByException(e);
                        }
                        pagingRead.add(AppDataFileInfo.JsonFactory.fromJson(new JSONObject(new String(bytes))));
                    }
                }
            }

            // Setting the record to null means any later call would reopen the scan record from
            // its first line.
            if (pagingRead.isEmpty()) {
                mMetaUploadRecord = null;
                return false;
            } else {
                mMetaUploadRecord.currentList = pagingRead;
                return true;
            }

        } catch (FileNotFoundException e) {
            errorMessage += " , " + e.getMessage();
        } catch (IOException e) {
            breakTaskByException(e);
        } catch (AppDataPath.BadContentException e) {
            breakTaskByException(e);
        } catch (JSONException e) {
            breakTaskByException(e);
        }

        // Only the FileNotFoundException branch fills errorMessage, so only that case attaches the
        // disk figures to the reported exception.
        if (!"".equals(errorMessage)) {
            String spaceMessage = "pagingUploadMeta: availableStorageSize " + availableSizeMb  + " , totalStorageSize " + totalBytes  + " , isEnoughSpace " + isEnoughSpace;
            Logger.info(spaceMessage);
            breakTaskByException(new FileNotFoundException(spaceMessage + errorMessage));
        }

        // Reached only when a catch branch falls through without returning.
        throw new IllegalStateException("should not reach here");
    }

    @Override
    protected void onFinish(boolean isStopped) {
        // Runs whether the task completed or stopped. A reader left open by an unfinished paging
        // loop is closed before the temp directory, scan_record included, is cleared. A failed
        // clear is only logged, so the persistence handler is still closed.
        super.onFinish(isStopped);

        if (mMetaUploadRecord != null) {
            if (mMetaUploadRecord.metaReader != null) {
                IoUtils.closeQuietly(mMetaUploadRecord.metaReader);
            }
            mMetaUploadRecord = null;
        }
        try {
            FileUtils.clearDir(mTempDir);
        } catch (IOException e) {
            Logger.warn("clean cache failed, IGNORE. ", e);
        }
        mScanResultPersistHandler.close();
    }

    private void dispatchLastGroup() {
        try {
            // Flushes small files still held after the last page, since dispatchOrBatchGroup pops
            // the group only when a limit is reached.
            if (mBatchDataGroup.size() > 0) {
                dispatchOrStore(new BatchScanResult(mPackageName, mBatchDataGroup.popAll()));
            }
        } catch (ScanResult.TransformFailedException | PersistenceFileHandler.FileHandleErrorException e) {
            breakTaskByException(e);
        }
    }

    // large files are dispatched alone, small ones are collected into batches
    private void dispatchOrBatchGroup(AppDataFileInfo fileInfo)
            throws PersistenceFileHandler.FileHandleErrorException, ScanResult.TransformFailedException {
        // 2 MiB is the split: a 3 MiB file becomes its own SingleScanResult, while 1 MiB files
        // collect until 1000 files or 100 MiB, so the 100th 1 MiB file fills the group and pops it
        // as one BatchScanResult.
        if (fileInfo.fileInfo.size >= 2L * 1024 * 1024) {
            dispatchOrStore(new SingleScanResult(mPackageName, fileInfo));
        } else {
            mBatchDataGroup.add(fileInfo);
            if (mBatchDataGroup.size() >= 1000 || mBatchDataGroup.getFileTotalSize() >= 100L * 1024 * 1024) {
                dispatchOrStore(new BatchScanResult(mPackageName, mBatchDataGroup.popAll()));
            }
        }
    }

    // hands the result to the queue if possible, otherwise persists it
    private void dispatchOrStore(ScanResult result)
            throws PersistenceFileHandler.FileHandleErrorException, ScanResult.TransformFailedException {
        // After abortDispatch, results are dropped: neither queued nor written.
        if (mAbortDispatch) {
            return;
        }
        // offer does not block. When mObtainAppDataAhead is false or the queue rejects the result,
        // it is serialized to the persistence file instead, so each result goes to one of the two.
        // The listener is notified on its thread only for queued results.
        if (mObtainAppDataAhead && mScanResultQueue.offer(result)) {
            postOnListenerThread(() -> {
                if (mDispatchListener != null) {
                    mDispatchListener.onDataDispatch();
                }
            });
        } else {
            mScanResultPersistHandler.writeLine(ScanResult.serialize(result));
        }
    }

    private void checkDiskSpace() {
        try {
            // The need is the missing-file size plus the large-file extra, minus any growth of
            // this app's own data since scanPrepare: 500 MB needed with 120 MB growth leaves 380
            // MB. A shrink is ignored, and nothing is requested when the result is not positive.
            long neededSize = mAppDataDiffSize + mSplitAppDataDiffSize;
            long duplicateSize =
                    AppUsageHelper.getAppDataSize(getContext(), getContext().getPackageName())
                            - mCloudBackupDataSize;
            if (duplicateSize > 0) {
                neededSize -= duplicateSize;
            }
            if (neededSize > 0) {
                Logger.info("acquireSpace size " + neededSize + ", region " + mRegion);
                DiskSpaceUtils.ensureSpace(getContext(), neededSize);
            }
        } catch (DiskSpaceUtils.NoEnoughSpaceException e) {
            // The rethrown exception carries the full need, before any growth is subtracted.
            breakTaskByException(new DiskSpaceUtils.NoEnoughSpaceException(mAppDataDiffSize + mSplitAppDataDiffSize));
        } catch (AppUsageHelper.AppUsageDeniedException e) {
            breakTaskByException(e);
        } catch (PackageManager.NameNotFoundException e) {
            breakTaskByException(e);
        } catch (IOException e) {
            breakTaskByException(e);
        }
    }

    public void setFileScanListener(FileScanListener listener) {
        // checkRunInListenerHandlerThread guards the assignment; the field is read inside lambdas
        // posted through postOnListenerThread.
        checkRunInListenerHandlerThread();
        mFileScanListener = listener;
    }

    private void postFileScannedMessage() {
        // Counters are reset on the scanning thread before posting, so the next threshold counts
        // from zero.
        mTempUpdateScanFileCount = 0;
        mTempUpdateScanFileSize = 0;
        postOnListenerThread(() -> {
            if (mFileScanListener != null) {
                mFileScanListener.onFileScanned();
            }
        });
    }

    @Override
    public void abortDispatch() {
        mAbortDispatch = true;
    }

    @Override
    public boolean hasNextData() {
        // Reflects only queued results; results written through the persistence handler are not
        // seen here.
        return !mScanResultQueue.isEmpty();
    }

    @Override
    public ScanResult pollDataOrNull() {
        return mScanResultQueue.poll();
    }

    @Override
    public void setDataDispatchListener(DataDispatchListener listener) {
        checkRunInListenerHandlerThread();
        mDispatchListener = listener;
    }

    /**
     * Holds small files between batch dispatches with their running total size. popAll hands over
     * the list and starts an empty one, so later adds never touch a popped list.
     */
    private class AppDataGroup {
        private List<AppDataFileInfo> mList;
        private long mTotalSize;

        public AppDataGroup() {
            mList = new ArrayList<>();
            mTotalSize = 0;
        }

        public long getFileTotalSize() {
            return mTotalSize;
        }

        public void add(AppDataFileInfo fileInfo) {
            mList.add(fileInfo);
            mTotalSize += fileInfo.fileInfo.size;
        }

        public boolean isEmpty() {
            return mList.isEmpty();
        }

        public int size() {
            return mList.size();
        }

        public List<AppDataFileInfo> popAll() {
            List<AppDataFileInfo> pop = mList;
            mList = new ArrayList<>();
            mTotalSize = 0;
            return pop;
        }
    }

    /**
     * Paging state: the open reader, null after end of file, and the page awaiting upload, null
     * once uploadMeta has processed it.
     */
    private class MetaUploadRecord {
        public BufferedReader metaReader;
        public List<AppDataFileInfo> currentList;

        public MetaUploadRecord(BufferedReader reader, List<AppDataFileInfo> fileInfo) {
            this.metaReader = reader;
            this.currentList = fileInfo;
        }
    }

    public interface FileScanListener {
        void onFileScanned();
    }

    /**
     * Batch group for files under 2 MiB, created in the constructor.
     */
    private final AppDataGroup mBatchDataGroup;
    /**
     * Files and bytes scanned since the last progress post.
     */
    private int mTempUpdateScanFileCount;
    private long mTempUpdateScanFileSize;
    /**
     * Set in scanPrepare, written by scanDir and read page by page in pagingUploadMeta.
     */
    private File mScanRecordFile;
    /**
     * Null until the first paging call, and again after an empty page or onFinish.
     */
    private MetaUploadRecord mMetaUploadRecord;
}
