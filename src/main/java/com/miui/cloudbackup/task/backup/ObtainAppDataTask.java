/*
 * Base for tasks that fetch an app's scanned data into local files for upload, plus a factory that
 * picks the concrete task from the kind of scan result. A single-file scan goes to the single-file
 * task when its size is at most 1500 MB, and to the split task otherwise. A batch scan goes to the
 * batch task, and any other result type is rejected. Every created task receives the same caches,
 * metadata persistence handler, upload queue and ahead flag.
 */
package com.miui.cloudbackup.task.backup;

import common.TaskCache;

import com.miui.cloudbackup.infos.appdata.AppDataUploadMeta;
import com.miui.cloudbackup.infos.appdata.BatchScanResult;
import com.miui.cloudbackup.infos.appdata.PersistenceFileHandler;
import com.miui.cloudbackup.infos.appdata.ScanResult;
import com.miui.cloudbackup.infos.appdata.SingleScanResult;
import com.miui.cloudbackup.task.CloudBackupTask;

import java.util.concurrent.LinkedBlockingQueue;

import logging.Logger;

public abstract class ObtainAppDataTask extends CloudBackupTask {

    public static class ObtainAppDataTaskStep extends RunTaskStep {

        public ObtainAppDataTaskStep(String name) {
            super(name);
        }
    }


    public static class Factory {
        /**
         * Dispatch is by the runtime type of scanResult. A null scanResult fails both instanceof
         * checks and so also ends in the IllegalArgumentException.
         */
        public static ObtainAppDataTask create(
                TaskContext taskContext,
                ScanResult scanResult,
                TaskCache taskCache,
                TaskCache uploadDirCache,
                PersistenceFileHandler uploadMetaPersistHandler,
                LinkedBlockingQueue<AppDataUploadMeta> uploadMetaQueue,
                boolean uploadAhead) {
            if (scanResult instanceof SingleScanResult) {
                SingleScanResult singleScanResult = (SingleScanResult)scanResult;
                // 不超过 1500MB 的文件使用 ObtainSingleAppDataTask，否则使用 ObtainSplitAppDataTask
                if (singleScanResult.fileInfo.fileInfo.size <= 1024 * 1024 * 1500L) {
                    Logger.info("start ObtainSingleAppDataTask path: " + singleScanResult.fileInfo.path);
                    return new ObtainSingleAppDataTask(taskContext, singleScanResult, taskCache, uploadDirCache, uploadMetaPersistHandler, uploadMetaQueue, uploadAhead);
                }
                Logger.info("start ObtainSplitAppDataTask path: " + singleScanResult.fileInfo.path);
                return new ObtainSplitAppDataTask(taskContext, singleScanResult, taskCache, uploadDirCache, uploadMetaPersistHandler, uploadMetaQueue, uploadAhead);
            }

            if (scanResult instanceof BatchScanResult) {
                BatchScanResult batchScanResult = (BatchScanResult)scanResult;
                Logger.info("start ObtainBatchAppDataTask size: " + batchScanResult.fileInfos.size());
                return new ObtainBatchAppDataTask(taskContext, batchScanResult, taskCache, uploadDirCache, uploadMetaPersistHandler, uploadMetaQueue, uploadAhead);
            }
            throw new IllegalArgumentException("unknown scan result " + scanResult);
        }
    }

    public abstract long getTotalSize();

    public ObtainAppDataTask(TaskContext context) {
        super(context);
    }
}
