/*
 * Handles the user-level-detail broadcast by passing its "level" extra, together with the current
 * account, to MemberLevelUpdater. Null intents and other actions are only logged.
 */
package com.miui.cloudbackup.receiver;

import android.accounts.Account;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import util.BackupSyncManager;

import miui.accounts.ExtraAccountManager;

import logging.Logger;

import core.MemberLevelUpdater;

public class MemberStatusUpdateReceiver extends BroadcastReceiver {
    public MemberStatusUpdateReceiver() {
    }

    public void onReceive(Context context, Intent intent) {
        Logger.debug("Receive " + intent);
        if (intent != null && "com.miui.cloudservice.action.USER_LEVEL_DETAIL".equals(intent.getAction())) {
            // BackupSyncManager is initialized on each matching broadcast, before the account
            // lookup and the level update.
            BackupSyncManager.initialize(context);
            Account account = ExtraAccountManager.getXiaomiAccount(context);
            // Without an account the update is skipped and only a debug line is written.
            if (account == null) {
                Logger.debug("account is null");
            } else {
                // The level is passed exactly as read, so it is null when the extra is absent.
                MemberLevelUpdater.updateLevel(context, account, intent.getStringExtra("level"));
            }
        }

    }
}
