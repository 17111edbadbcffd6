// Stand-in for the platform's settings-backup SDK (not served by any registry): debug request to the desk clock's settings-backup service.
package miui.cloud.backup.internal;

import android.content.Context;
import android.content.Intent;
import android.util.Log;

public class BackupDebugHelper {
    private static final String ACTION_BACKUP_SETTINGS = "com.xiaomi.settingsdk.backup.BACKUP_SETTINGS";
    private static final String DESK_CLOCK = "com.android.deskclock";

    /** Asks the desk clock to hand its settings over for backup. */
    public static void debugRequestBackupDeskClock(Context context) {
        Intent intent = new Intent(ACTION_BACKUP_SETTINGS).setPackage(DESK_CLOCK);
        Log.d("SettingsBackup", "debug backup request to " + DESK_CLOCK + ": " + context.startService(intent));
    }
}
