/*
 * Foreground service that keeps running while an auto backup session is active. Each start command
 * looks up the current session. If that session is not an AutoBackupSession or is idle, the
 * service stops at once; otherwise it starts the session and stops when the listener reports
 * completion. On a timeout it stops a running auto session before stopping itself.
 */
package com.miui.cloudbackup.service;

import manager.BackupSessionManager;

import session.AutoBackupSession;
import session.BackupSession;

import notification.NotificationFactory;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import utils.NotificationPoster;

import logging.Logger;

public class BackupService extends Service {
    /**
     * Holds the most recent start id; stopSelf(startId) stops the service only if no newer start
     * has arrived since.
     */
    private int startId;

    @Override
    public void onCreate() {
        super.onCreate();
        NotificationPoster.startForegroundForBackup(this, NotificationFactory.createBackupNotification(this));
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        this.startId = startId;
        BackupSession session = BackupSessionManager.getInstance().getCurrentSession();
        // A null session fails the instanceof test and releases the service as well.
        if (!(session instanceof AutoBackupSession) || ((AutoBackupSession) session).getStatus().isIdle()) {
            releaseService();
        } else {
            session.start(this, new BackupSession.Listener() {
                @Override
                public void onComplete() {
                    BackupService.this.releaseService();
                }
            });
        }
        // Not sticky, so the system does not recreate the service after killing it.
        return START_NOT_STICKY;
    }

    private void releaseService() {
        Logger.info("service release");
        stopForeground(true);
        stopSelf(startId);
    }

    @Override
    public void onTimeout(int startId, int fgsType) {
        Logger.error("BackupService", "BackupService received onTimeout callback from System! Stopping immediately to avoid crash.");
        super.onTimeout(startId, fgsType);

        BackupSession session = BackupSessionManager.getInstance().getCurrentSession();
        if (session instanceof AutoBackupSession) {
            AutoBackupSession autoSession = (AutoBackupSession) session;
            // Only a non-idle auto session is stopped; the service is released in every case.
            if (!autoSession.getStatus().isIdle()) {
                session.stop();
            }
        }
        releaseService();
    }

    @Override
    public IBinder onBind(Intent intent) {
        // 只启动，不绑定
        return null;
    }
}
