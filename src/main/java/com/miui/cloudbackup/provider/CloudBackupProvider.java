/*
 * Lets other apps read backup settings and shared files through a content provider. query returns
 * either a one-row cursor of backup flags for a named account or the list of packages waiting to
 * be restored. call returns a wider status bundle, and openFile gives file descriptors for files
 * under the shared-data root. insert, delete and update throw for every URI, and getType returns
 * null for every URI.
 */
package com.miui.cloudbackup.provider;

import android.accounts.Account;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.ParcelFileDescriptor;
import android.util.Log;

import common.BackupSuccessRecorder;
import utils.BackupDirectory;
import common.AppDataSource;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.Iterator;

import miui.accounts.ExtraAccountManager;

import core.AutoBackupPolicy;
import config.BackupPackageList;

public class CloudBackupProvider extends ContentProvider {
    public static final Uri AUTHORITY_URI = Uri.parse("content://com.miui.cloudbackup");

    /**
     * The "*" in the shared-data patterns matches exactly one path segment: home_shared_data/a
     * matches, but home_shared_data/a/b does not.
     */
    public static final UriMatcher URI_MATCHER = new UriMatcher(UriMatcher.NO_MATCH);
    private static final int RESTORE_APP_LIST = 1;
    private static final int HOME_SHARE_DATA = 2;
    private static final int ICON_SHARE_DATA = 3;
    private static final int CLOUD_BACKUP_INFO = 4;
    private static final int FLIP_HOME_SHARE_DATA = 5;
    private static final int CLOUD_BACKUP_STATUS = 6;

    public static final Uri RESTORE_APP_INFO_URI;
    public static final Uri CLOUD_BACKUP_INFO_URI;
    public static final Uri CLOUD_BACKUP_STATUS_INFO_URI;

    static {
        URI_MATCHER.addURI("com.miui.cloudbackup", "restore_app_info", RESTORE_APP_LIST);
        URI_MATCHER.addURI("com.miui.cloudbackup", "home_shared_data/*", HOME_SHARE_DATA);
        URI_MATCHER.addURI("com.miui.cloudbackup", "icon_shared_data/*", ICON_SHARE_DATA);
        URI_MATCHER.addURI("com.miui.cloudbackup", "cloud_backup_info", CLOUD_BACKUP_INFO);
        // query has no case for cloud_backup_status_info, so querying that path reaches the
        // default branch and throws.
        URI_MATCHER.addURI("com.miui.cloudbackup", "cloud_backup_status_info", CLOUD_BACKUP_STATUS);
        URI_MATCHER.addURI("com.miui.cloudbackup", "flip_home_share_data/*", FLIP_HOME_SHARE_DATA);

        RESTORE_APP_INFO_URI = AUTHORITY_URI.buildUpon().appendPath("restore_app_info").build();
        CLOUD_BACKUP_INFO_URI = Uri.parse("content://com.miui.micloud").buildUpon().appendPath("cloud_backup_info").build();
        CLOUD_BACKUP_STATUS_INFO_URI = AUTHORITY_URI.buildUpon().appendPath("cloud_backup_status_info").build();
    }

    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        int uriType = CloudBackupProvider.URI_MATCHER.match(uri);
        MatrixCursor resultCursor;

        switch (uriType) {
            case CLOUD_BACKUP_INFO:
                // selectionArgs[0] must hold the account name; the selection string itself is
                // ignored.
                if (selectionArgs == null || selectionArgs.length == 0 || selectionArgs[0] == null) {
                    throw new IllegalArgumentException("Account name can not be null.");
                }
                String accountName = selectionArgs[0];
                // Automatic backup is looked up by the account name that was passed in, while both
                // app-data flags use the account from ExtraAccountManager and are reported as 0
                // when there is none.
                boolean isAuto = AutoBackupPolicy.isEnabled(getContext(), accountName);
                Account account = ExtraAccountManager.getXiaomiAccount(getContext());
                boolean isAppDataBackup = account != null && BackupSuccessRecorder.isAppDataBackupEnabled(getContext(), account);
                boolean isAppDataBackupVisible = account != null && AppDataSource.isAppDataBackupVisible(getContext(), account);
                resultCursor = new MatrixCursor(new String[]{"is_auto_backup", "is_app_data_backup",
                        "is_app_data_backup_visible"});
                // The flags go into the cursor as 1 or 0 integers, so readers test for 1 rather
                // than reading a boolean.
                resultCursor.addRow(new Integer[]{isAuto ? 1 : 0, isAppDataBackup ? 1 : 0,
                        isAppDataBackupVisible ? 1 : 0});
                break;
            case RESTORE_APP_LIST:
                resultCursor = new MatrixCursor(new String[]{"pkg_name"});
                // One row per package, in the order the returned collection iterates.
                Iterator pkgIterator = BackupPackageList.getRestorePackages(getContext()).iterator();
                while (pkgIterator.hasNext()) {
                    resultCursor.addRow(new String[]{(String) pkgIterator.next()});
                }
                break;
            default:
                throw new IllegalArgumentException("Unknown uri: " + uri);
        }

