package telephony;

import android.content.Context;

import miui.telephony.CloudTelephonyManager;
import miui.telephony.exception.IllegalDeviceException;

/**
 * The device's IMEI; blocks, so it must not run on the main thread.
 */
public abstract class TelephonyUtils {
    public static String getImei(Context context) throws IllegalDeviceException {
        return CloudTelephonyManager.blockingGetDeviceId(context);
    }
}
