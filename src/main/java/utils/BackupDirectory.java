package utils;

import android.content.Context;

import java.io.File;

/**
 * Where the app keeps its files: the root is the app's files dir, temporary files go to its cache
 * dir.
 */
public final class BackupDirectory {
    private BackupDirectory() {
    }

    public static File getRootDir(Context context) {
        return context.getFilesDir();
    }

    public static File getTempDir(Context context) {
        return context.getCacheDir();
    }

    /**
     * Root of the home, icon and flip home data that CloudBackupProvider serves to the launcher.
     */
    public static File getSharedDataRoot(Context context) {
        return new File(getRootDir(context), "shared_data");
    }

    /**
     * Per-file records of app data backup and restore, zipped by AppDataRecordDumpService.
     */
    public static File getAppDataRecordDir(Context context) {
        return new File(getRootDir(context), "app_data_record");
    }
}
