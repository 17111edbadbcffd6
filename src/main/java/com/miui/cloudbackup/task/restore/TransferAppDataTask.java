/*
 * Declares the base for tasks that transfer one package's app data, each reporting the file size
 * and count it will move. Its Factory picks the concrete task from the runtime type of the server
 * stored info: AppDataStoredInfo gives a single-data task, SplitAppDataStoredInfo a split task and
 * AppStoredInfo a batch task. Any other value is rejected with IllegalArgumentException.
 */
package com.miui.cloudbackup.task.restore;

import common.TaskCache;

import com.miui.cloudbackup.infos.appdata.AppDataServerStoredInfo;
import com.miui.cloudbackup.infos.appdata.AppStoredInfo;
import com.miui.cloudbackup.infos.appdata.AppDataStoredInfo;
import com.miui.cloudbackup.infos.appdata.SplitAppDataStoredInfo;
import com.miui.cloudbackup.task.CloudBackupTask;

public abstract class TransferAppDataTask extends CloudBackupTask {

    public TransferAppDataTask(TaskContext context) {
        super(context);
    }
    public abstract long getTransferFileSize();
    public abstract int getTransferFileCount();

    /**
     * Public constructor so each subclass can define its own step constants.
     */
    public static class TransferAppDataTaskStep extends RunTaskStep {
        public TransferAppDataTaskStep(String name) {
            super(name);
        }
    }

    public static class Factory {
        /**
         * The instanceof checks run in this order, so a value matching more than one type takes
         * the first matching branch. A null info fails every check and gives
         * IllegalArgumentException with the message "unknown appStoredInfo null".
         */
        public static TransferAppDataTask create(TaskContext taskContext,
                                           String packageName,
                                           AppDataServerStoredInfo appDataServerStoredInfo,
                                           TaskCache baseDirTarCache,
                                           TaskCache userDirTarCache) {
            if (appDataServerStoredInfo instanceof AppDataStoredInfo) {
                // The single variant is given only the user dir cache; baseDirTarCache is not used
                // on this path.
                return new TransferSingleAppDataTask(taskContext,
                        packageName, (AppDataStoredInfo) appDataServerStoredInfo,
                        userDirTarCache);
            } else if (appDataServerStoredInfo instanceof SplitAppDataStoredInfo) {
                return new TransferSplitAppDataTask(taskContext,
                        packageName, (SplitAppDataStoredInfo) appDataServerStoredInfo,
                        baseDirTarCache, userDirTarCache);
            } else if (appDataServerStoredInfo instanceof AppStoredInfo) {
                return new TransferBatchAppDataTask(taskContext,
                        packageName, (AppStoredInfo) appDataServerStoredInfo,
                        baseDirTarCache, userDirTarCache);
            } else {
                throw new IllegalArgumentException("unknown appStoredInfo " + appDataServerStoredInfo);
            }
        }
    }
}
