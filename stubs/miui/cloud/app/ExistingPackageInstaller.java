// Stand-in for the cloud SDK's installer of packages already on the device (not served by any registry): PackageManager.installExistingPackage.
package miui.cloud.app;

import android.content.Context;
import android.content.pm.PackageManager;

public class ExistingPackageInstaller {
    public static class InstallPackageFailedException extends Exception {
        InstallPackageFailedException(String message) {
            super(message);
        }
    }

    public static class InstallPackageNotFoundException extends Exception {
        InstallPackageNotFoundException(Throwable cause) {
            super(cause);
        }
    }

    /** Makes a package that exists on the device (for another user or a system partition) available to this user. */
    public static void installExistingPackage(Context context, String packageName)
            throws InstallPackageFailedException, InstallPackageNotFoundException {
        int result;
        try {
            context.getPackageManager().getApplicationInfo(packageName, PackageManager.MATCH_UNINSTALLED_PACKAGES);
            result = context.getPackageManager().installExistingPackage(packageName);
        } catch (PackageManager.NameNotFoundException e) {
            throw new InstallPackageNotFoundException(e);
        }
        if (result != PackageManager.INSTALL_SUCCEEDED) {
            throw new InstallPackageFailedException("install existing " + packageName + " failed: " + result);
        }
    }
}
