package common;

import android.content.Context;
import android.content.pm.PackageManager;

import base.AppContextProvider;

/**
 * Form factor checks for code that has no context of its own.
 */
public abstract class DeviceUtils {
    public static boolean isTablet() {
        return miui.os.Build.IS_TABLET;
    }

    /**
     * A device with a hinge angle sensor folds.
     */
    public static boolean isFoldable() {
        Context context = AppContextProvider.get();
        return context != null
                && context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_SENSOR_HINGE_ANGLE);
    }
}
