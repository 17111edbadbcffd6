// Stand-in for the platform's storage environment (not served by any registry): external storage state and the platform folder on it.
package miui.os;

import java.io.File;

public class Environment {
    private static final String PLATFORM_DIR = "platform";

    public static boolean isExternalStorageMounted() {
        return android.os.Environment.MEDIA_MOUNTED.equals(android.os.Environment.getExternalStorageState());
    }

    /** Read from static initialisers: only builds the path, never touches the disk. */
    public static File getExternalStorageMiuiDirectory() {
        return new File(android.os.Environment.getExternalStorageDirectory(), PLATFORM_DIR);
    }
}
