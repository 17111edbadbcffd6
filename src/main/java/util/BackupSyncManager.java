package util;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Application;
import android.content.Context;
import android.os.Bundle;

import com.miui.cloudbackup.CloudBackupApp;
import com.miui.cloudbackup.alarm.BackupAlarmUpdatePoster;

import java.util.Calendar;

import sync.CloudSyncUtils;

import logging.Logger;

/**
 * Keeps the backup state that the cloud service app shows (read from CloudBackupProvider) in step
 * with this app.
 */
public class BackupSyncManager {
    private static final String TAG = "BackupSyncManager";

    /**
     * For entry points that can run before CloudBackupApp's idle-time init; does nothing more
     * while the CTA has not been agreed.
     */
    public static void initialize(Context context) {
        CloudBackupApp.init(context, false);
    }

    /**
     * The screen can delete or restore backups, so the state is refreshed once it is destroyed.
     */
    public static void register(Activity activity) {
        activity.registerActivityLifecycleCallbacks(new Application.ActivityLifecycleCallbacks() {
            @Override
            public void onActivityCreated(Activity a, Bundle savedInstanceState) {
            }

            @Override
            public void onActivityStarted(Activity a) {
            }

            @Override
            public void onActivityResumed(Activity a) {
            }

            @Override
            public void onActivityPaused(Activity a) {
            }

            @Override
            public void onActivityStopped(Activity a) {
            }

            @Override
            public void onActivitySaveInstanceState(Activity a, Bundle outState) {
            }

            @Override
            public void onActivityDestroyed(Activity a) {
                CloudSyncUtils.refresh(a.getApplicationContext());
            }
        });
    }

    /**
     * The shown state counts days since the last backup, so the update alarm goes off at the next
     * midnight. The PendingIntent is always the same, so this replaces an earlier alarm.
     */
    public static void scheduleNext(Context context) {
        Calendar next = Calendar.getInstance();
        next.add(Calendar.DAY_OF_YEAR, 1);
        next.set(Calendar.HOUR_OF_DAY, 0);
        next.set(Calendar.MINUTE, 0);
        next.set(Calendar.SECOND, 0);
        next.set(Calendar.MILLISECOND, 0);
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        alarmManager.set(AlarmManager.RTC, next.getTimeInMillis(), BackupAlarmUpdatePoster.createUpdateIntent(context));
        Logger.info(TAG, "next update alarm at " + next.getTime());
    }
}
