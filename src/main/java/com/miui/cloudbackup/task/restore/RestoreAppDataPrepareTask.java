/*
 * Prepares one package's app data for download in three network steps that runOnNetworkAtStep
 * drives. CHECK_MERGE_STATUS polls a server task with pollCenterTask, keeps the reported total
 * size and checks free disk space. GET_RESTORE_DATA pages through the package's stored-data
 * metadata and writes each item as one line through the persistence handler. DISPATCH_DOWNLOAD
 * reads those lines back and hands them one at a time to a consumer through a one-slot queue,
 * posting a listener callback for each. Consumers take items with pollDataOrNull and can stop the
 * dispatch with abortDispatch.
 */
package com.miui.cloudbackup.task.restore;

import common.PageResult;
import stats.SpeedRecorder;

import com.miui.cloudbackup.infos.appdata.AppDataServerStoredInfo;
import com.miui.cloudbackup.infos.appdata.PersistenceFileHandler;
import com.miui.cloudbackup.server.RemoteServiceException;
import com.miui.cloudbackup.server.transport.CloudBackupNetwork;
import com.miui.cloudbackup.task.CloudBackupRunOnNetworkTask;
import com.miui.cloudbackup.task.CloudBackupTask;
import com.miui.cloudbackup.task.DataDispatchTask;
import com.miui.cloudbackup.utils.CloudCenterProtocolPollingUtils;
import com.miui.cloudbackup.utils.DiskSpaceUtils;

import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

import logging.Logger;

import protocol.ServerTaskInfo;
import model.MergeStatusRecorder;
import protocol.CenterPollingResult;

import request.AppDataFetcher;

public class RestoreAppDataPrepareTask extends CloudBackupRunOnNetworkTask implements DataDispatchTask<AppDataServerStoredInfo> {
    private final long mBackupId;
    /**
     * Kept across calls, so a repeated getRestoreData continues from the stored offset and page
     * index instead of the first page.
     */
    private PageRecord mCurPageRecord;
    private final String mDeviceId;
    private final boolean mIsBackground;
    private final String mPackageName;
    private final PersistenceFileHandler mStoredInfoPersistenceHandler;
    /**
     * Capacity is 1, so dispatchDownload waits in put until the previous item has been polled.
     */
    private final BlockingQueue<AppDataServerStoredInfo> mServerStoredInfoQueue;
    private final MergeStatusRecorder mCheckMergeStatusRecorder = new MergeStatusRecorder();
    /**
     * Stays -1 until checkMergeStatus stores the server total. It is volatile so that a read on
     * another thread sees the stored value.
     */
    private volatile long mRestoreAppDataTotalSize = -1;
    private DataDispatchTask.DataDispatchListener mDispatchListener;
    /**
     * Set by abortDispatch and checked by the dispatch loop before each line.
     */
    private volatile boolean mAbortDispatch = false;
    private final SpeedRecorder mDownloadMetaSpeedRecorder = new SpeedRecorder("download_meta_speed");

    public static class RestoreAppDataPrepareTaskStep extends CloudBackupTask.RunTaskStep {
        public static final RestoreAppDataPrepareTaskStep CHECK_MERGE_STATUS = new RestoreAppDataPrepareTaskStep("CHECK_MERGE_STATUS");
        public static final RestoreAppDataPrepareTaskStep GET_RESTORE_DATA = new RestoreAppDataPrepareTaskStep("GET_RESTORE_DATA");
        public static final RestoreAppDataPrepareTaskStep DISPATCH_DOWNLOAD = new RestoreAppDataPrepareTaskStep("DISPATCH_DOWNLOAD");

        public RestoreAppDataPrepareTaskStep(String stepName) {
            super(stepName);
        }
    }

    public class MergeDataFailedException extends Exception {
        public MergeDataFailedException(String message) {
            super(message);
        }
    }

    private class PageRecord {
        /**
         * Server offset for the next page, empty for the first page.
         */
        public String offset;
        public int pageIndex;

        public PageRecord(String offset, int pageIndex) {
            this.offset = offset;
            this.pageIndex = pageIndex;
        }
    }

    public RestoreAppDataPrepareTask(CloudBackupRunOnNetworkTask.NetworkTaskContext context, String packageName, String deviceId, long backupId, boolean isBackground, PersistenceFileHandler persistenceHandler) {
        super(context);
        this.mPackageName = packageName;
        this.mDeviceId = deviceId;
        this.mBackupId = backupId;
        this.mIsBackground = isBackground;
        this.mStoredInfoPersistenceHandler = persistenceHandler;
        this.mServerStoredInfoQueue = new LinkedBlockingQueue(1);
    }

