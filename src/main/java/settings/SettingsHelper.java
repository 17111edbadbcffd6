package settings;

import android.content.ComponentName;
import android.content.Intent;

import base.AppContextProvider;

/**
 * What the settings app offers the setup.
 */
public class SettingsHelper {
    /**
     * Whether the settings app has the Wi-Fi screen made for the setup.
     */
    public static boolean hasWifiProvisionSettings() {
        Intent intent = new Intent().setComponent(new ComponentName("com.android.settings",
                "com.android.settings.wifi.WifiProvisionSettingsActivity"));
        return AppContextProvider.get().getPackageManager().resolveActivity(intent, 0) != null;
    }
}
