/*
 * Responds to the launcher's progress-manager-ready broadcast. It always initialises the upload
 * alarm first. When a Xiaomi account is logged in, it starts this app's service with the same
 * action. If cloud backup is disabled, it may also re-arm the found-backup notification alarm.
 * That alarm is rebuilt from per-account preferences whose keys are the account name followed by a
 * suffix.
 */
package com.miui.cloudbackup.receiver;

import android.accounts.Account;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.miui.cloudbackup.utils.CloudBackupUtils;
import com.miui.cloudbackup.utils.CloudConstants;
import com.miui.cloudbackup.utils.PrefUtils;

import miui.accounts.ExtraAccountManager;
import miui.cloud.common.XLogger;

public class MiuiHomeReadyReceiver extends BroadcastReceiver {
    private static final String TAG = "MiuiHomeReadyReceiver";

    @Override
    public void onReceive(Context context, Intent intent) {
        if ("launcher_progress_manager_ready".equals(intent.getAction())) {
            Account account = ExtraAccountManager.getXiaomiAccount(context);

            // This runs before the account check, so the upload alarm is set up even when nobody
            // is logged in.
            CloudBackupUtils.initAlarmForUpload(context);

            if (account == null) {
                XLogger.loge("account is null, do nothing");
                return;
            }

            XLogger.logv("launcher_progress_manager_ready received, handle cover"
                    + CloudBackupUtils.hasHandledCoverBackup(context, account));
            // The service is addressed by package and receives the same action string, so it
            // handles the launcher-ready case itself.
            Intent serviceIntent = new Intent("launcher_progress_manager_ready");
            serviceIntent.setPackage("com.miui.cloudbackup");
            context.startService(serviceIntent);

            // The notification alarm is only re-armed while backup is off. With backup on, this
            // receiver does nothing more.
            if (!CloudBackupUtils.isCloudBackupEnabled(context)) {
                XLogger.logv("launcher_progress_manager_ready received, handle cover"
                        + CloudBackupUtils.hasHandledCoverBackup(context, account));
                resetNotifactionAlarmIfNeed(context, account.name);
            }
        }
    }

    /**
     * Re-arms the alarm only if the per-account flag asks to notify again. The next alarm time is
     * exactly one A_DAY after the stored last notify time. For example, a last notify at T
     * schedules the alarm at T + A_DAY. With no stored time the base is 0.
     */
    private void resetNotifactionAlarmIfNeed(Context context, String accountName) {
        boolean shouldReset = PrefUtils.getBoolean(context,
                accountName + "notify_cover_backup_again", false);
        if (shouldReset) {
            XLogger.logv("reset notification alarm");
            long lastNotifyTime = PrefUtils.getLong(context, accountName + "last_notify_cover_backup_time", 0);
            CloudBackupUtils.setNextNotifyAlarm(context, lastNotifyTime + CloudConstants.A_DAY);
        } else {
            XLogger.logv("need not to set found backup notification alarm");
        }
    }
}
