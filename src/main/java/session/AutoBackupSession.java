/*
 * Runs one backup of the account as a chain of blocking steps on a private runner thread. start
 * moves the status from IDLE to RUNNING and starts BackupService and the thread. runBackup feeds
 * each step's result into the next through runStep, and finish sets DONE and completes every
 * listener on the main thread. A TemperatureObserveTask runs on its own thread beside the steps
 * for the whole backup. Any step that does not succeed becomes a BackupStepFailedException that
 * ends runBackup, whose outcome is recorded for the account and posted as a notification. mStatus
 * is volatile and readable without the lock, while the listener list is only touched under this
 * object's lock.
 */
package session;

import android.accounts.Account;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import launcherprogress.LauncherProgressBackup;

import backupinfo.InstalledAppInfo;

import backupmodel.AppUploadInfo;

import com.miui.cloudbackup.infos.appdata.AppDataRegion;
import com.miui.cloudbackup.infos.appdata.AppDataUploadMeta;
import com.miui.cloudbackup.infos.appdata.PersistenceFileHandler;
import com.miui.cloudbackup.infos.appdata.ScanResult;
import com.miui.cloudbackup.server.transport.CloudBackupNetwork;
import com.miui.cloudbackup.service.BackupService;
import com.miui.cloudbackup.task.CloudBackupRunOnNetworkTask;
import com.miui.cloudbackup.task.CloudBackupTask;
import com.miui.cloudbackup.task.TemperatureObserveTask;
import com.miui.cloudbackup.task.backup.BackupCheckResultTask;
import com.miui.cloudbackup.task.backup.BackupPrepareTask;
import com.miui.cloudbackup.task.backup.BackupRequestStartTask;
import com.miui.cloudbackup.task.backup.BackupSettingsTask;
import com.miui.cloudbackup.task.backup.DispatchObtainAppDataTask;
import com.miui.cloudbackup.task.backup.DispatchUploadAppDataTask;
import com.miui.cloudbackup.task.backup.ObtainAppDataTask;
import com.miui.cloudbackup.task.backup.ObtainFlipHomeDataTask;
import com.miui.cloudbackup.task.backup.ObtainHomeDataTask;
import com.miui.cloudbackup.task.backup.ScanAppDataTask;
import com.miui.cloudbackup.task.backup.UploadApkTask;
import com.miui.cloudbackup.task.backup.UploadAppDataTask;

import common.AppDataSource;
import common.BackupSuccessRecorder;
import common.TaskCache;

import core.NsUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.LinkedBlockingQueue;

import logging.Logger;

import manager.BackupSessionManager;

import notification.NotificationFactory;

import utils.BackupDirectory;
import utils.NotificationPoster;

/**
 * One backup of the account, run on its own thread while BackupService keeps the process in the
 * foreground. The first start begins the run; later starts only add listeners.
 */
public class AutoBackupSession extends BackupSession implements LauncherProgressBackup {
    private static final String TAG = "AutoBackupSession";

    /**
     * The status only moves from IDLE to RUNNING to DONE, or straight from IDLE to DONE when stop
     * comes first.
     */
    public enum Status {
        IDLE,
        RUNNING,
        DONE;

        /**
         * Not started yet or already ended.
         */
        public boolean isIdle() {
            return this != RUNNING;
        }
    }

    private final Account mAccount;
    private final boolean mIsAuto;
    private final boolean mIsBackground;
    /**
     * Used only in the start log line.
     */
    private final long mLastBackupSuccessTime;

    private final Handler mMainHandler = new Handler(Looper.getMainLooper());
    /**
     * Guarded by this object's lock; finish empties it after copying.
     */
    private final List<Listener> mListeners = new ArrayList<>();

    /**
     * Volatile so getStatus can read it without the lock while start, stop and finish change it.
     */
    private volatile Status mStatus = Status.IDLE;
    private Thread mRunner;

    public AutoBackupSession(Account account, boolean isAuto, boolean isBackground,
            long lastBackupSuccessTime) {
        mAccount = account;
        mIsAuto = isAuto;
        mIsBackground = isBackground;
        mLastBackupSuccessTime = lastBackupSuccessTime;
    }

    public Status getStatus() {
        return mStatus;
    }

    @Override
    public synchronized void start(Context context, final Listener listener) {
        if (mStatus == Status.DONE) {
            // Ended before this start: the listener still hears the end.
            mMainHandler.post(new Runnable() {
                @Override
                public void run() {
                    listener.onComplete();
                }
            });
            return;
        }
        mListeners.add(listener);
        // A second start while running only registers its listener.
        if (mStatus == Status.RUNNING) {
            return;
        }
        mStatus = Status.RUNNING;
        final Context appContext = context.getApplicationContext();
        // The foreground service starts before the runner thread.
        appContext.startForegroundService(new Intent(appContext, BackupService.class));
        mRunner = new Thread(TAG) {
            @Override
            public void run() {
                runBackup(appContext);
                // runBackup catches step failures itself, so finish follows it and the listeners
                // hear the end.
                finish();
            }
        };
        mRunner.start();
    }

