/*
 * Backs up SCREEN_OFF_TIMEOUT at 60000 ms through SettingsBackupManagerHelper to a local
 * CloudServer. It then sets the value to 15000 and restores the backup stored under this device's
 * UDID. It expects 60000 again, so the restore must have replaced the local value. Each test
 * starts its own server, and stopServer shuts it down after the test.
 */
package miui.cloud.backup.internal;

import static org.junit.Assert.assertEquals;

import android.app.Application;
import android.content.ContentResolver;
import android.provider.Settings;

import cloudserver.CloudServer;

import com.miui.cloudbackup.Host;
import com.miui.cloudbackup.manager.UdidManager;
import com.miui.cloudbackup.miuisettings.SettingsBackupManagerHelper;
import com.miui.cloudbackup.utils.CloudUtils;

import java.io.File;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

/**
 * Settings backup of this device through the app's SettingsBackupManagerHelper against the cloud server stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class SettingsBackupManagerTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private CloudServer server;

    @After
    public void stopServer() {
        server.stop();
    }

    @Test
    public void restoresTheSettingsThisDeviceBackedUp() throws Exception {
        // The nanoTime suffix gives each run a new data folder, so uploads from an earlier run are
        // not already on the server.
        server = Host.startServer(new File("target/settings-test-" + System.nanoTime()));
        Host.device(app, "02:11:22:33:44:55", "10001");
        // Both static fields are set to null, so whatever an earlier test in this JVM left in them
        // does not carry over into this test.
        ReflectionHelpers.setStaticField(UdidManager.class, "sSelf", null);
        ReflectionHelpers.setStaticField(SettingsBackupManagerHelper.class, "sInstance", null);
        ContentResolver resolver = app.getContentResolver();
        Settings.System.putInt(resolver, Settings.System.SCREEN_OFF_TIMEOUT, 60000);

        SettingsBackupManagerHelper.getManager(app).fullBackupSettingsToCloud(true);
        // The value changes only after the backup, so only the restore can bring back 60000.
        Settings.System.putInt(resolver, Settings.System.SCREEN_OFF_TIMEOUT, 15000);
        SettingsBackupManagerHelper.getManager(app).fullRestoreSettingsFromCloud(CloudUtils.Device.getUDID());

        assertEquals(60000, Settings.System.getInt(resolver, Settings.System.SCREEN_OFF_TIMEOUT));
    }
}
