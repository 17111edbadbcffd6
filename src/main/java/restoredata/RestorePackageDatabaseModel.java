package restoredata;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import com.miui.cloudbackup.provider.RestoreAppStorage;

import java.util.ArrayList;
import java.util.List;

import logging.Logger;

import org.json.JSONException;
import org.json.JSONObject;

import restoreinfo.AppRestoreInfo;

/**
 * The apps a restore installs, kept in RestoreAppStorage's restore_app_info: a row per package
 * with whether the launcher showed it and its restore info (AppRestoreInfo.extras).
 */
public class RestorePackageDatabaseModel {
    private static final String TAG = "RestorePackageDatabaseModel";

    public void save(Context context, String packageName, boolean onLauncher, String extras) {
        ContentValues values = new ContentValues();
        values.put("pkg_name", packageName);
        values.put("on_launcher", onLauncher ? 1 : 0);
        values.put("extras", extras);
        context.getContentResolver().insert(RestoreAppStorage.RESTORE_APP_INFO_URI, values);
    }

    public void clear(Context context) {
        context.getContentResolver().delete(RestoreAppStorage.RESTORE_APP_INFO_URI, null, null);
    }

    /**
     * In the order they were saved; a row that does not parse is left out.
     */
    public List<AppRestoreInfo> loadAll(Context context) {
        List<AppRestoreInfo> infos = new ArrayList<>();
        try (Cursor cursor = context.getContentResolver().query(RestoreAppStorage.RESTORE_APP_INFO_URI,
                new String[] {"pkg_name", "extras"}, null, null, "_id ASC")) {
            while (cursor != null && cursor.moveToNext()) {
                try {
                    infos.add(AppRestoreInfo.fromExtras(new JSONObject(cursor.getString(1))));
                } catch (JSONException e) {
                    Logger.warn(TAG, "bad restore info of " + cursor.getString(0), e);
                }
            }
        }
        return infos;
    }
}
