// Stand-in for the platform's build flags (not served by any registry): read from system properties, settable by tests.
package miui.os;

import android.os.SystemProperties;

public class Build extends android.os.Build {
    public static boolean IS_INTERNATIONAL_BUILD = SystemProperties.getBoolean("ro.product.international", false);
    public static boolean IS_STABLE_VERSION = SystemProperties.getBoolean("ro.build.stable", false);
    public static boolean IS_CTS_BUILD = SystemProperties.getBoolean("ro.build.cts", false);
    public static boolean IS_TABLET = SystemProperties.get("ro.build.characteristics", "").contains("tablet");

    /** 1 is the simplified (elderly) home mode, 0 the standard one. */
    public static int getUserMode() {
        return SystemProperties.getInt("persist.sys.user_mode", 0);
    }
}
