/*
 * Stores packages queued for restore in the "restore" table of RestoreAppDbHelper and accepts
 * exactly one URI, RESTORE_APP_INFO_URI. Every operation calls checkUri first and then passes the
 * caller's projection, selection, arguments and values straight to SQLiteDatabase, so the caller
 * chooses which rows are affected.
 */
package com.miui.cloudbackup.provider;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.text.TextUtils;

import db.RestoreAppDbHelper;

import logging.Logger;

public class RestoreAppStorage extends ContentProvider {
    private RestoreAppDbHelper dbHelper;

    private static final Uri AUTHORITY_URI = Uri.parse("content://com.miui.cloudbackup.restoreapp");
    public static final Uri RESTORE_APP_INFO_URI = AUTHORITY_URI.buildUpon().appendPath("restore_app_info").build();

    /**
     * Compares the whole Uri, so a URI with an appended row id or a query parameter is rejected.
     */
    private void checkUri(Uri uri) {
        if (!RESTORE_APP_INFO_URI.equals(uri)) {
            throw new IllegalArgumentException("Unknown uri: " + uri);
        }
    }

    @Override
    public boolean onCreate() {
        dbHelper = new RestoreAppDbHelper(this.getContext());
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        checkUri(uri);

        SQLiteDatabase db = dbHelper.getReadableDatabase();
        return db.query("restore", projection, selection, selectionArgs, null, null, sortOrder);
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        checkUri(uri);

        String pkgName = values.getAsString("pkg_name");
        SQLiteDatabase database = dbHelper.getWritableDatabase();
        // replace inserts the row, or, if it clashes with a unique constraint in the table,
        // deletes the clashing row and inserts the new one; it returns -1 on failure.
        long rowId = database.replace("restore",
                null,
                values);

        if (rowId != -1) {
            Logger.info("insert restore pkg: " + pkgName + ", rowId: " + rowId);
            // The returned uri appends the row id to RESTORE_APP_INFO_URI.
            return ContentUris.withAppendedId(RESTORE_APP_INFO_URI, rowId);
        }
        // A failed insert returns null instead of throwing, so callers must check the returned
        // Uri.
        Logger.warn("failed to insert pkg: " + pkgName);
        return null;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        checkUri(uri);

        SQLiteDatabase db = dbHelper.getWritableDatabase();
        Logger.info("delete restore pkg selection: " + selection + ", selectionArgs: " + (selectionArgs == null ? "" : TextUtils.join(", ", selectionArgs)));
        // Returns the number of rows deleted; a null selection deletes every row in the table.
        return db.delete("restore", selection, selectionArgs);
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        checkUri(uri);

        SQLiteDatabase db = dbHelper.getWritableDatabase();
        // Returns the number of rows changed; a null selection updates every row.
        return db.update("restore", values, selection, selectionArgs);
    }
}
