/*
 * Prepares a package for app data restore, then feeds the stored data descriptions to a consumer.
 * The steps run in a fixed order: PREPARE checks the apk exists, UNINSTALL_CURRENT_VERSION removes
 * or rejects an installed copy, INSTALL_APK installs the apk, PREPARE_BASE_DIR places a .restore
 * marker in each supported data region, and DISPATCH_TRANSFER reads persisted records.
 * DISPATCH_TRANSFER parses each record into a one-slot queue and notifies the listener on the
 * listener thread. The consumer drains the queue with pollDataOrNull and can stop the loop with
 * abortDispatch. onFinish clears the task cache and deletes the apk however the task ends.
 */
package com.miui.cloudbackup.task.restore;

import android.system.ErrnoException;
import android.system.OsConstants;

import common.ApkInstaller;
import common.AppDataSource;
import common.FileUtils;
import common.TaskCache;

import com.miui.cloudbackup.helper.AppDataOperator;
import com.miui.cloudbackup.helper.AppDataOperatorFactory;
import com.miui.cloudbackup.infos.appdata.AppDataRegion;
import com.miui.cloudbackup.infos.appdata.AppDataServerStoredInfo;
import com.miui.cloudbackup.infos.appdata.PersistenceFileHandler;
import com.miui.cloudbackup.task.CloudBackupTask;
import com.miui.cloudbackup.task.DataDispatchTask;
import com.miui.cloudbackup.utils.CloudBackupUtils;

import java.io.File;
import java.io.IOException;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

import micloud.compat.v18.backup.PackageManagerInvokeTimeoutException;
import micloud.compat.v18.backup.PackageManagerOperateFailedException;

import miui.os.UserHandle;

import pkgmanager.PackageUninstaller;

import logging.Logger;

public class TransferAppDataPrepareTask extends CloudBackupTask implements DataDispatchTask<AppDataServerStoredInfo> {
    /**
     * 60 * 1_000 = 60000 ms, so the uninstall call is given 60 seconds to finish.
     */
    private static final long INVOKE_UNINSTALL_WAITING_TIME_MILLS = 60 * 1_000;

    /**
     * Written by abortDispatch from another thread and read by the dispatch loop, hence volatile.
     * It is checked only before each record is read.
     */
    private volatile boolean mAbortDispatch = false;
    private final String mPackageName;
    private final File mApkFile;
    private final TaskCache mTaskCache;
    private final boolean mUninstallIfExist;
    private final PersistenceFileHandler mStoredInfoPersistenceHandler;
    /**
     * Capacity 1, so the dispatch loop stays at most one record ahead of the consumer: put blocks
     * until pollDataOrNull takes the waiting item.
     */
    private final BlockingQueue<AppDataServerStoredInfo> mServerStoredInfoQueue;

    /**
     * Set in setDataDispatchListener and read inside runnables posted to the listener thread, so
     * both accesses happen on that thread.
     */
    private DataDispatchListener mDispatchListener;

    public static final class TransferAppDataPrepareTaskStep extends RunTaskStep {
        public static final TransferAppDataPrepareTaskStep PREPARE = new TransferAppDataPrepareTaskStep("PREPARE");
        public static final TransferAppDataPrepareTaskStep UNINSTALL_CURRENT_VERSION =
                new TransferAppDataPrepareTaskStep("UNINSTALL_CURRENT_VERSION");
        public static final TransferAppDataPrepareTaskStep INSTALL_APK = new TransferAppDataPrepareTaskStep("INSTALL_APK");
        public static final TransferAppDataPrepareTaskStep PREPARE_BASE_DIR = new TransferAppDataPrepareTaskStep("PREPARE_BASE_DIR");
        public static final TransferAppDataPrepareTaskStep DISPATCH_TRANSFER = new TransferAppDataPrepareTaskStep("DISPATCH_TRANSFER");

        private TransferAppDataPrepareTaskStep(String name) {
            super(name);
        }
    }

    public TransferAppDataPrepareTask(TaskContext context, String packageName, File apkFile, TaskCache taskCache, boolean uninstallIfExist, PersistenceFileHandler storedInfoPersistenceHandler) {
        super(context);
        mPackageName = packageName;
        mApkFile = apkFile;
        mTaskCache = taskCache;
        mUninstallIfExist = uninstallIfExist;
        mStoredInfoPersistenceHandler = storedInfoPersistenceHandler;
        mServerStoredInfoQueue = new LinkedBlockingQueue<>(1);
    }

    /**
     * Runs on every finish, including a stop, so cached tar data and the downloaded apk are
     * removed even after a failed step; a delete failure is only logged.
     */
    @Override
    protected void onFinish(boolean isStopped) {
        super.onFinish(isStopped);
        mTaskCache.clear();
        try {
            FileUtils.delete(mApkFile);
        } catch (IOException e) {
            Logger.error(e);
        }
    }