    public long getBackupId() {
        return this.mBackupId;
    }

    public MergeStatusRecorder getCheckMergeStatusDurationRecorder() {
        return this.mCheckMergeStatusRecorder;
    }

    public String getPackageName() {
        return this.mPackageName;
    }

    public long getRestoreAppDataTotalSize() {
        return this.mRestoreAppDataTotalSize;
    }

    /**
     * Null starts at CHECK_MERGE_STATUS, and the steps run in a fixed order. DISPATCH_DOWNLOAD
     * returns null as the last step.
     */
    @Override // com.miui.cloudbackup.task.CloudBackupRunOnNetworkTask
    protected CloudBackupTask.RunTaskStep runOnNetworkAtStep(CloudBackupNetwork network, CloudBackupTask.RunTaskStep step) throws CloudBackupNetwork.NetworkNotAvailableException {
        if (step == null) {
            return RestoreAppDataPrepareTaskStep.CHECK_MERGE_STATUS;
        }
        if (RestoreAppDataPrepareTaskStep.CHECK_MERGE_STATUS == step) {
            checkMergeStatus(network);
            return RestoreAppDataPrepareTaskStep.GET_RESTORE_DATA;
        } else if (RestoreAppDataPrepareTaskStep.GET_RESTORE_DATA == step) {
            getRestoreData(network);
            return RestoreAppDataPrepareTaskStep.DISPATCH_DOWNLOAD;
        } else if (RestoreAppDataPrepareTaskStep.DISPATCH_DOWNLOAD == step) {
            dispatchDownload();
            return null;
        } else {
            throw new IllegalStateException("should not reach here");
        }
    }

    /**
     * Any status other than SUCCESS, a polling timeout, an interruption, or too little disk space
     * for the reported total is passed to breakTaskByException. A lost network cancels the
     * duration recorder instead of stopping it, and the exception is rethrown to the caller.
     */
    private void checkMergeStatus(CloudBackupNetwork network) throws CloudBackupNetwork.NetworkNotAvailableException {
        this.mCheckMergeStatusRecorder.start();
        try {
            CenterPollingResult mergeStatusResult = CloudCenterProtocolPollingUtils.pollCenterTask(getContext(), network, this.mIsBackground, this.mDeviceId, this.mBackupId);
            if (mergeStatusResult.taskInfo.status != ServerTaskInfo.ServerTaskStatus.SUCCESS) {
                CloudBackupTask.breakTaskByException(new MergeDataFailedException("merge failed with status: " + mergeStatusResult.taskInfo.status + ", errorCode: " + mergeStatusResult.taskInfo.errorCode));
            }
            // This total is also given to the metadata speed recorder in getRestoreData.
            this.mRestoreAppDataTotalSize = mergeStatusResult.totalSize;
            DiskSpaceUtils.ensureSpace(getContext(), this.mRestoreAppDataTotalSize);
        } catch (RemoteServiceException e) {
            CloudBackupTask.breakTaskByException(e);
        } catch (CloudCenterProtocolPollingUtils.PollingTimeoutException e) {
            CloudBackupTask.breakTaskByException(e);
        } catch (InterruptedException e) {
            CloudBackupTask.breakTaskByException(e);
        } catch (DiskSpaceUtils.NoEnoughSpaceException e) {
            CloudBackupTask.breakTaskByException(e);
        } catch (CloudBackupNetwork.NetworkNotAvailableException e) {
            this.mCheckMergeStatusRecorder.cancel();
            throw e;
        }
        this.mCheckMergeStatusRecorder.stop();
    }

