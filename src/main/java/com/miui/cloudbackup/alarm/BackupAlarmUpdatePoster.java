/*
 * Receives an alarm broadcast through the PendingIntent it builds for itself. Each delivery
 * refreshes the cloud sync state and then schedules the next backup sync.
 */
package com.miui.cloudbackup.alarm;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import util.BackupSyncManager;

import sync.CloudSyncUtils;

import logging.Logger;

public class BackupAlarmUpdatePoster extends BroadcastReceiver {
    public static PendingIntent createUpdateIntent(Context context) {
        Intent intent = new Intent(context, BackupAlarmUpdatePoster.class);
        // The explicit component and request code 0 give every call the same PendingIntent
        // identity. FLAG_UPDATE_CURRENT reuses it, so one alarm target exists per app.
        return PendingIntent.getBroadcast(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        Logger.verbose("BackupAlarmUpdator: onReceive update alarm.");
        CloudSyncUtils.refresh(context);
        BackupSyncManager.scheduleNext(context);
    }
}
