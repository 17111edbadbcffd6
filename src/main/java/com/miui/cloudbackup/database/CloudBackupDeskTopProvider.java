/*
 * Publishes restore data through a content provider and serves files from a restore temp
 * directory. URI_MATCHER routes each request. Reads use the query-progress path, and their cursor
 * comes from CloudDataCenter rather than from this provider's own database. Insert, update and
 * delete take a restore/<package> URI and act on rows keyed by its last path segment, using the
 * shared CloudBackupDatabaseHelper. SQLite errors are logged and turned into null or zero results,
 * while unmatched URIs raise IllegalArgumentException.
 */
package com.miui.cloudbackup.database;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.text.TextUtils;

import com.miui.cloudbackup.manager.CloudDataCenter;
import com.miui.cloudbackup.utils.CloudBackupUtils;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;

import miui.cloud.common.XLogger;

public class CloudBackupDeskTopProvider extends ContentProvider {
    private static final String TAG = "CloudBackupProvider";
    public static final String AUTHORITY = "com.miui.cloudbackup" + ".dbcache";

    private static final int URI_RESTORE = 1;
    private static final int URI_RESTORE_APP = 2;
    private static final int URI_QUERY_RESTORE_PROGRESS = 3;

    public static final String QUERY_RESTORE_PROGRESS_PATH = "query_restore_progress";
    public static final String[] QueryItemsForDesktop = {
        "packageName", "currBytes",
        "totalBytes", "status",
        "title", "iconUri",
        "packageName", "udid",
        "isUpdate"};
    /**
     * The upsert only needs the row id of an existing entry, so no other column is fetched.
     */
    private static final String[] ID_PROJECTION = new String[] {BaseColumns._ID};

    private CloudBackupDatabaseHelper mCloudBackupDatabaseHelper;

    public interface BaseColumns {
        String _ID = "_id";
    }

    /**
     * Built from the same authority and path the matcher registers, so it resolves to
     * URI_QUERY_RESTORE_PROGRESS.
     */
    public static Uri sUriQueryRestoreProgress = Uri.parse("content://" + AUTHORITY + "/" + QUERY_RESTORE_PROGRESS_PATH);

    public static final UriMatcher URI_MATCHER = new UriMatcher(
            UriMatcher.NO_MATCH);
    static {
        // The '*' in the second pattern matches one segment of any text, so
        // restore/com.example.app maps to URI_RESTORE_APP and getLastPathSegment gives back
        // com.example.app.
        URI_MATCHER.addURI(AUTHORITY, "restore", URI_RESTORE);
        URI_MATCHER.addURI(AUTHORITY, "restore/*", URI_RESTORE_APP);
        URI_MATCHER.addURI(AUTHORITY,QUERY_RESTORE_PROGRESS_PATH, URI_QUERY_RESTORE_PROGRESS);
    }

    @Override
    public String getType(Uri uri) {
        // Every MIME-type lookup throws, so clients cannot ask this provider for a type.
        throw new UnsupportedOperationException();
    }

    @Override
    public boolean onCreate() {
        // Only the shared helper is fetched here; the database file itself is opened lazily on the
        // first read or write.
        mCloudBackupDatabaseHelper = CloudBackupDatabaseHelper.getInstance(getContext());
        return false;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs,
            String sortOrder) {
        Cursor readCursor = null;
        try {
            int match = URI_MATCHER.match(uri);
            switch (match) {
                case URI_QUERY_RESTORE_PROGRESS:
                    // When CloudDataCenter has no instance yet, the query returns null instead of
                    // a cursor. The projection, selection and sort arguments play no part in the
                    // result.
                    if (CloudDataCenter.getInstance() != null) {
                        readCursor = CloudDataCenter.getInstance().getAllRestoreItemCursor();
                    }
                    break;
                default:
                    throw new IllegalArgumentException("Unknown URL " + uri);
            }
        } catch (SQLiteException e) {
            // Only SQLiteException is caught, so the IllegalArgumentException for an unknown URI
            // still reaches the caller.
            XLogger.loge("CloudBackupProvider.query failed - " + e.toString());
            return null;
        }

        return readCursor;
    }

    @Override
    public int update(Uri uri, ContentValues cv, String selection, String[] selectionArgs) {
        int count = 0;
        int match = URI_MATCHER.match(uri);

        switch (match) {
            case URI_RESTORE_APP:
                // The package is the final URI segment, so the caller's selection and
                // selectionArgs never affect which row is touched.
                String pkgName = uri.getLastPathSegment();
                if (TextUtils.isEmpty(pkgName)) {
                    return count;
                }
                // Reports 1 when a row was inserted or updated and 0 when the upsert returned -1.
                if (insertOrUpdateRestoreAppInfo(pkgName, cv) != -1) {
                    count = 1;
                }
                break;
            default:
                throw new IllegalArgumentException("Unknown URL " + uri);
        }
        return count;
    }

