package connectivity;

import android.content.Context;

import com.miui.cloudbackup.utils.CloudBackupUtils;

/**
 * The state of the active network at the time of each call.
 */
public class NetworkStateChecker {
    private final Context mContext;

    private NetworkStateChecker(Context context) {
        mContext = context;
    }

    public static NetworkStateChecker get(Context context) {
        return new NetworkStateChecker(context);
    }

    public boolean isConnected() {
        return CloudBackupUtils.isConnected(mContext);
    }

    /**
     * Connected and not metered, e.g. Wi-Fi.
     */
    public boolean isUnmetered() {
        return CloudBackupUtils.isWifiConnected(mContext);
    }
}
