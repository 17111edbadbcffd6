/*
 * Takes the user's account, asks LauncherProgressProvider.startBackup for a session, and starts
 * that session with a listener that only logs its end. BackupSuccessRecorder's last success time
 * for the account goes in as the session's starting point. The activity serves only to reach the
 * application context.
 */
package util;

import android.accounts.Account;
import android.app.Activity;
import android.content.Context;
import android.os.Bundle;

import common.BackupSuccessRecorder;

import core.LauncherProgressProvider;

import logging.Logger;

import session.AutoBackupSession;
import session.BackupSession;

/**
 * Starts a backup that the user asked for, as a session that is not automatic.
 */
public abstract class BackupLauncher {
    private static final String TAG = "BackupLauncher";

    public static void launch(Activity activity, Bundle extras, Account account) {
        // With no account, nothing is started and the caller is not told.
        if (account == null) {
            Logger.info(TAG, "no account, backup not started");
            return;
        }
        Context context = activity.getApplicationContext();
        AutoBackupSession session = LauncherProgressProvider.startBackup(context, account, false, false,
                BackupSuccessRecorder.getLastBackupSuccessTime(context, account, -1));
        // When startBackup gives back no session, no listener is set and the method ends quietly.
        if (session == null) {
            return;
        }
        session.start(context, new BackupSession.Listener() {
            @Override
            public void onComplete() {
                Logger.info(TAG, "backup session ended");
            }
        });
    }
}
