package common;

import android.content.ContentValues;
import android.content.Context;

import com.miui.cloudbackup.provider.RestoreAppStorage;

/**
 * Puts where a restored app's icon is cached beside its row of restore_app_info, for the launcher
 * to show while the app is not installed yet.
 */
public class AppInfoSaver {
    public static void save(Context context, String iconPath, String packageName) {
        ContentValues values = new ContentValues();
        values.put("icon_path", iconPath);
        context.getContentResolver().update(RestoreAppStorage.RESTORE_APP_INFO_URI, values, "pkg_name=?",
                new String[] {packageName});
    }
}
