/*
 * Clears this app's cloud-backup state when the system signals that the set of logged-in accounts
 * changed and no Xiaomi account remains. Only broadcasts whose sender package is the account app
 * are handled. onReceive then drops the saved frequency preference and two notifications, and
 * deletes this account's backup-info rows through clearCloudBackupState. It also cancels pending
 * restore tasks, if the task manager exists, and stops both alarms.
 */
package com.miui.cloudbackup.receiver;

import android.accounts.Account;
import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import com.miui.cloudbackup.task.CloudTaskManager;
import com.miui.cloudbackup.utils.CloudBackupUtils;
import com.miui.cloudbackup.utils.CloudConstants;
import com.miui.cloudbackup.utils.PrefUtils;

import miui.accounts.ExtraAccountManager;
import miui.cloud.common.XLogger;

public class AccountChangedReceiver extends BroadcastReceiver {
    private static final String TAG = "CloudBackupAccountChangedReceiver";

    @Override
    public void onReceive(Context context, Intent intent) {
        XLogger.logv("onReceive");
        // Rejecting other senders keeps any app from wiping backup state by sending this
        // broadcast.
        if (intent == null || !TextUtils.equals(getSentFromPackage(), "com.xiaomi.account")) {
            return;
        }
        String action = intent.getAction();
        if ("android.accounts.LOGIN_ACCOUNTS_POST_CHANGED".equals(action)) {
            Account account = ExtraAccountManager.getXiaomiAccount(context);
            // A null account means the user logged out. When an account is still present, the
            // broadcast changes nothing here.
            if (account == null) {
                PrefUtils.remove(context, "freqence_normal");
                CloudBackupUtils.cancelNotification(context, 202);
                CloudBackupUtils.cancelNotification(context, 203);
                XLogger.logv("clear cloudbackup state");
                clearCloudBackupState(context);
                // The task manager singleton can be null when the service is not running, so there
                // are no restore tasks to cancel then.
                if (CloudTaskManager.getInstance() != null) {
                    CloudTaskManager.getInstance().cancelAllRestoreTask();
                } else {
                    XLogger.log("CloudTaskManager is null");
                }
                CloudBackupUtils.stopAlarm(context);
                CloudBackupUtils.stopAlarmForUpload(context);
            }

        }
    }

    /**
     * The account is already gone, so the name comes from what CloudBackupUtils stored earlier.
     * That name selects the provider rows to delete. If no name was stored, nothing is deleted and
     * the rows stay.
     */
    private void clearCloudBackupState(Context context) {
        ContentResolver contentResolver = context.getContentResolver();
        String accountName = CloudBackupUtils.getAccountName(context);
        if (!TextUtils.isEmpty(accountName)) {
            contentResolver.delete(CloudConstants.URI_CLOUD_BACKUP_INFO, "account_name=?", new String[]{accountName});
        } else {
            XLogger.loge("did not save account name, clear cloudbackup info failed");
        }
    }

}
