/*
 * When the user changes the system clock, decides whether the scheduled backup alarm needs
 * rebuilding. It compares the saved next backup time with the current time and the backup
 * interval. When a rebuild is needed, it asks CloudBackupService to reset the alarm.
 */
package com.miui.cloudbackup.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.miui.cloudbackup.service.CloudBackupService;
import com.miui.cloudbackup.utils.CloudBackupUtils;
import com.miui.cloudbackup.utils.CloudConstants;
import com.miui.cloudbackup.utils.PrefUtils;

import miui.cloud.common.XLogger;

public class TimeChangedReceiver extends BroadcastReceiver {

    private static final String TAG = "TimeChangedReceiver";

    @Override
    public void onReceive(Context context, Intent intent) {
        XLogger.logv(intent.getAction());
        if (Intent.ACTION_TIME_CHANGED.equals(intent.getAction())) {
            long nextBackupTime = PrefUtils.getLong(context, "next_back_up_time", 0);
            long currentTime = System.currentTimeMillis();
            // A stored value of 0 means no alarm was ever scheduled, so there is nothing to
            // adjust.
            if (nextBackupTime == 0) {
                XLogger.logv("back up alarm has not been set");
            } else if ((currentTime <= nextBackupTime) && ((currentTime >= nextBackupTime)
                    || (nextBackupTime - currentTime >= CloudBackupUtils.getBackupInterval(context) * CloudConstants.A_DAY))) {
                // the next backup lies at least one backup interval ahead (e.g. the clock was set back), so reset the alarm
                Intent serviceIntent = new Intent(context, CloudBackupService.class);
                serviceIntent.setAction("com.miui.cloudbackup.action.reset_alarm");
                context.startService(serviceIntent);
            } else {
                XLogger.logv("ignore time set");
            }
        }
    }
}
