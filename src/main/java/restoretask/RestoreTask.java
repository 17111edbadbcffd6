/*
 * Drives one restore as a chain of blocking steps on a private thread. start creates that thread
 * once. runRestore passes the metadata, icons, launcher layout, settings and APK preparation
 * through runStep, then calls restoreApp for each app in turn. finish then releases every callback
 * on the main thread. mPackages holds the packages still to come and is shared, under its own
 * lock, between the runner and onLauncherReady; mRemainingBytes tracks their size for the
 * paused-network notice. App data goes through dispatch, which drains a producer task running on a
 * further thread. Each step failure is a RestoreStepFailedException, and inside restoreApp its
 * interrupted flag decides whether the whole run stops or only that app is marked failed.
 */
package restoretask;

import account.AccountInfo;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;

import restorehelper.DownloadCacheFiles;

import backupinfo.BackupFileInfo;

import com.miui.cloudbackup.infos.appdata.AppDataServerStoredInfo;
import com.miui.cloudbackup.infos.appdata.AppDataStoredInfo;
import com.miui.cloudbackup.infos.appdata.AppStoredInfo;
import com.miui.cloudbackup.infos.appdata.PersistenceFileHandler;
import com.miui.cloudbackup.infos.appdata.SplitAppDataStoredInfo;
import com.miui.cloudbackup.server.transport.CloudBackupNetwork;
import com.miui.cloudbackup.task.CloudBackupRunOnNetworkTask;
import com.miui.cloudbackup.task.CloudBackupTask;
import com.miui.cloudbackup.task.DataDispatchTask;
import com.miui.cloudbackup.task.restore.DownloadApkTask;
import com.miui.cloudbackup.task.restore.DownloadAppDataTask;
import com.miui.cloudbackup.task.restore.DownloadMetadataTask;
import com.miui.cloudbackup.task.restore.DownloadZipIconTask;
import com.miui.cloudbackup.task.restore.InstallApkTask;
import com.miui.cloudbackup.task.restore.RestoreApkPrepareTask;
import com.miui.cloudbackup.task.restore.RestoreAppDataPrepareTask;
import com.miui.cloudbackup.task.restore.RestoreFlipHomeTask;
import com.miui.cloudbackup.task.restore.RestoreHomeTask;
import com.miui.cloudbackup.task.restore.RestoreSettingsTask;
import com.miui.cloudbackup.task.restore.TransferAppDataPrepareTask;
import com.miui.cloudbackup.task.restore.TransferAppDataTask;
import com.miui.cloudbackup.utils.DiskSpaceUtils;

import common.BackupFileNames;
import common.BackupSuccessRecorder;
import common.TaskCache;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import logging.Logger;

import notification.NotificationFactory;

import progress.ProgressNotifier;

import restoredata.RestorePackageDatabaseModel;

import restoreinfo.AppRestoreInfo;

import restoremanager.RestoreTaskManager;

import utils.BackupDirectory;
import utils.NotificationPoster;

import protocol.RestoreParams;

/**
 * One restore of a backup of the account, run on its own thread while RestoreService keeps the
 * process in the foreground: the backup's metadata and the apps to install (kept in
 * restore_app_info), the icons, the launcher's layout, the settings, then each app downloaded and
 * installed in the launcher's order (WeChat with its data when bit 4 of the flags asks for it). The
 * launcher hears each app's progress (APPLICATION_PROGRESS_UPDATE: waiting -1, downloading 0 to
 * 100, installing -4, failed -100).
 */
public class RestoreTask implements LauncherProgressListener {
    private static final String TAG = "RestoreTask";
    private static final String ICONS_PACKAGE = "com.miui.cloudbackup.icons";
    private static final String WECHAT = "com.tencent.mm";
    private static final int STATUS_WAITING = -1;
    private static final int STATUS_INSTALLING = -4;
    private static final int STATUS_FAILED = -100;

    /**
     * onRelease is always called on the main thread, once for each registered callback, either
     * when the restore ends or straight away if it has already ended.
     */
    public interface Callback {
        void onRelease();
    }

