package namespace;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;

import base.AppContextProvider;

/**
 * The launcher namespace of device ids: "" for the system launcher (ids made before namespaces
 * existed have none), "globallauncher" for the global launcher. Its hash is the launcher's package,
 * the package whose layout a backup of the id holds.
 */
public abstract class NamespaceUtils {
    private static final String HOME_PACKAGE = "com.miui.home";
    private static final String GLOBAL_LAUNCHER_PACKAGE = "com.mi.android.globallauncher";
    private static final String NS_GLOBAL_LAUNCHER = "globallauncher";

    /**
     * The namespace of the default home app of this device.
     */
    public static String getNamespace() {
        Context context = AppContextProvider.get();
        Intent intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_HOME);
        ResolveInfo home = context.getPackageManager().resolveActivity(intent, PackageManager.MATCH_DEFAULT_ONLY);
        if (home != null && GLOBAL_LAUNCHER_PACKAGE.equals(home.activityInfo.packageName)) {
            return NS_GLOBAL_LAUNCHER;
        }
        return "";
    }

    /**
     * Null for a namespace of no known launcher.
     */
    public static String getNsHash(String namespace) {
        if ("".equals(namespace)) {
            return HOME_PACKAGE;
        }
        if (NS_GLOBAL_LAUNCHER.equals(namespace)) {
            return GLOBAL_LAUNCHER_PACKAGE;
        }
        return null;
    }
}
