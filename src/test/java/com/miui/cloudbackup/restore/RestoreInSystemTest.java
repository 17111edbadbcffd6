/*
 * Tests QueryRestoreInSystemActivity, started with the com.miui.cloudbackup.restore action on a
 * new device after a backup on another. Once the step-two list shows the one source device,
 * tapping next with persist.sys.user_mode set to 1 only shows the lite-mode toast and opens no
 * dialog. With the property set to 0, the same tap opens a dialog. Its positive button starts the
 * restore, and the activity finishes with RESULT_OK and two packages in the
 * micloudappbackup_pkgnames setting.
 */
package com.miui.cloudbackup.restore;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ListFragment;
import android.content.DialogInterface;
import android.content.Intent;
import android.provider.Settings;

import com.miui.cloudbackup.R;
import com.miui.cloudbackup.ui.QueryRestoreInSystemActivity;

import org.json.JSONArray;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowSystemProperties;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class RestoreInSystemTest extends RestoreTestBase {
    @Test
    public void restoreActionListsTheDeviceAndRestoresItButNotInLiteMode() throws Exception {
        backUpOn("a0:b1:c2:d3:e4:05");
        newDevice("a0:b1:c2:d3:e4:06");

        Activity system = Robolectric.buildActivity(QueryRestoreInSystemActivity.class,
                new Intent("com.miui.cloudbackup.restore")).setup().get();
        // step2 returns null until the fragment has a view, which guards the calls after it.
        assertTrue(run(() -> step2(system) != null && step2(system).getListView().getAdapter() != null
                && step2(system).getListView().getAdapter().getCount() == 1, 30000));
        // Overrides the system property so the next tap sees lite mode, without rebuilding the
        // activity.
        ShadowSystemProperties.override("persist.sys.user_mode", "1");
        step2(system).getView().findViewById(R.id.next).performClick();
        assertEquals(app.getString(R.string.can_not_restore_in_lite_mode), ShadowToast.getTextOfLatestToast());
        // No dialog at all shows the lite-mode check stops the tap before any confirmation is
        // opened.
        assertEquals(null, ShadowAlertDialog.getLatestDialog());

        ShadowSystemProperties.override("persist.sys.user_mode", "0");
        // Back in normal mode, the same tap opens the confirmation dialog, and its positive button
        // starts the restore.
        step2(system).getView().findViewById(R.id.next).performClick();
        ((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertTrue(run(system::isFinishing, 120000));
        assertEquals(Activity.RESULT_OK, shadowOf(system).getResultCode());
        // One name for each of APPS.
        assertEquals(2, new JSONArray(Settings.System.getString(app.getContentResolver(), "micloudappbackup_pkgnames")).length());
    }

    /**
     * Same lookup as step2 in RestoreInGuideTest, under this activity's fragment tag.
     */
    private static ListFragment step2(Activity system) {
        ListFragment step2 = (ListFragment) system.getFragmentManager().findFragmentByTag("QueryRestoreInSystemStep2Fragment");
        return step2 != null && step2.getView() != null ? step2 : null;
    }
}