    private final Account mAccount;
    private final String mDeviceId;
    private final boolean mIsV1;
    private final boolean mIsBackground;
    private final RestoreParams mParams;
    private final long mAppDataSize;
    private final Handler mMainHandler = new Handler(Looper.getMainLooper());
    /**
     * Guarded by this object's lock; finish empties it after copying.
     */
    private final List<Callback> mCallbacks = new ArrayList<>();
    /**
     * Packages not yet finished. Guarded by its own monitor rather than this object, because
     * onLauncherReady reads it from other threads while the runner adds and removes entries.
     */
    private final List<String> mPackages = new ArrayList<>();
    private Context mContext;
    private Thread mRunner;
    private boolean mDone;
    /**
     * Volatile because the runner writes it and isSuccess reads it from other threads. It stays
     * false unless the app loop is reached and every app is restored.
     */
    private volatile boolean mSuccess;
    /**
     * Holds the last non-null cloud backup id among the metadata infos, or 0 if there is none.
     * restoreAppData sends it with every app-data request.
     */
    private long mBackupId;
    /**
     * Stays -1 until the app list is known. It then holds the sum of the apps' sizes, reduced as
     * each app finishes.
     */
    private volatile long mRemainingBytes = -1;

    public RestoreTask(Account account, String deviceId, boolean isV1, boolean isBackground, RestoreParams params,
            long appDataSize) {
        mAccount = account;
        mDeviceId = deviceId;
        mIsV1 = isV1;
        mIsBackground = isBackground;
        mParams = params;
        mAppDataSize = appDataSize;
    }

    /**
     * The first start begins the run; later starts only add callbacks, which hear when the restore
     * ends.
     */
    public synchronized void start(Context context, final Callback callback) {
        // After finish nothing would call a newly added callback, so it is released at once (still
        // posted to the main thread) instead of being stored.
        if (mDone) {
            mMainHandler.post(callback::onRelease);
            return;
        }
        mCallbacks.add(callback);
        // A second start while running only registers its callback.
        if (mRunner != null) {
            return;
        }
        // The application context is kept so the long run does not hold on to the caller's
        // context.
        mContext = context.getApplicationContext();
        ProgressNotifier.notifyTaskStarted();
        mRunner = new Thread(TAG) {
            @Override
            public void run() {
                // runRestore catches step failures itself, so finish follows it and the callbacks
                // hear the end.
                runRestore(mContext);
                finish();
            }
        };
        mRunner.start();
    }

    /**
     * Interrupts a running restore, which then ends as usual; a restore not started ends at once.
     */
    public synchronized void cancel() {
        Logger.info(TAG, "cancel");
        if (mRunner != null) {
            // The interrupt reaches the runner thread. The run then goes through runRestore's
            // normal end and finish.
            mRunner.interrupt();
        } else if (!mDone) {
            finish();
        }
    }

    public boolean isSuccess() {
        return mSuccess;
    }

    /**
     * The launcher came up again: it hears the progress of the apps still to come.
     */
    @Override
    public void onLauncherReady() {
        Context context = mContext;
        List<String> packages;
        synchronized (mPackages) {
            // The list is copied under the lock so sendProgress runs without holding it while
            // restoreApp keeps removing entries.
            packages = new ArrayList<>(mPackages);
        }
        // Before start, or before the app list is known, there is no context or nothing to report,
        // so no broadcast is sent.
        if (context != null && !packages.isEmpty()) {
            sendProgress(context, packages, STATUS_WAITING);
        }
    }

    /**
     * The account's nick name as its user data keeps it (else its name), and its name.
     */
    @Override
    public AccountInfo getAccountInfo() {
        // Before start mContext is null, and the account name is used for both fields.
        String nickName = mContext == null ? null : AccountManager.get(mContext).getUserData(mAccount, "acc_nick_name");
        return new AccountInfo(nickName == null ? mAccount.name : nickName, mAccount.name);
    }