    @Override
    protected RunTaskStep runTaskAtStep(RunTaskStep currentStep) {
        // Each branch runs one step and returns the next one, so a step that breaks the task stops
        // the chain before later steps run.
        if (currentStep == null) {
            return TransferAppDataPrepareTaskStep.PREPARE;
        } else if (TransferAppDataPrepareTaskStep.PREPARE == currentStep) {
            prepare();
            return TransferAppDataPrepareTaskStep.UNINSTALL_CURRENT_VERSION;
        } else if (TransferAppDataPrepareTaskStep.UNINSTALL_CURRENT_VERSION == currentStep) {
            uninstallCurrentIfNeeded();
            return TransferAppDataPrepareTaskStep.INSTALL_APK;
        } else if (TransferAppDataPrepareTaskStep.INSTALL_APK == currentStep) {
            installPackageByApk();
            return TransferAppDataPrepareTaskStep.PREPARE_BASE_DIR;
        } else if (TransferAppDataPrepareTaskStep.PREPARE_BASE_DIR == currentStep) {
            prepareBaseDir();
            return TransferAppDataPrepareTaskStep.DISPATCH_TRANSFER;
        } else if (TransferAppDataPrepareTaskStep.DISPATCH_TRANSFER == currentStep) {
            dispatchTransfer();
            return null;
        } else {
            throw new IllegalStateException("should not reach here");
        }
    }

    /**
     * Fails early with InstallFileNotExistException so that no uninstall happens when there is
     * nothing to install afterwards.
     */
    private void prepare() {
        if (FileUtils.notExists(mApkFile)) {
            breakTaskByException(new InstallFileNotExistException("Apk file of " + mPackageName + " does not exist"));
        }
    }

    /**
     * The cache is reset before any region is touched. Regions that AppDataSource cannot operate
     * on for this account are skipped, and each other region gets its marker through its own
     * operator. Any failure in one region breaks the whole task.
     */
    private void prepareBaseDir() {
        try {
            mTaskCache.reset();
            for (AppDataRegion region : AppDataRegion.values()) {
                if (!AppDataSource.canOperate(getContext(), getAccount(), region)) {
                    Logger.warn("region " + region + " not supported restore, SKIP.");
                    continue;
                }
                prepareBaseDirInner(region, AppDataOperatorFactory.getOperator(region));
            }
        } catch (IOException e) {
            breakTaskByException(e);
        } catch (AppDataOperator.OperateFailedException e) {
            breakTaskByException(e);
        } catch (InterruptedException e) {
            breakTaskByException(e);
        } catch (AppDataOperator.OperateNoResultException e) {
            breakTaskByException(e);
        } catch (AppDataOperator.FileChangedException e) {
            breakTaskByException(e);
        }
    }

    private void prepareBaseDirInner(AppDataRegion region, AppDataOperator operator)
            throws AppDataOperator.FileChangedException, AppDataOperator.OperateNoResultException, IOException,
            AppDataOperator.OperateFailedException, InterruptedException {
        // createNewFile returns false when the file already exists, so success is judged by isFile
        // instead, which covers both a new and an existing placeholder.
        File baseDirPlace = new File(mTaskCache.getDir(region), ".restore");
        baseDirPlace.createNewFile();
        if (!baseDirPlace.isFile()) {
            throw new IOException("create place file failed. ");
        }
        File targetDir = region.resolveDir(getContext(), mPackageName);
        File targetParentDir = targetDir.getParentFile();
        // A target directory with no parent has nowhere to copy into, so that region is silently
        // left without a marker.
        if (targetParentDir == null) {
            return;
        }
        // The copy goes into the parent directory under a relative path, for example a target dir
        // ending in pkg gives the relative path pkg/.restore. The mode 0700 | 0070 is octal 0770,
        // read, write and execute for owner and group.
        File relativePath = new File(targetDir.getName(), ".restore");
        try {
            operator.copyAppData(getContext(), baseDirPlace.getPath(),
                    targetParentDir.getPath(), relativePath.getPath(), mPackageName,
                    0700 | 0070, false);
        } catch (AppDataOperator.OperateNoResultException e) {
            AppDataRegion externalRegion = AppDataRegion.EXTERNAL;
            if (region == externalRegion) {
                Throwable cause = e.getCause();
                // Only a permission-denied errno on the EXTERNAL region triggers the fallback;
                // every other failure is rethrown.
                if (cause instanceof ErrnoException && ((ErrnoException) cause).errno == OsConstants.EPERM) {
                    // retry with another operator when the current one is not permitted
                    AppDataOperator fallbackOperator = AppDataOperatorFactory.getAlternativeOperator(externalRegion);
                    // The identity check stops the retry from recursing with the same operator
                    // that just failed. resetOperator runs only when the retry succeeds, because
                    // an exception from the retry skips it.
                    if (fallbackOperator != null && fallbackOperator != operator) {
                        prepareBaseDirInner(externalRegion, fallbackOperator);
                        AppDataOperatorFactory.resetOperator();
                        return;
                    }
                }
            }
            throw e;
        }
    }

