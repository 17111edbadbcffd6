// Stand-in for the cloud service app's provider content://com.miui.micloud/cloud_backup_info (another app): one row
// per account (is_open, cloud_backup_time, cloud_backup_task_state, cloud_backup_flag, cloud_backup_no_restore,
// account_name, read by the app by column index), kept in SQLite. An update without a row for the account adds it.
package com.miui.cloudservice;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;

public class CloudBackupInfoProvider extends ContentProvider {
    private static final String TABLE = "cloud_backup_info";

    private SQLiteOpenHelper mHelper;

    @Override
    public boolean onCreate() {
        mHelper = new SQLiteOpenHelper(getContext(), "micloud_backup_info.db", null, 1) {
            @Override
            public void onCreate(SQLiteDatabase db) {
                db.execSQL("CREATE TABLE " + TABLE + " (is_open INTEGER DEFAULT 0, cloud_backup_time INTEGER DEFAULT 0,"
                        + " cloud_backup_task_state TEXT DEFAULT 'idle', cloud_backup_flag INTEGER DEFAULT 0,"
                        + " cloud_backup_no_restore INTEGER DEFAULT 0, account_name TEXT UNIQUE)");
            }

            @Override
            public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            }
        };
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        return mHelper.getReadableDatabase().query(TABLE, projection, selection, selectionArgs, null, null, sortOrder);
    }

    /** Updates the rows selected, or without a selection the row of values' account_name (added if missing). */
    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        SQLiteDatabase db = mHelper.getWritableDatabase();
        if (selection == null && values.containsKey("account_name")) {
            selection = "account_name=?";
            selectionArgs = new String[] {values.getAsString("account_name")};
            if (db.update(TABLE, values, selection, selectionArgs) == 0) {
                return db.insert(TABLE, null, values) == -1 ? 0 : 1;
            }
            return 1;
        }
        return db.update(TABLE, values, selection, selectionArgs);
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        update(uri, values, null, null);
        return uri;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        return mHelper.getWritableDatabase().delete(TABLE, selection, selectionArgs);
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }
}
