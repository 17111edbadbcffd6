package settingscallback;

import logging.Logger;

/**
 * Hears, per app, whether its settings were handed over for the backup.
 */
public class BackupSettingsCallback {
    private static final String TAG = "BackupSettingsCallback";

    public void onSettingsObtained(String packageName, boolean success) {
        Logger.info(TAG, "settings of " + packageName + (success ? " obtained" : " not obtained"));
    }
}
