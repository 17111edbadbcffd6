package core;

import android.content.Intent;

/**
 * The intents of the launchers' backup services: the home screen's (the same HomeBackUp and
 * HomeRestore services the older backup starts, here bound) and the flip screen's home app's.
 */
public class NsUtils {
    private static final String FLIP_HOME_PACKAGE = "com.miui.fliphome";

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
}
