// Stand-in for the platform's cloud telephony wrapper (not served by any registry): the device id (IMEI/MEID) from TelephonyManager.
package miui.telephony;

import android.content.Context;
import android.telephony.TelephonyManager;

import miui.telephony.exception.IllegalDeviceException;

public class CloudTelephonyManager {
    /** The IMEI/MEID of the first slot; null when the device has none. */
    public static String blockingGetDeviceId(Context context) throws IllegalDeviceException {
        TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        try {
            String imei = tm.getImei();
            return imei != null ? imei : tm.getMeid();
        } catch (SecurityException e) {
            throw new IllegalDeviceException("device id not readable", e);
        }
    }
}
