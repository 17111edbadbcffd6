/*
 * Runs a scheduled backup through the service and its alarm, then checks that the manage-space
 * screen shows the backup and that deleting it removes the device's files from the server. The
 * service is driven by hand: the start intent queued by openCloudBackup comes first, then the
 * alarm intent it armed. The screen loads in the background, so each check polls with
 * Host.runUntil.
 */
package com.miui.cloudbackup.backup;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import com.miui.cloudbackup.Host;
import com.miui.cloudbackup.R;
import com.miui.cloudbackup.service.CloudBackupService;
import com.miui.cloudbackup.ui.CloudBackupManageSpaceActivity;
import com.miui.cloudbackup.utils.CloudBackupUtils;
import com.miui.cloudbackup.utils.CloudUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class ManageSpaceTest extends BackupTestBase {
    @Test
    public void scheduledBackupIsListedWithItsSizeAndDeletingEmptiesTheDevicesFolder() throws Exception {
        CloudBackupService service = service();
        CloudBackupUtils.openCloudBackup(app, "test");
        // openCloudBackup only queues a start, so the test hands that intent to onStartCommand
        // itself, with start id 1.
        service.onStartCommand(shadowOf(app).getNextStartedService(), 0, 1);
        // The alarm the service armed fires: the backup runs.
        Intent alarm = shadowOf(shadowOf(app.getSystemService(AlarmManager.class)).getNextScheduledAlarm().operation)
                .getSavedIntent();
        // The alarm must carry the back-up action before it is delivered with start id 2.
        assertEquals("back_up_now", alarm.getAction());
        service.onStartCommand(alarm, 0, 2);
        awaitBackup();
        String udid = CloudUtils.Device.getUDID();
        String icon = "/app_backup/" + udid + "/icons/com.example.notes.png";
        // The uploaded icon, under this device's UDID, shows that the backup reached the server.
        assertNotNull(info(icon));

        CloudBackupManageSpaceActivity activity = Robolectric.buildActivity(CloudBackupManageSpaceActivity.class).setup().get();
        TextView size = activity.findViewById(R.id.size);
        // The size label fills in after the screen finishes loading, so the test polls it for up
        // to 30000 ms.
        assertTrue(Host.runUntil(app, () -> size.getText().toString().startsWith("Backup size: "), 30000));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.current_device).getVisibility());
        assertTrue(((TextView) activity.findViewById(R.id.total_space)).getText().toString().matches("Used: \\d.*"));

        // Delete only opens a confirmation, and the positive button is what starts the deletion.
        activity.findViewById(R.id.delete).performClick();
        ((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertTrue(Host.runUntil(app, () -> activity.findViewById(R.id.current_device).getVisibility() == View.GONE, 30000));
        // After deletion, the icon, the metadata file and the daily data folder of this UDID are
        // all gone.
        assertNull(info(icon));
        assertNull(info("/app_backup/metadatas/" + udid + ".md"));
        assertNull(info("/app_backup/daily_datas/" + udid + "/" + Host.LAUNCHER));
    }
}
