/*
 * Lazily builds one process-wide SettingsBackupManager under a lock. If the cache fails to load,
 * null is returned and nothing is stored, so the next call tries again.
 */
package com.miui.cloudbackup.miuisettings;

import android.content.Context;

import miui.cloud.backup.internal.SettingsBackupManager;

public class SettingsBackupManagerHelper {
    private static SettingsBackupManager sInstance;
    private static final Object sInstanceLock = new Object();

    public static SettingsBackupManager getManager(Context context) {
        synchronized (sInstanceLock) {
            if (sInstance == null) {
                // Passing the application context keeps the long-lived singleton from holding the
                // caller's context.
                SettingsBackupManager manager = new SettingsBackupManager(context.getApplicationContext(),
                    new SettingsBackupSysImpl());
                if (!manager.loadCache())
                    return null;
                sInstance = manager;
            }
        }
        return sInstance;
    }
}
