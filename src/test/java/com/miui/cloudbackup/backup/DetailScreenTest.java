/*
 * Drives the detail screen's preferences against the stored backup state. The backup switch
 * toggles the user's backup-info flag, the back_up_now alarm and whether backupNow is enabled. In
 * the frequency dialog, choosing daily as a non-member opens the member screen and leaves the
 * interval at 7. After a VIP level broadcast, daily sticks with an interval of 1, and a later
 * level None broadcast sets the interval back to 7.
 */
package com.miui.cloudbackup.backup;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.preference.Preference;

import com.miui.cloudbackup.Host;
import com.miui.cloudbackup.receiver.CloudServiceVIPReceiver;
import com.miui.cloudbackup.receiver.MemberStatusUpdateReceiver;
import com.miui.cloudbackup.service.CloudBackupService;
import com.miui.cloudbackup.ui.CloudBackupDetailActivity;
import com.miui.cloudbackup.ui.CloudBackupDetailFragment;
import com.miui.cloudbackup.utils.CloudBackupUtils;
import com.miui.cloudbackup.utils.CloudConstants;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class DetailScreenTest extends BackupTestBase {
    private CloudBackupService service;
    private CloudBackupDetailActivity activity;
    private CloudBackupDetailFragment fragment;

    /**
     * Each call binds the service and builds a new screen, so the fields point at the latest one.
     * The screen counts as ready once the manage preference's summary ends with " used", waited
     * for up to 20000.
     */
    private void open() throws Exception {
        service = service();
        activity = Robolectric.buildActivity(CloudBackupDetailActivity.class).setup().get();
        fragment = (CloudBackupDetailFragment) activity.getFragmentManager().findFragmentByTag("CloudBackupDetailFragment");
        Preference manage = fragment.findPreference("cloudBackupManage");
        assertTrue(Host.runUntil(app, () -> manage.getSummary().toString().endsWith(" used"), 20000));
    }

    @Test
    public void switchOpensBackupWithAnAlarmAndClosesIt() throws Exception {
        open();
        BackupNowTest.tap(activity, fragment, "cloudBackupState");
        Host.runUntil(app, () -> true, 0);
        // The first column of the user's backup-info row is 1 while backup is open and 0 once it
        // is closed.
        assertEquals(1, isOpen());
        assertNotEquals(0, backupAlarm());
        assertTrue(fragment.findPreference("backupNow").isEnabled());

        BackupNowTest.tap(activity, fragment, "cloudBackupState");
        Host.runUntil(app, () -> true, 0);
        assertEquals(0, isOpen());
        assertEquals(0, backupAlarm());
        assertTrue(!fragment.findPreference("backupNow").isEnabled());
    }

    @Test
    public void dailyBackupIsForMembersOnly() throws Exception {
        open();
        BackupNowTest.tap(activity, fragment, "cloudBackupState");
        // Item 1 is the daily choice: once allowed, its summary reads "Every day" and the interval
        // becomes 1.
        chooseFrequency(1);
        ((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Host.runUntil(app, () -> true, 0);
        assertEquals("com.miui.micloud.action.MEMBER", shadowOf(app).getNextStartedActivity().getAction());
        // The daily choice is not kept for a non-member, so the interval stays 7.
        assertEquals(7, CloudBackupUtils.getBackupInterval(app));

        Host.deliver(app, new CloudServiceVIPReceiver(),
                new Intent("com.miui.cloudservice.action.USER_LEVEL_DETAIL").putExtra("level", "VIP"), "com.miui.cloudservice");
        // The screen is reopened after the VIP broadcast so it reads the new level before daily is
        // chosen again.
        open();
        chooseFrequency(1);
        assertEquals("Every day", fragment.findPreference("cloudBackupFrequence").getSummary());
        assertEquals(1, CloudBackupUtils.getBackupInterval(app));

        Host.deliver(app, new MemberStatusUpdateReceiver(),
                new Intent("com.miui.cloudservice.action.USER_LEVEL_DETAIL").putExtra("level", "None"), "com.miui.cloudservice");
        // A level of None through MemberStatusUpdateReceiver restores the interval to 7 without
        // any use of the screen.
        assertEquals(7, CloudBackupUtils.getBackupInterval(app));
    }

    /**
     * Taps the preference, clicks the given list item, then confirms with the positive button and
     * settles pending work.
     */
    private void chooseFrequency(int item) throws Exception {
        BackupNowTest.tap(activity, fragment, "cloudBackupFrequence");
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        dialog.getListView().performItemClick(null, item, item);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Host.runUntil(app, () -> true, 0);
    }

    /**
     * Moves to the first row and reads column 0, so the user's backup-info row must already exist.
     */
    private int isOpen() {
        try (Cursor cursor = app.getContentResolver().query(CloudConstants.URI_CLOUD_BACKUP_INFO, null,
                "account_name=?", new String[] {USER}, null)) {
            cursor.moveToFirst();
            return cursor.getInt(0);
        }
    }
}
