/*
 * Handles debug intents for settings backup one at a time on the IntentService worker thread, so
 * actions never run concurrently. Nothing runs unless SettingsBackupManager reports it is
 * loggable. Each intent then fetches the shared manager from SettingsBackupManagerHelper and
 * chooses a single manager call (dump, list devices, back up, restore or clean by device) from the
 * intent action. Unknown actions are ignored.
 */
package com.miui.cloudbackup.miuisettings;

import android.app.IntentService;
import android.content.Intent;
import android.text.TextUtils;

import miui.cloud.backup.internal.BackupDebugHelper;
import miui.cloud.backup.internal.SettingsBackupManager;
import miui.cloud.common.XLogger;

public class SettingsBackupDebugService extends IntentService{
    private static final String TAG = "SettingsBackup",
        ACTION_DUMP_SETTINGS = "com.miui.cloudbackup.DUMP_SETTINGS",
        ACTION_DUMP_DEVICES = "com.miui.cloudbackup.DUMP_DEVICES",
        ACTION_DEBUG_BACKUP_DESKCLOCK = "com.miui.cloudbackup.DEBUG_BACKUP_DESKCLOCK",
        ACTION_DEBUG_BACKUP = "com.miui.cloudbackup.DEBUG_BACKUP",
        ACTION_DEBUG_RESTORE = "com.miui.cloudbackup.DEBUG_RESTORE",
        ACTION_DEBUG_CLEAN_BY_DEVICE = "com.miui.cloudbackup.DEBUG_CLEAN_BY_DEVICE",

        EXTRA_DEVICE = "device";

    public SettingsBackupDebugService() {
        super("SettingsBackupDumpService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // This gate comes before the null-intent check and before the manager is fetched, so a
        // non-loggable build never creates or loads the shared manager.
        if (!SettingsBackupManager.isLoggable()) {
            XLogger.logv("is not debuggable, ignored.");
            return;
        }

        if (intent == null)
            return;

        String action = intent.getAction();
        // The manager is null when its cache fails to load; every action then stops here,
        // including the desk clock action, which does not use the manager.
        SettingsBackupManager manager = SettingsBackupManagerHelper.getManager(this);
        if (manager == null)
            return;

        if (ACTION_DUMP_SETTINGS.equals(action)) {
            String remoteDeviceId = intent.getStringExtra(EXTRA_DEVICE);
            if (manager != null) {
                // With no "device" extra the whole dump runs; with one, only that remote device's
                // settings are dumped.
                if (remoteDeviceId == null) {
                    manager.dump();
                } else {
                    manager.dumpByDevice(remoteDeviceId);
                }
            }
        } else if (ACTION_DUMP_DEVICES.equals(action)) {
            manager.dumpDevices();
        } else if (ACTION_DEBUG_BACKUP_DESKCLOCK.equals(action)) {
            BackupDebugHelper.debugRequestBackupDeskClock(this);
        } else if (ACTION_DEBUG_BACKUP.equals(action)) {
            // This action reads a literal "packageName" extra: absent means a full settings
            // backup, present means a backup of just that package; both pass true.
            String packageName = intent.getStringExtra("packageName");
            if (packageName == null) {
                manager.fullBackupSettingsToCloud(true);
            } else {
                manager.backupPackageToCloud(packageName, true);
            }
        } else if (ACTION_DEBUG_CLEAN_BY_DEVICE.equals(action)) {
            String remoteDeviceId = intent.getStringExtra(EXTRA_DEVICE);
            // A missing or empty device id skips cleaning without any log.
            if (!TextUtils.isEmpty(remoteDeviceId))
                manager.cleanSettingsByDevice(remoteDeviceId);
        } else if (ACTION_DEBUG_RESTORE.equals(action)) {
            String remoteDeviceId = intent.getStringExtra(EXTRA_DEVICE);
            // As with cleaning, restore needs a non-empty device id, since there is no device-less
            // full restore.
            if (!TextUtils.isEmpty(remoteDeviceId))
                manager.fullRestoreSettingsFromCloud(remoteDeviceId);
        }
    }
}