    /**
     * Installed and allowed to uninstall removes the old package, installed and not allowed breaks
     * the task with OldVersionExistException, and not installed does nothing.
     */
    private void uninstallCurrentIfNeeded() {
        if (CloudBackupUtils.isPkgInstalled(getContext(), mPackageName)) {
            if (mUninstallIfExist) {
                uninstallPackage();
            } else {
                breakTaskByException(new OldVersionExistException("old pkg " + mPackageName + " already exist."));
            }
        }
    }

    private void uninstallPackage() {
        try {
            Logger.info("start uninstall package");
            int userID = UserHandle.myUserId();
            try {
                PackageUninstaller.uninstall(getContext(), mPackageName,
                        0, userID, INVOKE_UNINSTALL_WAITING_TIME_MILLS);
            } catch (IllegalArgumentException e) {
                Logger.warn("uninstall failed by unknown package, IGNORE. ");
            }
        } catch (InterruptedException e) {
            breakTaskByException(e);
        } catch (PackageManagerOperateFailedException e) {
            breakTaskByException(e);
        } catch (PackageManagerInvokeTimeoutException e) {
            breakTaskByException(e);
        }
    }

    private void installPackageByApk() {
        Logger.info("start install package by apk");
        try {
            int result = ApkInstaller.install(getContext(), mPackageName, mApkFile);
            // The installer result decides the outcome: 0 is success, 2 breaks with
            // InstallTimeOutException, and any other value breaks with InstallFailedException.
            if (result != 0) {
                if (result != 2) {
                    Logger.info("installPackage : " + mPackageName + " failed.");
                    breakTaskByException(new InstallFailedException("installPackage : " + mPackageName + " failed."));
                } else {
                    Logger.info("installPackage : " + mPackageName + " time out and need retry.");
                    breakTaskByException(new InstallTimeOutException("installPackage : " + mPackageName + " time out."));
                }
            } else {
                Logger.info("installPackage : " + mPackageName + " success.");
            }
        } catch (InterruptedException e) {
            Logger.info("Interrupted");
            breakTaskByException(e);
        }
    }

    /**
     * A null line from the reader means the records are exhausted and ends the loop. Each record
     * is queued before the listener is notified, so the listener always finds data to poll. The
     * finally block closes the reader on normal end, abort and break alike.
     */
    private void dispatchTransfer() {
        try {
            mStoredInfoPersistenceHandler.openReader();
            while (!mAbortDispatch) {
                String serverStoredInfoString = mStoredInfoPersistenceHandler.readLine();
                if (serverStoredInfoString == null) {
                    break;
                }
                AppDataServerStoredInfo appDataServerStoredInfo =
                        AppDataServerStoredInfo.parse(serverStoredInfoString);
                // Blocks while the single queue slot is still occupied, and an abort does not wake
                // it; only a poll by the consumer or an interrupt does.
                mServerStoredInfoQueue.put(appDataServerStoredInfo);
                postOnListenerThread(new Runnable() {
                    @Override
                    public void run() {
                        if (mDispatchListener != null) {
                            mDispatchListener.onDataDispatch();
                        }
                    }
                });
            }
        } catch (PersistenceFileHandler.FileHandleErrorException e) {
            breakTaskByException(e);
        } catch (AppDataServerStoredInfo.TransformFailedException e) {
            breakTaskByException(e);
        } catch (InterruptedException e) {
            breakTaskByException(e);
        } finally {
            mStoredInfoPersistenceHandler.close();
        }
    }

    /**
     * Reported when PREPARE finds no apk file for the package.
     */
    public static class InstallFileNotExistException extends Exception {
        public InstallFileNotExistException(String message) {
            super(message);
        }
    }

    /**
     * Reported when the package is already installed and uninstalling it was not allowed.
     */
    public static class OldVersionExistException extends Exception {
        public OldVersionExistException(String message) {
            super(message);
        }
    }

    /**
     * Reported when the installer returns 2.
     */
    public static class InstallTimeOutException extends Exception {
        public InstallTimeOutException(String message) {
            super(message);
        }
    }

    /**
     * Reported for any installer result other than 0 or 2.
     */
    public static class InstallFailedException extends Exception {
        public InstallFailedException(String message) {
            super(message);
        }
    }

    @Override
    public void setDataDispatchListener(DataDispatchListener listener) {
        // Must be called on the listener handler thread, the same thread that runs the posted
        // notifications.
        checkRunInListenerHandlerThread();
        mDispatchListener = listener;
    }

    @Override
    public AppDataServerStoredInfo pollDataOrNull() {
        // Does not block and returns null when the queue is empty; taking an item frees the slot
        // so a blocked dispatch loop can continue.
        return mServerStoredInfoQueue.poll();
    }

    @Override
    public boolean hasNextData() {
        // A snapshot only; the dispatch thread can add an item right after this returns false.
        return !mServerStoredInfoQueue.isEmpty();
    }

    @Override
    public void abortDispatch() {
        // Takes effect before the next record is read; a record already queued can still be
        // polled.
        mAbortDispatch = true;
    }
}
