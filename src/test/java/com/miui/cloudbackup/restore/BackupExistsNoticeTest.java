/*
 * Tests the query service started with the QueryMetaOnSetup action. When this device has a backup,
 * it posts notification 202 and sets the key_is_backup_exist system setting. When listing fails
 * because there is no network, it stops itself without writing the flag and without turning on
 * backup. Asynchronous results are polled for up to 30 s with run.
 */
package com.miui.cloudbackup.restore;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.provider.Settings;

import com.miui.cloudbackup.Host;
import com.miui.cloudbackup.service.QueryMetaIntentService;
import com.miui.cloudbackup.utils.CloudBackupUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class BackupExistsNoticeTest extends RestoreTestBase {
    @Test
    public void setupQueryPostsTheNoticeForADeviceWhoseBackupExists() throws Exception {
        backUpOn("a0:b1:c2:d3:e4:03");
        Host.newProcess(app, false);
        // The service is created and started with the setup-query action, with start id 1.
        Robolectric.buildService(QueryMetaIntentService.class, new Intent("QueryMetaOnSetup")).create().startCommand(0, 1);
        NotificationManager notifications = app.getSystemService(NotificationManager.class);
        // The notice is posted in the background, so notification 202 is polled for.
        assertTrue(run(() -> shadowOf(notifications).getNotification(202) != null, 30000));
        // A value of 1 in the system setting records that a backup exists.
        assertEquals(1, Settings.System.getInt(app.getContentResolver(), "key_is_backup_exist"));
    }

    @Test
    public void setupQueryWhoseListingFailsLeavesTheFlagAndTheBackupSwitchAlone() throws Exception {
        deviceWithApps("a0:b1:c2:d3:e4:04");
        // With no active network, the listing cannot succeed.
        shadowOf(app.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(null);
        QueryMetaIntentService service = Robolectric.buildService(QueryMetaIntentService.class,
                new Intent("QueryMetaOnSetup")).create().startCommand(0, 1).get();
        // stopSelf is the sign that the service has given up.
        assertTrue(run(() -> shadowOf(service).isStoppedBySelf(), 30000));
        // The default of -1 comes back only if the setting was never written.
        assertEquals(-1, Settings.System.getInt(app.getContentResolver(), "key_is_backup_exist", -1));
        assertFalse(CloudBackupUtils.isCloudBackupEnabled(app));
    }
}
