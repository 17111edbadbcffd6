/*
 * Tests SystemRestoreActivity on a device other than the one that made the backup. Tapping next,
 * then start restore, then the dialog's positive button makes the activity finish.
 * LauncherProgressProvider's current state then returns to null, and both APPS are installed. When
 * the server holds no backup, the screen must show the cloud_app_no_data text.
 */
package com.miui.cloudbackup.restore;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;

import com.miui.cloudbackup.Host;
import com.miui.cloudbackup.Start;
import com.miui.cloudbackup.R;
import com.miui.cloudbackup.ui.SystemRestoreActivity;

import core.LauncherProgressProvider;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;

/** The newer restore screen: the account's backups, one's detail, and its restore; or that there is none. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {Host.DeviceStorage.class, Host.PendingDownloads.class, Host.HeldSession.class})
public class SystemRestoreTest extends RestoreTestBase {
    @Test
    public void chosenBackupIsRestoredOnThisDevice() throws Exception {
        newerBackup("a0:b1:c2:d3:e4:f5");
        // The new device has neither app, so the package checks below show that the restore
        // installed them.
        newDevice("0a:0b:0c:0d:0e:10");
        Activity activity = Robolectric.buildActivity(SystemRestoreActivity.class).setup().get();
        tap(activity, app.getString(R.string.button_next));
        // Starting the restore opens a confirmation whose positive button is tapped at once, so
        // that dialog must be the latest one shown.
        tap(activity, app.getString(R.string.startRestore));
        ((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The activity may finish before the restore ends. The end is therefore awaited
        // separately, as a null current state in LauncherProgressProvider, for up to 120 seconds.
        assertTrue(run(activity::isFinishing, 10000));
        assertTrue(run(() -> LauncherProgressProvider.getCurrentState() == null, 120000));
        for (String pkg : APPS) {
            assertNotNull(app.getPackageManager().getPackageInfo(pkg, 0));
        }
    }

    @Test
    public void withoutBackupTheScreenSaysSo() throws Exception {
        // deviceWithApps alone makes no backup, and setUp gives each test an empty server folder.
        deviceWithApps("0a:0b:0c:0d:0e:11");
        Activity activity = Robolectric.buildActivity(SystemRestoreActivity.class).setup().get();
        assertTrue(run(() -> Start.find(activity.getWindow().getDecorView(), app.getString(R.string.cloud_app_no_data)) != null,
                30000));
    }
}
