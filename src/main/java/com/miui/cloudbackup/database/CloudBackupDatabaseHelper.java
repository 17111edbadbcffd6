/*
 * Creates the local SQLite database that holds one restore table, with one row per restore entry
 * tracking byte progress, status, title, icon URI, udid and an update flag. getInstance hands out
 * one shared helper, so every caller works on the same database. The framework calls onCreate the
 * first time the file is opened, and that call builds the table. The upgrade and downgrade
 * callbacks leave the existing schema and data as they are.
 */
package com.miui.cloudbackup.database;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import miui.cloud.common.XLogger;

public class CloudBackupDatabaseHelper extends SQLiteOpenHelper {

    private final static String TAG = "CloudBackupDatabaseHelper";

    public static final String TABLE_NAME_RESTORE = "restore";
    public static final String RESTORE_COLUMN_NAME_CURR_BYTES = "current_bytes";
    public static final String RESTORE_COLUMN_NAME_TOTAL_BYTES = "total_bytes";
    public static final String RESTORE_COLUMN_NAME_PKG_NAME = "pkg_name";
    public static final String RESTORE_COLUMN_NAME_ID = "_id";
    public static final String RESTORE_COLUMN_NAME_STATUS = "status";
    public static final String RESTORE_COLUMN_NAME_TITLE = "title";
    public static final String RESTORE_COLUMN_NAME_ICON_URI = "icon_uri";
    public static final String RESTORE_COLUMN_NAME_UDID = "udid";
    public static final String RESTORE_COLUMN_NAME_IS_UPDATE = "is_update";

    /**
     * Created lazily by getInstance. The Context from the first call is the one used to open the
     * database, and contexts passed on later calls are ignored.
     */
    private static CloudBackupDatabaseHelper mInstance = null;
    private static final String DATABASE_NAME = "cloudbackup.db";
    /**
     * Raising this number makes the framework call onUpgrade, which is empty, so existing
     * databases would keep the columns created here.
     */
    private static final int DATABASE_VERSION = 1;

    public CloudBackupDatabaseHelper(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    /**
     * Synchronized so that two threads calling at the same moment cannot build two helpers for the
     * same file.
     */
    public synchronized static CloudBackupDatabaseHelper getInstance(Context context) {
        if (mInstance == null) {
            mInstance = new CloudBackupDatabaseHelper(context);
        }
        return mInstance;
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        XLogger.log("create database.");
        createRestoreTables(db);
    }

    private void createRestoreTables(SQLiteDatabase db) {
        // _id autoincrements as the row key. pkg_name has no UNIQUE constraint, so one row per
        // package holds only when callers look a package up before inserting. is_update is
        // declared BOOLEAN, which SQLite stores with numeric affinity, so true reads back as 1.
        db.execSQL("CREATE TABLE " + TABLE_NAME_RESTORE
                + " (" + RESTORE_COLUMN_NAME_ID + " INTEGER PRIMARY KEY AUTOINCREMENT,"
                + RESTORE_COLUMN_NAME_UDID + " TEXT, "
                + RESTORE_COLUMN_NAME_PKG_NAME + " TEXT, "
                + RESTORE_COLUMN_NAME_TITLE + " TEXT, "
                + RESTORE_COLUMN_NAME_ICON_URI + " TEXT, "
                + RESTORE_COLUMN_NAME_CURR_BYTES + " INTEGER, "
                + RESTORE_COLUMN_NAME_TOTAL_BYTES + " INTEGER, "
                + RESTORE_COLUMN_NAME_STATUS + " INTEGER, "
                + RESTORE_COLUMN_NAME_IS_UPDATE + " BOOLEAN "
                + ");");
    }

    /**
     * Left empty: opening an older-version file only records the new version and keeps the
     * existing table.
     */
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }

    /**
     * Overriding replaces the default behaviour, which throws when the file's version is higher
     * than DATABASE_VERSION, so such a file still opens.
     */
    @Override
    public void onDowngrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        //Do nothing when call downgrade
    }
}
