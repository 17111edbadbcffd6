package core;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Remembers that the app moved to the deprecated density logic, so the move happens once.
 */
public class DensityHelper {
    private static final String PREFS_NAME = "density_config";
    private static final String KEY_MIGRATED = "deprecated_density_migrated";

    public static boolean isMigrated(Context context) {
        return getPreferences(context).getBoolean(KEY_MIGRATED, false);
    }

    public static void migrate(Context context) {
        getPreferences(context).edit().putBoolean(KEY_MIGRATED, true).apply();
    }

    private static SharedPreferences getPreferences(Context context) {
        return context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }
}
