package storage;

import android.os.Environment;

/**
 * Whether the device's storage can take the app's work: shared storage is mounted.
 */
public class StorageChecker {
    public static boolean isAvailable() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }
}
