package db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * Owns restore_app.db with the "restore" table behind RestoreAppStorage: per package whether the
 * launcher showed it, its restore info and its cached icon. pkg_name is unique, so the provider's
 * replace keeps one row per package.
 */
public class RestoreAppDbHelper extends SQLiteOpenHelper {
    private static final String DATABASE_NAME = "restore_app.db";
    private static final int DATABASE_VERSION = 1;

    public RestoreAppDbHelper(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE restore (_id INTEGER PRIMARY KEY AUTOINCREMENT, pkg_name TEXT UNIQUE, on_launcher INTEGER, extras TEXT, icon_path TEXT)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }
}
