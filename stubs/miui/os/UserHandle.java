// Stand-in for the platform's user handle helper (not served by any registry): the current Android user.
package miui.os;

public class UserHandle {
    public static int myUserId() {
        return android.os.UserHandle.myUserId();
    }
}