    private void runRestore(Context context) {
        Logger.info(TAG, "restore of " + mDeviceId + " flags " + mParams.restoreFlags);
        CloudBackupRunOnNetworkTask.NetworkTaskContext taskContext = new CloudBackupRunOnNetworkTask.NetworkTaskContext(
                context, mAccount, mMainHandler, CloudBackupNetwork.createAnyDownloadNetwork(context));
        File shared = BackupDirectory.getSharedDataRoot(context);
        File home = new File(shared, "home");
        File flipHome = new File(shared, "flip_home");
        File icons = new File(shared, "icons");
        File temp = new File(BackupDirectory.getTempDir(context), "restore");
        RestorePackageDatabaseModel model = new RestorePackageDatabaseModel();
        // Mask 4 selects the app-data restore, the same test
        // AppRestoreInfoProvider.getRestoreOption makes.
        boolean restoreWeChatData = (mParams.restoreFlags & 4) != 0;
        try {
            // The same model is later given to RestoreApkPrepareTask, so this metadata step has to
            // run first.
            DownloadMetadataTask metadata = runStep(context, new DownloadMetadataTask(taskContext, mDeviceId, mIsV1,
                    mIsBackground, model, restoreWeChatData, home, flipHome, temp), 0);
            for (AppRestoreInfo info : metadata.getAppRestoreInfos()) {
                // Infos without cloud data keep the previous id, so the last non-null one wins.
                mBackupId = info.cloud != null ? info.cloud.backupId : mBackupId;
                // The icon pack's zip is unpacked into icons before RestoreHomeTask runs, because
                // that step is given the same icons directory.
                if (ICONS_PACKAGE.equals(info.appInfo.packageInfo.packageName)) {
                    runStep(context, new DownloadZipIconTask(taskContext, info, icons, temp), 10);
                }
            }
            runStep(context, new RestoreHomeTask(taskContext, mDeviceId, metadata.getHomePkgName(),
                    metadata.getIconOnLauncherApps(), home, icons, true), 20);
            if (metadata.isHaveCloudFlipHomeData()) {
                runStep(context, new RestoreFlipHomeTask(taskContext, flipHome, true), 25);
            }
            runStep(context, new RestoreSettingsTask(taskContext, mDeviceId, new File(temp, "settings")), 30);
            // Setup steps occupy notification progress 0 to 40; the apps share the range from 40
            // to 100.
            List<AppRestoreInfo> apps = runStep(context, new RestoreApkPrepareTask(taskContext, mDeviceId, model, null,
                    restoreWeChatData), 40).getRestoreApkInfoList();
            synchronized (mPackages) {
                for (AppRestoreInfo info : apps) {
                    mPackages.add(info.appInfo.packageInfo.packageName);
                }
            }
            // The first broadcast marks every app to come as waiting (-1).
            onLauncherReady();
            long remaining = 0;
            for (AppRestoreInfo info : apps) {
                remaining += info.getSize();
            }
            mRemainingBytes = remaining;
            boolean allInstalled = true;
            for (int i = 0; i < apps.size(); i++) {
                // The non-short-circuit &= still calls restoreApp after an app fails. The progress
                // for app i is 40 + 60 * i / size in integer maths; with 3 apps that gives 40, 60
                // and 80.
                allInstalled &= restoreApp(context, taskContext, apps.get(i), restoreWeChatData, 40 + 60 * i / apps.size());
            }
            mSuccess = allInstalled;
        } catch (RestoreStepFailedException e) {
            // A failed setup step, or an interrupt propagated from restoreApp, ends up here with
            // mSuccess still false.
            Logger.error(TAG, "restore failed at " + e.getMessage(), e.getCause());
        }
        Logger.info(TAG, "restore " + (mSuccess ? "succeeded" : "failed"));
        // The result notification is posted whether the restore succeeded or failed.
        NotificationPoster.post(context, NotificationFactory.createRestoreResultNotification(context, mSuccess));
    }

    /**
     * Downloads and installs one app (WeChat with its data when that is restored too); false when
     * either fails, which the launcher hears. An interrupted restore stops here.
     */
    private boolean restoreApp(final Context context, CloudBackupRunOnNetworkTask.NetworkTaskContext taskContext,
            AppRestoreInfo info, boolean restoreWeChatData, int progress) throws RestoreStepFailedException {
        final String pkg = info.appInfo.packageInfo.packageName;
        File apk = new File(BackupDirectory.getTempDir(context), pkg + ".apk");
        // sendProgress takes a list, so this app's progress is reported through a one-element
        // list.
        final List<String> packages = new ArrayList<>();
        packages.add(pkg);
        final DownloadApkTask download = new DownloadApkTask(taskContext, info, apk, mIsBackground);
        // The listener is set and heard on the listener (main) thread.
        mMainHandler.post(() -> download.setSizeProgressListener(task -> sendProgress(context, packages,
                (int) (100 * download.getSizeProgress() / Math.max(1, download.getTotalSize())))));
        boolean restored = true;
        try {
            runStep(context, download, progress);
            sendProgress(context, packages, STATUS_INSTALLING);
            // On the app-data path, restoreAppData also installs the APK after the data has been
            // downloaded.
            if (restoreWeChatData && WECHAT.equals(pkg)) {
                restoreAppData(context, taskContext, pkg, apk, progress);
            } else {
                runStep(context, new InstallApkTask(taskContext, pkg, apk), progress);
            }
        } catch (RestoreStepFailedException e) {
            // Interrupted failures go up to runRestore and stop the whole restore; any other
            // failure marks only this app as failed.
            if (e.interrupted) {
                throw e;
            }
            Logger.error(TAG, "restore of " + pkg + " failed", e);
            restored = false;
        }
        // The package is removed whether it was restored or not, so a later onLauncherReady no
        // longer reports it as waiting.
        synchronized (mPackages) {
            mPackages.remove(pkg);
        }
        mRemainingBytes -= info.getSize();
        // The launcher hears 100 for an installed app or -100 for a failed one.
        sendProgress(context, packages, restored ? 100 : STATUS_FAILED);
        return restored;
    }

