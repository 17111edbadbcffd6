/*
 * Foreground service that drives the current restore task from RestoreTaskManager, but only when
 * that task is a LauncherProgressListener. It stops itself when the task releases it, when there
 * is no such task, or when the system signals a foreground timeout.
 */
package com.miui.cloudbackup.service;

import restoremanager.RestoreTaskManager;

import restoretask.LauncherProgressListener;
import restoretask.RestoreTask;

import notification.NotificationFactory;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import utils.NotificationPoster;

import logging.Logger;

public class RestoreService extends Service {
    private int startId;

    @Override
    public void onCreate() {
        super.onCreate();
        // Enters the foreground as soon as the service is created, with the restore notification
        // built for 0 progress.
        NotificationPoster.startForegroundForRestore(this, NotificationFactory.createRestoreNotification(this, 0));
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Keeps the latest start id so that stopSelf(startId) stops the service only if no newer
        // start request has arrived since.
        this.startId = startId;

        RestoreTask currentTask = RestoreTaskManager.getInstance().getCurrentTask();
        if (currentTask instanceof LauncherProgressListener) {
            currentTask.start(RestoreService.this, new RestoreTask.Callback() {
                @Override
                public void onRelease() {
                    requestRelease(RestoreService.this);
                }
            });
        } else {
            releaseService();
        }
        // The service is not recreated after its process is killed, so an interrupted restore is
        // not resumed here.
        return START_NOT_STICKY;
    }

    @Override
    public void onTimeout(int startId, int fgsType) {
        Logger.warn("RestoreService", "RestoreService received onTimeout callback from System! Stopping immediately to avoid crash.");

        super.onTimeout(startId, fgsType);

        RestoreTask currentTask = RestoreTaskManager.getInstance().getCurrentTask();
        if (currentTask instanceof LauncherProgressListener) {
            // The task is cancelled before the service stops, so it does not keep running without
            // a foreground service.
            currentTask.cancel();
        }

        releaseService();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    private void releaseService() {
        Logger.debug("service release");
        // Passing true also removes the restore notification.
        stopForeground(true);
        stopSelf(startId);
    }

    static void requestRelease(RestoreService service) {
        service.releaseService();
    }
}
