/*
 * Checks that the options screen's two switches turn on the automatic backup and the app-data
 * backup, and that the authorization screen revokes the agreement. Results are read from the
 * status bundle of the app's content provider and from BackupSuccessRecorder, not from the
 * preference views.
 */
package com.miui.cloudbackup.backup;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.net.Uri;
import android.os.Bundle;

import androidx.preference.PreferenceFragmentCompat;

import com.miui.cloudbackup.R;
import com.miui.cloudbackup.helper.AutoBackupStarter;
import com.miui.cloudbackup.ui.AuthorizationManageActivity;
import com.miui.cloudbackup.ui.MoreBackupOptionsActivity;

import common.BackupSuccessRecorder;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The more-options and authorization screens. */
@RunWith(RobolectricTestRunner.class)
public class MoreBackupOptionsTest extends BackupTestBase {
    @Test
    public void switchesTurnOnTheAutoBackupOfJobOneAndTheAppDataBackup() throws Exception {
        // Before the switch is on, startAutoBackup has to throw AutoBackupStartFailedException;
        // returning normally fails the test.
        try {
            AutoBackupStarter.startAutoBackup(app, false);
            fail("auto backup is off until the switch turns it on");
        } catch (Exception e) {
            assertTrue(e instanceof AutoBackupStarter.AutoBackupStartFailedException);
        }
        MoreBackupOptionsActivity activity = Robolectric.buildActivity(MoreBackupOptionsActivity.class).setup().get();
        // The options fragment is the one attached under android.R.id.content.
        PreferenceFragmentCompat options = (PreferenceFragmentCompat) activity.getSupportFragmentManager()
                .findFragmentById(android.R.id.content);
        assertFalse(status().getBoolean("is_app_data_backup"));

        // Each click flips one switch, and both start from off, as the assertion above shows for
        // the app-data switch.
        options.findPreference("auto_backup").performClick();
        options.findPreference("app_data_backup").performClick();
        // Once the switch is on, startAutoBackup returns a result instead of throwing.
        assertNotNull(AutoBackupStarter.startAutoBackup(app, false));
        assertTrue(status().getBoolean("is_auto_backup"));
        assertTrue(status().getBoolean("is_app_data_backup"));
    }

    @Test
    public void authorizationScreenRevokesTheAgreement() {
        // The agreement is set first, so a false result can only come from the click.
        BackupSuccessRecorder.setCtaAgreed(app, true);
        AuthorizationManageActivity activity = Robolectric.buildActivity(AuthorizationManageActivity.class).setup().get();
        PreferenceFragmentCompat rows = (PreferenceFragmentCompat) activity.getSupportFragmentManager()
                .findFragmentById(R.id.fragment_container);
        rows.findPreference("agreement").performClick();
        assertFalse(BackupSuccessRecorder.isCtaAgreedOrBlocked(app));
    }

    /**
     * Calls the provider method get_cloud_backup_status_info with the account name as its argument
     * and returns the bundle of status flags.
     */
    private Bundle status() {
        return app.getContentResolver().call(Uri.parse("content://com.miui.cloudbackup"), "get_cloud_backup_status_info",
                USER, null);
    }
}
