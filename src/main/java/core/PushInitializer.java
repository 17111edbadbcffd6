package core;

import android.content.Context;
import android.provider.Settings;

/**
 * Publishes to the system settings that this app pushes restore progress to the launcher, which
 * then shows it on the app icons.
 */
public class PushInitializer {
    public static void init(Context context) {
        Settings.System.putString(context.getContentResolver(),
                "com.miui.cloudbackup.enable_share_progress_status", String.valueOf(true));
    }
}
