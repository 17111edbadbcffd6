package device;

import android.content.Context;

import common.DeviceUtils;

/**
 * Form factor of the device: 1 phone, 2 foldable, 3 tablet.
 */
public class DeviceTypeHelper {
    public static int getDeviceType(Context context) {
        if (DeviceUtils.isTablet()) {
            return 3;
        }
        return DeviceUtils.isFoldable() ? 2 : 1;
    }
}
