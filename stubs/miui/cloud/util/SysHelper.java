// Stand-in for the cloud SDK's system helper (not served by any registry): whether this runs as a secondary user.
package miui.cloud.util;

import android.os.UserHandle;

public class SysHelper {
    /** True for every user but the owner (user 0). */
    public static boolean isSecondUser() {
        return UserHandle.myUserId() != 0;
    }
}
