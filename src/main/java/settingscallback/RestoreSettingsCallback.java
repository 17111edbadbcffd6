package settingscallback;

import logging.Logger;

/**
 * Hears, per app, whether it took back its settings of the backup.
 */
public class RestoreSettingsCallback {
    private static final String TAG = "RestoreSettingsCallback";

    public void onSettingsRestored(String packageName, boolean success) {
        Logger.info(TAG, "settings of " + packageName + (success ? " restored" : " not restored"));
    }
}
