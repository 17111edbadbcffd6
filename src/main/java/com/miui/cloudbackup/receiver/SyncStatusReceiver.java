/*
 * Reacts to two broadcasts: a provision sync status change, which stores the new status and
 * reports it to PageTracker, and a request to open app data backup, which enables it for the
 * current account. onReceive logs every intent with its extras, initializes BackupSyncManager, and
 * then dispatches on the action. Any other action stops after initialization.
 */
package com.miui.cloudbackup.receiver;

import android.accounts.Account;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import common.BackupSuccessRecorder;
import core.AutoBackupPolicy;
import util.BackupSyncManager;
import util.PageTracker;

import miui.accounts.ExtraAccountManager;

import logging.Logger;

public class SyncStatusReceiver extends BroadcastReceiver {
    private void openAppDataBackup(Context context) {
        Account account = ExtraAccountManager.getXiaomiAccount(context);
        // Both an account and an auto backup policy enabled for that account's name are required;
        // otherwise nothing is stored or tracked.
        if (account != null && AutoBackupPolicy.isEnabled(context, account.name)) {
            BackupSuccessRecorder.setAppDataBackupEnabled(context, account, true);
            PageTracker.trackEvent("background_open_app_data_backup", "on");
        }

    }

    private void handleProvisionSyncStatus(Context context, boolean enabled) {
        // Turning sync off is always stored, while turning it on is stored only when
        // BackupSuccessRecorder allows provision. The status is reported with an empty last
        // argument.
        if (!enabled || BackupSuccessRecorder.isProvisionAllowed(context)) {
            BackupSuccessRecorder.setProvisionSyncStatus(context, enabled);
            PageTracker.recordSyncStatus(enabled, "com.miui.cloudservice", "");
        }

    }

    public void onReceive(Context context, Intent intent) {
        Object[] logArgs = new Object[2];
        logArgs[0] = "SyncStatusReceiver_Log";
        String action = intent.getAction();
        logArgs[1] = "onReceive - action = " + action + ", extra = " + intent.getExtras();
        Logger.info(logArgs);
        BackupSyncManager.initialize(context);
        if (TextUtils.equals("com.miui.cloudservice.PROVISION_SYNC_STATUS_CHANGED", action)) {
            // A missing extra reads as false, and false is always stored by
            // handleProvisionSyncStatus.
            this.handleProvisionSyncStatus(context, intent.getBooleanExtra("extra_provision_sync_status", false));
        } else if (TextUtils.equals("com.miui.cloudbackup.OPEN_APP_DATA_BACKUP", action)) {
            this.openAppDataBackup(context);
        }

    }
}