    /**
     * Upsert keyed by package. It queries _id for rows with this pkg_name, inserts cv when there
     * are none and otherwise updates the first match by its _id. It returns the new or existing
     * row id, or -1 when SQLite throws or the insert fails. cv is changed in place: pkg_name is
     * always set, so inserted rows carry the package.
     */
    private long insertOrUpdateRestoreAppInfo(String pkgName, ContentValues cv) {
        long id;
        String selection = CloudBackupDatabaseHelper.RESTORE_COLUMN_NAME_PKG_NAME + " = ?";
        String[] selectionArgs = { pkgName };

        Cursor cursor = null;
        try {
            SQLiteDatabase db = mCloudBackupDatabaseHelper.getReadableDatabase();
            cursor = db.query(CloudBackupDatabaseHelper.TABLE_NAME_RESTORE, ID_PROJECTION,
                    selection, selectionArgs, null, null, null);
            db = mCloudBackupDatabaseHelper.getWritableDatabase();
            cv.put(CloudBackupDatabaseHelper.RESTORE_COLUMN_NAME_PKG_NAME, pkgName);

            if (cursor.getCount() == 0) {
                id = db.insert(CloudBackupDatabaseHelper.TABLE_NAME_RESTORE, null, cv);
            } else {
                // When several rows share the package, only the first one the cursor returns is
                // updated.
                cursor.moveToFirst();
                id = cursor
                        .getLong(cursor.getColumnIndexOrThrow(CloudBackupDatabaseHelper.RESTORE_COLUMN_NAME_ID));
                db.update(CloudBackupDatabaseHelper.TABLE_NAME_RESTORE, cv, CloudBackupDatabaseHelper.RESTORE_COLUMN_NAME_ID
                        + " = ? ", new String[] { String.valueOf(id) });
            }
        } catch (SQLiteException ex) {
            XLogger.loge("insertOrUpdateAppInfo Exception - " + ex.toString());
            // A value of -1 makes update() report zero rows changed.
            id = -1;
        } finally {
            // The cursor is still null here only when opening the database or running the query
            // threw.
            if (null != cursor) {
                cursor.close();
                cursor = null;
            }
        }
        return id;
    }

    @Override
    public Uri insert(Uri uri, ContentValues initialValues) {
        Uri insertUri = null;
        try {
            SQLiteDatabase db = mCloudBackupDatabaseHelper.getWritableDatabase();
            int match = URI_MATCHER.match(uri);

            switch (match) {
                case URI_RESTORE_APP:
                    String pkgName = uri.getLastPathSegment();
                    if (TextUtils.isEmpty(pkgName)) {
                        return insertUri;
                    }
                    // The package from the URI overrides any pkg_name already in initialValues. No
                    // existing-row check is made, so each insert for the same package adds another
                    // row.
                    initialValues.put(CloudBackupDatabaseHelper.RESTORE_COLUMN_NAME_PKG_NAME, pkgName);
                    long rowId = db.insert(CloudBackupDatabaseHelper.TABLE_NAME_RESTORE,
                            null, initialValues);
                    if (rowId != -1) {
                        insertUri = Uri.parse("content://restore/" + rowId);
                    }
                    break;
                default:
                    throw new IllegalArgumentException("Unknown URL " + uri);
            }
        } catch (SQLiteException e) {
            XLogger.loge("CloudBackupProvider.insert failed - " + e.toString());
            return null;
        }
        return insertUri;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        int deleteCount = 0;
        try {
            SQLiteDatabase db = mCloudBackupDatabaseHelper.getWritableDatabase();
            int match = URI_MATCHER.match(uri);
            switch (match) {
                case URI_RESTORE_APP:
                    String pkgName = uri.getLastPathSegment();
                    if (!TextUtils.isEmpty(pkgName)) {
                        // Removes every row whose pkg_name equals the segment, including
                        // duplicates left by repeated inserts, and returns how many rows were
                        // deleted.
                        deleteCount = db.delete(CloudBackupDatabaseHelper.TABLE_NAME_RESTORE,
                                CloudBackupDatabaseHelper.RESTORE_COLUMN_NAME_PKG_NAME + " = ? ",
                                new String[] { String.valueOf(pkgName) });
                    } else {
                        return deleteCount;
                    }
                    break;
                default:
                    throw new IllegalArgumentException("Unknown URL " + uri);
            }
        } catch (SQLiteException e) {
            XLogger.loge("CloudBackupProvider.delete failed - " + e.toString());
            // An SQLite failure is reported as zero rows deleted.
            return 0;
        }
        return deleteCount;
    }

    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode)
            throws FileNotFoundException {
        // Files are served only from the restore temp directory of the fixed package name passed
        // here, whatever the URI says.
        File parentDir = CloudBackupUtils.getRestorePkgTmpDir(getContext(), "com.miui.home");
        String filePath = uri.getPath();
        // The URI path is resolved under parentDir, so a path of /icons/a.png names
        // <parentDir>/icons/a.png.
        File requestFile = new File(parentDir, filePath);
        try {
            // only files inside the restore temp directory may be opened
            String path = requestFile.getCanonicalPath();
            String basePath = parentDir.getCanonicalPath();
            // The trailing separator stops a sibling from passing the prefix test: /data/tmp-other
            // starts with /data/tmp but not with /data/tmp/.
            if (!basePath.endsWith(File.separator)) {
                basePath = basePath + File.separator;
            }
            // Canonical paths collapse '..' and symlinks, so a path such as /../x that leaves the
            // directory fails the prefix test. A missing file also yields null rather than a
            // FileNotFoundException.
            if (!path.startsWith(basePath) || !requestFile.exists()) {
                return null;
            }
            XLogger.log("filePath: " + filePath);
            // Mode strings such as "r" or "rw" become descriptor flags; an unrecognised mode makes
            // parseMode throw IllegalArgumentException.
            int modeFlag = ParcelFileDescriptor.parseMode(mode);
            return ParcelFileDescriptor.open(requestFile, modeFlag);
        } catch (IOException e) {
            // Failures resolving canonical paths and failures opening the file both end here and
            // return null.
            XLogger.loge("IOException");
            return null;
        }
    }

}
