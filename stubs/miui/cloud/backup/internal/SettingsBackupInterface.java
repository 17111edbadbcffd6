// Stand-in for the platform's settings-backup SDK (not served by any registry): what the host app tells the manager about this device.
package miui.cloud.backup.internal;

import android.content.Context;

public interface SettingsBackupInterface {
    /** The key this device's settings are stored under. */
    String getWifiMac(Context context);
}
