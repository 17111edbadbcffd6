package apps;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;

/**
 * Which system packages a restore may still install over: those updated outside the system image,
 * whose newer version the backup may hold.
 */
public class ExtraAppPolicy {
    private static final ExtraAppPolicy INSTANCE = new ExtraAppPolicy();

    public static ExtraAppPolicy getInstance() {
        return INSTANCE;
    }

    public boolean isAllowed(Context context, String packageName) {
        try {
            return (context.getPackageManager().getApplicationInfo(packageName, 0).flags
                    & ApplicationInfo.FLAG_UPDATED_SYSTEM_APP) != 0;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }
}
