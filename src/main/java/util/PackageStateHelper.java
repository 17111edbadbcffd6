package util;

import android.content.Context;

/**
 * The download state of each package a restore installs, per user: downloading from its start until
 * its end.
 */
public class PackageStateHelper {
    private static final String PREFS = "package_download_state";

    public static void markDownloadStart(Context context, int userId, String packageName) {
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().putBoolean(userId + "/" + packageName, true).apply();
    }

    public static void markDownloadEnd(Context context, int userId, String packageName) {
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().remove(userId + "/" + packageName).apply();
    }
}
