// Stand-in for the cloud SDK's multi-user helper (not served by any registry): the current Android user.
package miui.cloud.os;

import android.os.UserHandle;

public class MultiuserUtils {
    public static int myUserId() {
        return UserHandle.myUserId();
    }
}
