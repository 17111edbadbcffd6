// Stand-in for the cloud SDK's sync helpers (not served by any registry): opens the cloud service's membership page.
package miui.cloud;

import android.app.Activity;
import android.content.Intent;

public class CloudSyncUtils {
    private static final String ACTION_MEMBER = "com.miui.micloud.action.MEMBER";

    /** source is the package that asks, so the membership page can tell where the user came from. */
    public static void startMiCloudMemberActivity(Activity activity, String source) {
        Intent intent = new Intent(ACTION_MEMBER);
        intent.putExtra("source", source);
        activity.startActivity(intent);
    }
}
