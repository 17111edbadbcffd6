package core;

import android.content.Intent;
import android.net.Uri;

import java.util.Arrays;

/**
 * The intents of the launchers' backup services: the home screen's (the same HomeBackUp and
 * HomeRestore services the older backup starts, here bound) and the flip screen's home app's.
 */
public class NsUtils {
    private static final String FLIP_HOME_PACKAGE = "com.miui.fliphome";
    private static final String[] HOME_PACKAGES = {"com.miui.home", "com.mi.android.globallauncher", FLIP_HOME_PACKAGE};

    public static Intent homeQueryIntent(String homePackage) {
        return new Intent("HomeBackUp").setPackage(homePackage);
    }

    public static Intent homeUpdateIntent(String homePackage) {
        return new Intent("HomeRestore").setPackage(homePackage);
    }

    public static Intent flipHomeQueryIntent() {
        return new Intent("FlipHomeBackUp").setPackage(FLIP_HOME_PACKAGE);
    }

    public static Intent flipHomeUpdateIntent() {
        return new Intent("FlipHomeRestore").setPackage(FLIP_HOME_PACKAGE);
    }

    /**
     * The launcher's screens (_id, screenOrder) in its provider.
     */
    public static Uri getScreensUri(String homePackage) {
        return Uri.parse("content://" + homePackage + ".launcher.settings/screens");
    }

    /**
     * The launcher's items (iconPackage, container, itemType, screen, cellX, cellY) in its provider.
     */
    public static Uri getFavoritesUri(String homePackage) {
        return Uri.parse("content://" + homePackage + ".launcher.settings/favorites");
    }

    /**
     * The launchers, whose data a backup holds under their package: a restore always brings it back.
     */
    public static boolean shouldAlwaysRestore(String packageName) {
        return Arrays.asList(HOME_PACKAGES).contains(packageName);
    }
}
