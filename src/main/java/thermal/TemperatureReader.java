package thermal;

import android.content.Intent;
import android.content.IntentFilter;
import android.os.BatteryManager;

import com.miui.cloudbackup.CloudBackupApp;

/**
 * The device's temperature in whole degrees Celsius, read from the battery's last sticky
 * ACTION_BATTERY_CHANGED broadcast (tenths of a degree); Integer.MIN_VALUE while none was sent.
 */
public class TemperatureReader {
    private static final TemperatureReader sInstance = new TemperatureReader();

    public static TemperatureReader getInstance() {
        return sInstance;
    }

    public int getTemperature() {
        Intent battery = CloudBackupApp.getAppContext().registerReceiver(null,
                new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
        return battery == null || !battery.hasExtra(BatteryManager.EXTRA_TEMPERATURE) ? Integer.MIN_VALUE
                : battery.getIntExtra(BatteryManager.EXTRA_TEMPERATURE, 0) / 10;
    }
}