    /**
     * The app's data of the backup: its stored infos and their files downloaded, then the APK
     * installed, its data folders prepared and each stored info transferred into them.
     */
    private void restoreAppData(Context context, final CloudBackupRunOnNetworkTask.NetworkTaskContext taskContext,
            final String pkg, File apk, final int progress) throws RestoreStepFailedException {
        try {
            // Lack of space for mAppDataSize fails only this app, because the exception is marked
            // as not interrupted.
            DiskSpaceUtils.ensureSpace(context, mAppDataSize);
        } catch (DiskSpaceUtils.NoEnoughSpaceException e) {
            throw new RestoreStepFailedException("app data of " + pkg, e, false);
        }
        File dir = new File(BackupDirectory.getTempDir(context), "app_data_restore");
        // The same storedInfos handler and downloads cache are given to both dispatches, so the
        // second one can find what the first produced.
        PersistenceFileHandler storedInfos = new PersistenceFileHandler(new File(dir, "stored_infos"));
        final TaskCache baseCache = new TaskCache(context, "restore_base_dir");
        final TaskCache downloads = new TaskCache(context, "restore_downloads");
        dispatch(new RestoreAppDataPrepareTask(taskContext, pkg, mDeviceId, mBackupId, mIsBackground, storedInfos), info -> {
            List<File> files = new ArrayList<>();
            List<BackupFileInfo> fileInfos = new ArrayList<>();
            // There are three kinds of stored info: a single data file, a tar, or a split info
            // with one file per entry. Any other type reaching here fails the cast.
            if (info instanceof AppDataStoredInfo) {
                files.add(DownloadCacheFiles.getDownloadFile(downloads, (AppDataStoredInfo) info));
                fileInfos.add(((AppDataStoredInfo) info).fileInfo);
            } else if (info instanceof AppStoredInfo) {
                files.add(DownloadCacheFiles.getTarFile(downloads, (AppStoredInfo) info));
                fileInfos.add(((AppStoredInfo) info).tarInfo);
            } else {
                SplitAppDataStoredInfo split = (SplitAppDataStoredInfo) info;
                for (int i = 0; i < split.entries.size(); i++) {
                    files.add(DownloadCacheFiles.getSplitFile(downloads, split, i));
                    fileInfos.add(split.entries.get(i).fileInfo);
                }
            }
            // Each file is downloaded by the hash and size of the file info at the same index.
            for (int i = 0; i < files.size(); i++) {
                runStep(context, new DownloadAppDataTask(taskContext, mDeviceId, mBackupId, fileInfos.get(i).hash,
                        files.get(i), fileInfos.get(i).size, mIsBackground), progress);
            }
        });
        // This dispatch starts only after the first has drained completely, so every download is
        // in the cache before any transfer begins.
        dispatch(new TransferAppDataPrepareTask(taskContext, pkg, apk, baseCache, false, storedInfos),
                info -> runStep(context, TransferAppDataTask.Factory.create(taskContext, pkg, info, baseCache, downloads),
                        progress));
    }

    private interface StoredInfoStep {
        void run(AppDataServerStoredInfo info) throws RestoreStepFailedException;
    }

    /**
     * Runs the task on its own thread and the step here on each stored info it hands out; a failed
     * step aborts the task.
     */
    private static <T extends CloudBackupTask & DataDispatchTask<AppDataServerStoredInfo>> void dispatch(T task,
            StoredInfoStep step) throws RestoreStepFailedException {
        // The task runs as a producer on its own thread while this thread consumes what it hands
        // out.
        Thread thread = new Thread(task, TAG + "-" + task.getTaskName());
        thread.start();
        try {
            // Polling continues after the producer thread ends for as long as data remains, so
            // items queued just before it ended are still handled.
            while (thread.isAlive() || task.hasNextData()) {
                AppDataServerStoredInfo info = task.pollDataOrNull();
                if (info != null) {
                    step.run(info);
                } else {
                    // With nothing to take, this waits up to 20 ms, returning early if the thread
                    // ends. If the runner is interrupted, InterruptedException is thrown here.
                    thread.join(20);
                }
            }
        } catch (RestoreStepFailedException | InterruptedException e) {
            // The producer is aborted and its thread interrupted before the failure leaves, so it
            // does not keep running on its own.
            task.abortDispatch();
            thread.interrupt();
            // An InterruptedException becomes an interrupted failure, which restoreApp rethrows to
            // stop the whole restore.
            throw e instanceof RestoreStepFailedException ? (RestoreStepFailedException) e
                    : new RestoreStepFailedException(task.getTaskName(), e, true);
        }
        // This check is reached only after everything has drained; the producer's own failure is
        // raised as a non-interrupted step failure.
        if (!task.isSuccessed()) {
            throw new RestoreStepFailedException(task + " " + task.getStopInfo(),
                    task.getStopInfo() == null ? null : task.getStopInfo().error, false);
        }
    }

