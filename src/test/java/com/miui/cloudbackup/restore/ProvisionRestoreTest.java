/*
 * Drives ProvisionRestoreActivity through Robolectric, with the device storage shadow added to the
 * shadows that RestoreTestBase sets. One test makes two backups on two source devices and moves to
 * a third device. It taps the cloud restore and start buttons, then expects RESULT_OK and both
 * APPS installed. The other test starts the step with extra_to_next false on a device whose server
 * holds no backup and expects RESULT_CANCELED. It then drops the active network and waits for the
 * retry text.
 */
package com.miui.cloudbackup.restore;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.ConnectivityManager;

import com.miui.cloudbackup.Host;
import com.miui.cloudbackup.Start;
import com.miui.cloudbackup.R;
import com.miui.cloudbackup.ui.ProvisionRestoreActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** The setup's restore step: a backup picked from two and restored; none to restore; no network. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {Host.DeviceStorage.class, Host.PendingDownloads.class, Host.HeldSession.class})
public class ProvisionRestoreTest extends RestoreTestBase {
    @Test
    public void backupPickedFromTheListIsRestoredAndTheStepCompletes() throws Exception {
        // Backing up from two devices gives the account two backups. newDevice between them
        // switches to a new address and clears app data, and newerBackup reinstalls the apps
        // before it backs up.
        newerBackup("a0:b1:c2:d3:e4:f5");
        newDevice("0a:0b:0c:0d:0e:14");
        newerBackup("0a:0b:0c:0d:0e:14");
        // The restore runs on a third device that has neither app installed, so the package checks
        // below pass only if the restore installed them.
        newDevice("0a:0b:0c:0d:0e:15");
        Activity activity = Robolectric.buildActivity(ProvisionRestoreActivity.class).setup().get();
        tap(activity, app.getString(R.string.recover_from_micloud));
        tap(activity, app.getString(R.string.startRestore));
        // Gives the restore up to 120 seconds of looper time; isFinishing turns true once the
        // activity calls finish.
        assertTrue(run(activity::isFinishing, 120000));
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        for (String pkg : APPS) {
            assertNotNull(app.getPackageManager().getPackageInfo(pkg, 0));
        }
    }

    @Test
    public void withoutBackupTheStepGoesOnAsAskedAndWithoutNetworkItSaysSo() throws Exception {
        deviceWithApps("0a:0b:0c:0d:0e:16");
        // Passes extra_to_next as false. The server has no backup here, so the step finishes on
        // its own, and the result must be RESULT_CANCELED.
        Activity skipped = Robolectric.buildActivity(ProvisionRestoreActivity.class,
                new Intent().putExtra("extra_to_next", false)).setup().get();
        assertTrue(run(skipped::isFinishing, 30000));
        assertEquals(Activity.RESULT_CANCELED, shadowOf(skipped).getResultCode());

        // Clearing the active network and sending a sticky CONNECTIVITY_ACTION makes a newly built
        // activity see the device as offline, so it shows the retry text.
        shadowOf(app.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(null);
        app.sendStickyBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        Activity offline = Robolectric.buildActivity(ProvisionRestoreActivity.class).setup().get();
        assertTrue(run(() -> Start.find(offline.getWindow().getDecorView(), app.getString(R.string.retry)) != null, 30000));
    }
}