    /**
     * Interrupts a running backup, which then ends as usual; a session not started ends at once.
     */
    @Override
    public synchronized void stop() {
        Logger.info(TAG, "stop, status " + mStatus);
        if (mStatus == Status.RUNNING) {
            // The backup ends through runBackup's normal path, so the runner still calls finish.
            mRunner.interrupt();
        } else if (mStatus == Status.IDLE) {
            // An IDLE session has no thread, so finish runs here. In DONE, stop does nothing.
            finish();
        }
    }

    /**
     * The backup steps of task/backup run here on the runner thread, each fed by the one before:
     * prepare (device id, launcher), the launchers' data and the installed apps with their icons,
     * the start request, the APKs the server asks for, WeChat's data when asked for and the server
     * supports it, the settings, then the result check, which records the success. A step that does
     * not succeed ends the backup with its error; stop() interrupts the running step.
     */
    private void runBackup(Context context) {
        Logger.info(TAG, "backup of " + mAccount.name + " auto=" + mIsAuto + " bg=" + mIsBackground
                + " last success=" + mLastBackupSuccessTime);
        // Automatic backups use createFreeNetwork; a manual backup may use any upload network.
        CloudBackupRunOnNetworkTask.NetworkTaskContext taskContext = new CloudBackupRunOnNetworkTask.NetworkTaskContext(
                context, mAccount, mMainHandler, mIsAuto ? CloudBackupNetwork.createFreeNetwork(context)
                        : CloudBackupNetwork.createAnyUploadNetwork(context));
        TemperatureObserveTask temperature = new TemperatureObserveTask(taskContext);
        // The observer starts before the first step, and the finally block ends it even when a
        // step fails.
        new Thread(temperature, TAG + "-temperature").start();
        boolean success = false;
        try {
            // This setting is passed to the prepare and start steps and also decides whether the
            // app-data loop runs.
            boolean backupAppData = BackupSuccessRecorder.isAppDataBackupEnabled(context, mAccount);
            BackupPrepareTask prepare = runStep(context, new BackupPrepareTask(taskContext, backupAppData, mIsBackground), 0);
            String deviceId = prepare.getDeviceId();
            File cacheDir = new File(BackupDirectory.getTempDir(context), "backup");
            File tempDir = new File(BackupDirectory.getTempDir(context), "backup_temp");
            // The map is copied into a new HashMap so the flip-home entries can be added. putAll
            // replaces any package that is already present.
            Map<String, InstalledAppInfo> apps = new HashMap<>(runStep(context, new ObtainHomeDataTask(taskContext,
                    deviceId, prepare.getActiveHomePkgName(), cacheDir, tempDir, mIsBackground), 10).getInstalledAppInfoMap());
            // A device with a flip screen also backs up its home app's data.
            Intent flipHome = NsUtils.flipHomeQueryIntent();
            // A non-null result means some service answers the flip-home intent.
            if (context.getPackageManager().resolveService(flipHome, 0) != null) {
                apps.putAll(runStep(context, new ObtainFlipHomeDataTask(taskContext, flipHome.getPackage(), cacheDir,
                        tempDir), 20).getInstalledAppInfoMap());
            }
            // The start request gets the full app map. Its working id is used by every later
            // upload and by the result check, and its upload list names the APKs to send.
            BackupRequestStartTask start = runStep(context, new BackupRequestStartTask(taskContext, deviceId, apps,
                    backupAppData, mIsBackground), 30);
            for (AppUploadInfo info : start.getAppUploadInfoList()) {
                runStep(context, new UploadApkTask(taskContext, info, deviceId, start.getWorkingId(), mIsAuto,
                        mIsBackground), 40);
            }
            if (backupAppData && start.getWeChatBackupSupported()) {
                for (AppDataRegion region : AppDataRegion.values()) {
                    // Regions that the data source cannot operate on are skipped.
                    if (AppDataSource.canOperate(context, mAccount, region)) {
                        backupAppData(context, taskContext, "com.tencent.mm", region, deviceId, start.getWorkingId());
                    }
                }
            }
            runStep(context, new BackupSettingsTask(taskContext, deviceId, mIsBackground), 80);
            BackupCheckResultTask check = runStep(context, new BackupCheckResultTask(taskContext, mIsBackground,
                    deviceId, start.getWorkingId()), 90);
            Logger.info(TAG, "backup succeeded, size " + check.getBackupSize());
            success = true;
        } catch (BackupStepFailedException e) {
            Logger.error(TAG, "backup failed at " + e.getMessage(), e.getCause());
        } finally {
            temperature.finishObserve();
        }
        // The result is recorded whether the backup succeeded or failed.
        BackupSuccessRecorder.recordLastBackupResult(context, mAccount, success);
        NotificationPoster.post(context, NotificationFactory.createBackupResultNotification(context, success));
    }

