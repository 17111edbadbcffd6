package restoredata;

import android.content.Context;
import android.content.pm.PackageManager;

/**
 * Whether a package is on the device already, installed for this user or not (another user's, or
 * a system app this user removed), so that it can be installed as an existing package.
 */
public class ExistingPackageChecker {
    private static final ExistingPackageChecker INSTANCE = new ExistingPackageChecker();

    public static ExistingPackageChecker getInstance() {
        return INSTANCE;
    }

    public boolean isPackageExisting(Context context, String packageName) {
        try {
            context.getPackageManager().getApplicationInfo(packageName, PackageManager.MATCH_UNINSTALLED_PACKAGES);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }
}
