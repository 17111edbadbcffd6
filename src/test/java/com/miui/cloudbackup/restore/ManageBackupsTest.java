/*
 * Makes newer backups for two devices, opens the space screen and checks that it lists both. It
 * then deletes the current device's backup through its row and the confirmation dialog, and checks
 * that one row and one pack remain and that the success record is gone. Rows are found by scanning
 * the view tree for shown text.
 */
package com.miui.cloudbackup.restore;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.miui.cloudbackup.Host;
import com.miui.cloudbackup.R;
import com.miui.cloudbackup.ui.ManageSpaceActivity;

import common.BackupSuccessRecorder;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;

/** The newer space screen: the backups of two devices, and this device's deleted. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {Host.DeviceStorage.class})
public class ManageBackupsTest extends RestoreTestBase {
    @Test
    public void backupsOfBothDevicesAreListedAndDeletingThisDevicesClearsItsRecord() throws Exception {
        // newerBackup followed by newDevice gives two backups under two device addresses.
        newerBackup("a0:b1:c2:d3:e4:f5");
        newDevice("0a:0b:0c:0d:0e:13");
        newerBackup("0a:0b:0c:0d:0e:13");
        assertTrue(BackupSuccessRecorder.hasBackupSuccessRecord(app, account));
        File packs = new File(serverDir, "users/" + USER + "/packs");
        // There is one entry per device in the server's packs folder.
        assertEquals(2, packs.list().length);

        Activity activity = Robolectric.buildActivity(ManageSpaceActivity.class).setup().get();
        View root = activity.findViewById(R.id.list_view);
        // The list fills in asynchronously. The wait ends only when two delete buttons and the
        // current-device label are all shown.
        assertTrue(run(() -> rows(root, app.getString(R.string.button_delete)).size() == 2
                && !rows(root, app.getString(R.string.cloud_app_current_device)).isEmpty(), 30000));
        // Two getParent steps climb from the current-device label to the row view that holds that
        // row's delete button.
        View self = (View) rows(root, app.getString(R.string.cloud_app_current_device)).get(0).getParent().getParent();
        self.findViewById(R.id.delete).performClick();
        ((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();

        assertTrue(run(() -> rows(root, app.getString(R.string.button_delete)).size() == 1, 30000));
        assertTrue(rows(root, app.getString(R.string.cloud_app_current_device)).isEmpty());
        // Only the other device's pack is left on the server.
        assertEquals(1, packs.list().length);
        // Deleting this device's backup also clears its local success record.
        assertFalse(BackupSuccessRecorder.hasBackupSuccessRecord(app, account));
    }

    /** The shown views with this text. */
    private static List<View> rows(View view, String text) {
        // A depth-first walk that collects every shown TextView whose text matches exactly. A view
        // that is not shown is left out, but its children are still searched.
        List<View> found = new ArrayList<>();
        if (view instanceof TextView && view.isShown() && text.contentEquals(((TextView) view).getText())) {
            found.add(view);
        }
        // The instanceof check in the loop condition ends the loop at once for leaf views.
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            found.addAll(rows(((ViewGroup) view).getChildAt(i), text));
        }
        return found;
    }
}
