package core;

import android.accounts.Account;
import android.content.Context;

import logging.Logger;

import manager.BackupSessionManager;

import session.AutoBackupSession;

/**
 * Creates backup sessions; BackupSessionManager keeps the one that runs.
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
}
