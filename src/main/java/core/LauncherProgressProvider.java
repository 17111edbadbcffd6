package core;

import android.accounts.Account;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import com.miui.cloudbackup.manager.NetworkManager;
import com.miui.cloudbackup.service.RestoreService;

import launcherprogress.LauncherProgressBackup;
import launcherprogress.LauncherProgressState;

import logging.Logger;

import manager.BackupSessionManager;

import namespace.NamespaceUtils;

import progress.ProgressNotifier;

import restoremanager.RestoreTaskManager;

import restoretask.LauncherProgressListener;
import restoretask.RestoreTask;

import session.AutoBackupSession;
import session.BackupSession;

import protocol.RestoreParams;

/**
 * Creates backup sessions and restore tasks; BackupSessionManager and RestoreTaskManager keep the
 * one that runs. Its state is what the launcher shows the progress of.
 */
public abstract class LauncherProgressProvider {

    /**
     * Null while another backup session is current. The session is started by the caller.
     */
    public static AutoBackupSession startBackup(Context context, Account account, boolean isAuto,
            boolean isBackground, long lastBackupSuccessTime) {
        AutoBackupSession session = new AutoBackupSession(account, isAuto, isBackground,
                lastBackupSuccessTime);
        if (!BackupSessionManager.getInstance().setCurrentSession(session)) {
            Logger.info("LauncherProgressProvider", "backup session exists, skip");
            return null;
        }
        return session;
    }

    /**
     * Starts a restore of the device's backup (RestoreService runs it) unless one is current. The
     * setup's restore and the system's run alike; appDataSize is what the restore of WeChat's data
     * downloads.
     */
    public static void startRestore(Context context, Account account, String deviceId, boolean isV1,
            boolean isBackground, RestoreParams params, long appDataSize, boolean isProvision) {
        RestoreTask task = new RestoreTask(account, deviceId, isV1, isBackground, params, appDataSize);
        if (!RestoreTaskManager.getInstance().setCurrentTask(task)) {
            Logger.info("LauncherProgressProvider", "restore task exists, skip");
            return;
        }
        context.getApplicationContext().startForegroundService(new Intent(context, RestoreService.class));
    }

    public static void cancelRestore() {
        RestoreTask task = RestoreTaskManager.getInstance().getCurrentTask();
        if (task != null) {
            task.cancel();
        }
    }

    /**
     * Lets the restore go on over a metered network for this many bytes.
     */
    public static void restoreWithMeteredFluxLimit(long fluxLimit) {
        NetworkManager.getInstance().setFluxLimit(fluxLimit);
    }

    /**
     * The current restore, or null.
     */
    public static LauncherProgressListener getListener() {
        return RestoreTaskManager.getInstance().getCurrentTask();
    }

    /**
     * The current restore, else the current backup, else null.
     */
    public static LauncherProgressState getCurrentState() {
        RestoreTask task = RestoreTaskManager.getInstance().getCurrentTask();
        if (task != null) {
            return task;
        }
        BackupSession session = BackupSessionManager.getInstance().getCurrentSession();
        return session instanceof LauncherProgressBackup ? (LauncherProgressBackup) session : null;
    }

    /**
     * Whether the device's launcher is one whose data and progress a restore supports.
     */
    public static boolean isEnabled() {
        return NamespaceUtils.getNsHash(NamespaceUtils.getNamespace()) != null;
    }

    /**
     * A screen that hears the restore's progress (ProgressNotifier.Callback) does while it is resumed.
     */
    public static void onActivityResumed(Activity activity) {
        if (activity instanceof ProgressNotifier.Callback) {
            ProgressNotifier.register((ProgressNotifier.Callback) activity);
        }
    }

    public static void onActivityPaused(Activity activity) {
        if (activity instanceof ProgressNotifier.Callback) {
            ProgressNotifier.unregister((ProgressNotifier.Callback) activity);
        }
    }
}