        return resultCursor;
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        // The switch has only a default branch, so every URI is rejected.
        switch (CloudBackupProvider.URI_MATCHER.match(uri)) {
            default:
                throw new IllegalArgumentException("Unknown uri: " + uri);
        }
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        switch (CloudBackupProvider.URI_MATCHER.match(uri)) {
            default:
                throw new IllegalArgumentException("Unknown uri: " + uri);
        }
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        switch (CloudBackupProvider.URI_MATCHER.match(uri)) {
            default:
                throw new IllegalArgumentException("Unknown uri: " + uri);
        }
    }

    @Override
    public Bundle call(String method, String arg, Bundle extras) {
        // Any other method name goes to ContentProvider.call, which returns null by default.
        switch (method) {
            case "get_cloud_backup_status_info":
                Bundle b = new Bundle();
                boolean isAutoBackup = AutoBackupPolicy.isEnabled(getContext(), arg);
                Account account = ExtraAccountManager.getXiaomiAccount(getContext());
                boolean isAppDataBackup = account != null && BackupSuccessRecorder.isAppDataBackupEnabled(getContext(),
                        account);
                boolean isAppDataBackupVisible = account != null && AppDataSource.isAppDataBackupVisible(getContext(),
                        account);
                // Without an account, defaults are used: last_backup_success_time is -1 and both
                // shortage values are 0.
                long lastBackupSuccessTime = account != null ? BackupSuccessRecorder.getLastBackupSuccessTime(getContext(),
                        account, -1) : -1;
                boolean hasBackupSuccessRecord = account != null && BackupSuccessRecorder.hasBackupSuccessRecord
                        (getContext(), account);
                boolean lastBackupSuccess = account != null && BackupSuccessRecorder.isLastBackupSuccess(getContext(),
                        account);
                long budgetSize = account == null ? 0 : BackupSuccessRecorder.getSpaceShortage(getContext(), account,
                        0);
                long remainSize = account == null ? 0 : BackupSuccessRecorder.getQuotaShortage(getContext(), account,
                        0);
                b.putBoolean("is_auto_backup", isAutoBackup);
                b.putBoolean("is_app_data_backup", isAppDataBackup);
                b.putBoolean("is_app_data_backup_visible", isAppDataBackupVisible);
                b.putLong("last_backup_success_time", lastBackupSuccessTime);
                b.putBoolean("has_backup_success_record", hasBackupSuccessRecord);
                b.putBoolean("is_last_backup_success", lastBackupSuccess);
                // Enough space means neither shortage is positive: a space shortage of 0 with a
                // quota shortage of 1024 gives false.
                b.putBoolean("has_enough_space", !(budgetSize > 0 || remainSize > 0));
                return b;
            default:
                return super.call(method, arg, extras);
        }
    }

    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        int result = URI_MATCHER.match(uri);
        ParcelFileDescriptor parcelFileDescriptor;

        switch (result) {
            case HOME_SHARE_DATA:
            case ICON_SHARE_DATA:
            case FLIP_HOME_SHARE_DATA:
                Log.d("CloudBackupProvider", "open file uri: " + uri);
                try {
                    // The full URI path is resolved under the root, so home_shared_data/x opens
                    // rootDir/home_shared_data/x.
                    File rootDir = BackupDirectory.getSharedDataRoot(getContext());
                    File file = new File(rootDir, uri.getPath());
                    // Canonical paths resolve ".." segments and symlinks before the prefix test,
                    // and the trailing separator stops a sibling directory whose name starts with
                    // the root's name from passing.
                    if (!file.getCanonicalPath().startsWith(rootDir.getCanonicalPath() + File.separator)) {
                        throw new SecurityException("uri: " + uri + " trigger path traversal");
                    }
                    // parseMode turns mode strings such as "r" or "rw" into open flags and throws
                    // IllegalArgumentException for a mode it does not recognize.
                    parcelFileDescriptor = ParcelFileDescriptor.open(file, ParcelFileDescriptor.parseMode(mode));
                } catch (IOException e) {
                    // IOException from resolving the canonical path or from open is rethrown as
                    // FileNotFoundException, the only checked exception openFile declares.
                    throw new FileNotFoundException(e.getMessage());
                }
                break;
            default:
                // Unmatched URIs return a null descriptor instead of throwing.
                parcelFileDescriptor = null;
                Log.e("CloudBackupProvider", "error file uri: " + uri);
        }

        return parcelFileDescriptor;
    }
}