    /**
     * The app-data steps of one region of the package, one after another: the scan (which tells the
     * server the files and keeps the results for those it lacks), then each result obtained (copied,
     * packed into a tar or cut into parts), then each upload meta uploaded.
     */
    private void backupAppData(Context context, CloudBackupRunOnNetworkTask.NetworkTaskContext taskContext,
            String packageName, AppDataRegion region, String deviceId, long workingId) throws BackupStepFailedException {
        // Each region gets its own directory, so scan results and upload metas of different
        // regions do not mix.
        File dir = new File(BackupDirectory.getTempDir(context), "app_data_" + region);
        PersistenceFileHandler scanResults = new PersistenceFileHandler(new File(dir, "scan_results"));
        PersistenceFileHandler uploadMetas = new PersistenceFileHandler(new File(dir, "upload_metas"));
        // The scan keeps its results through scanResults, which the dispatch step below reads
        // back.
        runStep(context, new ScanAppDataTask(taskContext, packageName, region, deviceId, workingId, true, false,
                mIsBackground, new File(dir, "scan"), scanResults, new LinkedBlockingQueue<ScanResult>()), 50);
        LinkedBlockingQueue<ScanResult> results = new LinkedBlockingQueue<>();
        // The dispatch step fills results. Because it has already finished when runStep returns,
        // the poll loop below sees the whole queue.
        runStep(context, new DispatchObtainAppDataTask(taskContext, scanResults, results), 55);
        TaskCache obtainCache = new TaskCache(context, "obtain_app_data");
        TaskCache uploadCache = new TaskCache(context, "upload_app_data");
        // The writer is opened before any obtain step, since each one is given uploadMetas;
        // failing to open it ends the backup.
        try {
            uploadMetas.openWriter();
        } catch (PersistenceFileHandler.FileHandleErrorException e) {
            throw new BackupStepFailedException("open " + uploadMetas, e);
        }
        try {
            for (ScanResult result; (result = results.poll()) != null; ) {
                runStep(context, ObtainAppDataTask.Factory.create(taskContext, result, obtainCache, uploadCache,
                        uploadMetas, new LinkedBlockingQueue<AppDataUploadMeta>(), false), 60);
            }
        } finally {
            // The writer is closed even when an obtain step fails, before the failure leaves this
            // method.
            uploadMetas.close();
        }
        LinkedBlockingQueue<AppDataUploadMeta> metas = new LinkedBlockingQueue<>();
        // The upload metas written above are read back into the metas queue, which the loop below
        // drains.
        runStep(context, new DispatchUploadAppDataTask(taskContext, uploadMetas, metas), 65);
        for (AppDataUploadMeta meta; (meta = metas.poll()) != null; ) {
            runStep(context, new UploadAppDataTask(taskContext, meta, deviceId, workingId, mIsAuto, mIsBackground), 70);
        }
    }

    /**
     * Runs one step on this thread, the backup notification showing the progress it starts at.
     */
    private static <T extends CloudBackupTask> T runStep(Context context, T step, int progress)
            throws BackupStepFailedException {
        // The notification is updated before the step starts and shows that step's starting
        // progress.
        NotificationPoster.updateBackup(context, NotificationFactory.createBackupNotification(context, progress));
        step.run();
        if (!step.isSuccessed()) {
            CloudBackupTask.StopInfo stopInfo = step.getStopInfo();
            // Without a stop info, the failure has no cause.
            throw new BackupStepFailedException(step + " " + stopInfo, stopInfo == null ? null : stopInfo.error);
        }
        return step;
    }

    private static class BackupStepFailedException extends Exception {
        BackupStepFailedException(String message, Throwable cause) {
            super(message, cause);
        }
    }

    private void finish() {
        final List<Listener> listeners;
        // The status and listener list are swapped under the lock, so a start racing with this
        // either gets its listener in the copy or sees DONE and completes it itself.
        synchronized (this) {
            mStatus = Status.DONE;
            listeners = new ArrayList<>(mListeners);
            mListeners.clear();
        }
        // The session is removed from the manager before the listeners hear the end.
        BackupSessionManager.getInstance().removeSession(this);
        Logger.info(TAG, "session end");
        mMainHandler.post(new Runnable() {
            @Override
            public void run() {
                for (Listener listener : listeners) {
                    listener.onComplete();
                }
            }
        });
    }
}