    /**
     * Tells the launcher the status of the packages, with the uri of each one's restored icon.
     */
    private static void sendProgress(Context context, List<String> packages, int status) {
        int[] statuses = new int[packages.size()];
        String[] iconUris = new String[packages.size()];
        File icons = new File(BackupDirectory.getSharedDataRoot(context), "icons");
        for (int i = 0; i < statuses.length; i++) {
            statuses[i] = status;
            // A null uri is sent as a null entry for that package.
            Uri uri = BackupSuccessRecorder.getFileUri(context,
                    new File(icons, BackupFileNames.getIconFileName(packages.get(i))));
            iconUris[i] = uri == null ? null : uri.toString();
        }
        ProgressNotifier.notifyTaskProgressChanged();
        // The three extras are parallel arrays, so index i describes the same package in each.
        context.sendBroadcast(new Intent("android.intent.action.APPLICATION_PROGRESS_UPDATE")
                .putExtra("android.intent.extra.update_progress_key", packages.toArray(new String[0]))
                .putExtra("android.intent.extra.update_progress_status", statuses)
                .putExtra("android.intent.extra.update_application_progress_icon_uri", iconUris));
    }

    /**
     * Runs one step on this thread, the restore notification showing the progress it starts at.
     */
    private <T extends CloudBackupTask> T runStep(final Context context, final T step, int progress)
            throws RestoreStepFailedException {
        // The notification is updated before the step starts, so it shows the step's starting
        // progress for as long as the step runs.
        NotificationPoster.updateRestore(context, NotificationFactory.createRestoreNotification(context, progress));
        // The status listener is attached on the main thread through the handler, while run()
        // below starts on this thread.
        mMainHandler.post(() -> step.setStatusListener(new CloudBackupTask.StatusChangeListener() {
            @Override
            public void onStateChanged(CloudBackupTask task) {
            }

            @Override
            public void onRunningStepChanged(CloudBackupTask task) {
                alertIfWaitingForNetwork(context, task.getCurrentStep());
            }
        }));
        // This blocks the runner until the step stops.
        step.run();
        if (!step.isSuccessed()) {
            CloudBackupTask.StopInfo stopInfo = step.getStopInfo();
            // Without a stop info, the failure has no cause and counts as not interrupted.
            throw new RestoreStepFailedException(step + " " + stopInfo, stopInfo == null ? null : stopInfo.error,
                    stopInfo != null && stopInfo.isInterrupted);
        }
        return step;
    }

    /**
     * A step waiting for the network shows an alert to open: no network at all, or only one the
     * restore may not use, over which it may go on for the bytes still to come.
     */
    private void alertIfWaitingForNetwork(Context context, CloudBackupTask.RunTaskStep step) {
        // WAIT_FOR_PROPER_NETWORK passes true and other waiting steps pass false. The remaining
        // bytes can still be -1 if the app list is not yet known.
        if (CloudBackupRunOnNetworkTask.NetworkTaskStep.isWaitingNetworkStep(step)) {
            NotificationPoster.post(context, NotificationFactory.createRestorePausedNotification(context,
                    step == CloudBackupRunOnNetworkTask.NetworkTaskStep.WAIT_FOR_PROPER_NETWORK, mRemainingBytes));
        }
    }

    private static class RestoreStepFailedException extends Exception {
        final boolean interrupted;

        RestoreStepFailedException(String message, Throwable cause, boolean interrupted) {
            super(message, cause);
            this.interrupted = interrupted;
        }
    }

    /**
     * mDone and the callback list are swapped under the lock, so a start racing with this either
     * gets its callback in the copy or sees mDone and releases it itself.
     */
    private void finish() {
        final List<Callback> callbacks;
        synchronized (this) {
            mDone = true;
            callbacks = new ArrayList<>(mCallbacks);
            mCallbacks.clear();
        }
        // The task is removed from the manager before the callbacks hear the end.
        RestoreTaskManager.getInstance().removeTask(this);
        ProgressNotifier.notifyTaskFinished();
        Logger.info(TAG, "task end");
        mMainHandler.post(() -> {
            for (Callback callback : callbacks) {
                callback.onRelease();
            }
        });
    }
}
