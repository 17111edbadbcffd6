/*
 * Starts a backup from the launching intent's extras with the current Xiaomi account, then brings
 * CloudBackupDetailActivity forward if it is not visible. It finishes itself in every case, so it
 * never shows its own screen.
 */
package com.miui.cloudbackup.ui;

import android.content.Intent;
import android.os.Bundle;

import util.BackupLauncher;

import logging.Logger;

import miui.accounts.ExtraAccountManager;

import miuix.appcompat.app.AppCompatActivity;

public class StartBackupProxyActivity extends AppCompatActivity {

    private static final String TAG = "StartBackupProxyActivity_Log";

    private void launchCloudBackupDetail() {
        Intent intent = new Intent(this, CloudBackupDetailActivity.class);
        // The launch flags are a fixed combined value applied to the detail activity intent.
        intent.addFlags(872415232);
        startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent intent = getIntent();
        // Only start the backup when not relaunched from recents and not restored from saved state
        if ((1048576 & intent.getFlags()) == 0 && savedInstanceState == null) {
            BackupLauncher.launch(this, intent.getExtras(), ExtraAccountManager.getXiaomiAccount(this));
        }
        // Runs even when the backup launch was skipped, so a relaunch still brings up the hidden
        // detail screen.
        if (!CloudBackupDetailActivity.isActivityVisible()) {
            Logger.info(TAG, "Main activity is invisible - Jump");
            launchCloudBackupDetail();
        }
        finish();
    }
}
