package multiuser;

import android.os.UserManager;

/**
 * Whether this device can have more than one user, so ids made on it must name the user.
 */
public abstract class MultiuserHelper {
    public static boolean isSupported() {
        return UserManager.supportsMultipleUsers();
    }
}
