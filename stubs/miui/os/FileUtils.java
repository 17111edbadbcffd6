// Stand-in for the platform's file helpers (not served by any registry): chmod through android.system.Os, file names.
package miui.os;

import android.system.ErrnoException;
import android.system.Os;
import android.util.Log;

public class FileUtils {
    private static final String TAG = "FileUtils";

    public static boolean chmod(String path, int mode) {
        try {
            Os.chmod(path, mode);
            return true;
        } catch (ErrnoException e) {
            Log.w(TAG, "chmod " + path + " failed", e);
            return false;
        }
    }

    /** The part after the last '/'. */
    public static String getFileName(String path) {
        return path.substring(path.lastIndexOf('/') + 1);
    }
}