    /**
     * Fetches pages of 300 items and writes each serialized item as one line, until the server
     * reports no more pages.
     */
    private void getRestoreData(CloudBackupNetwork network) throws CloudBackupNetwork.NetworkNotAvailableException {
        this.mDownloadMetaSpeedRecorder.start();
        try {
            this.mStoredInfoPersistenceHandler.openWriter();
            PageRecord pageRecord = this.mCurPageRecord;
            if (pageRecord == null) {
                this.mCurPageRecord = new PageRecord("", 0);
            }
            int count = 0;
            while (true) {
                // Page indexes start at 0 and the check runs before each fetch. So 101 pages,
                // index 0 through 100, are allowed, and fetching index 101 is refused.
                if (this.mCurPageRecord.pageIndex > 100) {
                    CloudBackupTask.breakTaskByException(new IllegalStateException("restore app data page count more than 100. "));
                }
                PageResult response = AppDataFetcher.fetchPage(network, this.mIsBackground, this.mDeviceId, this.mBackupId, this.mPackageName, this.mCurPageRecord.offset, 300);
                for (AppDataServerStoredInfo item : (List<AppDataServerStoredInfo>) response.items) {
                    this.mStoredInfoPersistenceHandler.writeLine(AppDataServerStoredInfo.serialize(item));
                    count++;
                }
                if (!response.hasMore) {
                    // The writer is closed here once the last page has been written; the finally
                    // block also closes it on every other exit.
                    this.mStoredInfoPersistenceHandler.close();
                    Logger.info("restore app data list load finished, size " + count);
                    break;
                }
                this.mCurPageRecord.offset = response.nextOffset;
                this.mCurPageRecord.pageIndex++;
            }
        } catch (RemoteServiceException e) {
            CloudBackupTask.breakTaskByException(e);
        } catch (InterruptedException e) {
            CloudBackupTask.breakTaskByException(e);
        } catch (CloudBackupNetwork.NetworkNotAvailableException e) {
            this.mDownloadMetaSpeedRecorder.cancel();
            throw e;
        } catch (PersistenceFileHandler.FileHandleErrorException e) {
            CloudBackupTask.breakTaskByException(e);
        } catch (AppDataServerStoredInfo.TransformFailedException e) {
            CloudBackupTask.breakTaskByException(e);
        } finally {
            this.mStoredInfoPersistenceHandler.close();
        }
        this.mDownloadMetaSpeedRecorder.setTotalSize(this.mRestoreAppDataTotalSize);
        this.mDownloadMetaSpeedRecorder.stop();
    }

    /**
     * Reads the lines back in the order they were written, parses each one, queues it and posts a
     * callback. It stops at end of file, or early once abortDispatch has been called, and the
     * handler is closed on every exit.
     */
    private void dispatchDownload() {
        try {
            try {
                this.mStoredInfoPersistenceHandler.openReader();
                while (true) {
                    if (!this.mAbortDispatch) {
                        String metaString = this.mStoredInfoPersistenceHandler.readLine();
                        if (metaString == null) {
                            break;
                        }
                        AppDataServerStoredInfo storedInfo = AppDataServerStoredInfo.parse(metaString);
                        // Blocks while the previous item is still unpolled, so the queue holds at
                        // most one parsed item.
                        this.mServerStoredInfoQueue.put(storedInfo);
                        postOnListenerThread(new Runnable() {
                            @Override // java.lang.Runnable
                            public void run() {
                                // The listener is read when the callback runs, not when it is
                                // posted, and no call is made while it is null.
                                if (RestoreAppDataPrepareTask.this.mDispatchListener != null) {
                                    RestoreAppDataPrepareTask.this.mDispatchListener.onDataDispatch();
                                }
                            }
                        });
                    } else {
                        return;
                    }
                }
            } catch (PersistenceFileHandler.FileHandleErrorException e) {
                CloudBackupTask.breakTaskByException(e);
            } catch (AppDataServerStoredInfo.TransformFailedException e) {
                CloudBackupTask.breakTaskByException(e);
            } catch (InterruptedException e) {
                // An interruption while waiting in put is passed to breakTaskByException.
                CloudBackupTask.breakTaskByException(e);
            }
        } finally {
            this.mStoredInfoPersistenceHandler.close();
        }
    }

    /**
     * The listener stored here is called from the callbacks that dispatchDownload posts with
     * postOnListenerThread.
     */
    @Override // com.miui.cloudbackup.task.DataDispatchTask
    public void setDataDispatchListener(DataDispatchTask.DataDispatchListener listener) {
        checkRunInListenerHandlerThread();
        this.mDispatchListener = listener;
    }

    /**
     * Does not block, and returns null when no item is waiting.
     */
    @Override // com.miui.cloudbackup.task.DataDispatchTask
    public AppDataServerStoredInfo pollDataOrNull() {
        return this.mServerStoredInfoQueue.poll();
    }

    /**
     * Reports only whether an item is waiting right now. It can be false between items while
     * dispatchDownload is still reading, so false does not mean the data is exhausted.
     */
    @Override // com.miui.cloudbackup.task.DataDispatchTask
    public boolean hasNextData() {
        return !this.mServerStoredInfoQueue.isEmpty();
    }

    /**
     * Takes effect at the next check in dispatchDownload's loop. An item already in the queue
     * stays there.
     */
    @Override // com.miui.cloudbackup.task.DataDispatchTask
    public void abortDispatch() {
        this.mAbortDispatch = true;
    }
}
