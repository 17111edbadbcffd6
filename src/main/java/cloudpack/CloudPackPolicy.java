package cloudpack;

import android.content.Context;

import com.miui.cloudbackup.utils.PrefUtils;

/**
 * Whether a backup first rebuilds the device's cloud pack from the installed apps. Off unless the
 * preference cloud_pack_enabled is set; nothing in this version sets it.
 */
public class CloudPackPolicy {
    public static boolean isEnabled(Context context) {
        return PrefUtils.getBoolean(context, "cloud_pack_enabled", false);
    }
}
