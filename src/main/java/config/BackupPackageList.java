package config;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.Collection;
import java.util.HashSet;
import java.util.Set;

/**
 * The packages of the current restore that have an icon on the launcher. The launcher reads them
 * through CloudBackupProvider's restore_app_info.
 */
public abstract class BackupPackageList {
    private static final String PREFS_NAME = "backup_package_list";
    private static final String KEY_LAUNCHER_PACKAGES = "launcher_packages";

    /**
     * Replaces the list of an earlier restore.
     */
    public static void saveLauncherPackages(Context context, Set<String> packages) {
        getPreferences(context).edit().putStringSet(KEY_LAUNCHER_PACKAGES, new HashSet<>(packages)).commit();
    }

    public static Collection<String> getRestorePackages(Context context) {
        return new HashSet<>(getPreferences(context).getStringSet(KEY_LAUNCHER_PACKAGES, new HashSet<String>()));
    }

    private static SharedPreferences getPreferences(Context context) {
        return context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }
}
