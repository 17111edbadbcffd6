/*
 * Tests the restore inside the setup guide, QueryRestoreInGuideActivity, from a backup made on one
 * device onto a new device. The test taps next, waits for the step-two list fragment to show one
 * entry, taps next again and expects RESULT_OK. The chosen packages then appear as a JSON array in
 * the micloudappbackup_pkgnames system setting. The per-package rows from the dbcache content
 * provider are polled until both apps reach state 45.
 */
package com.miui.cloudbackup.restore;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ListFragment;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.provider.Settings;

import com.miui.cloudbackup.Host;
import com.miui.cloudbackup.R;
import com.miui.cloudbackup.ui.QueryRestoreInGuideActivity;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class RestoreInGuideTest extends RestoreTestBase {
    @Test
    public void newDeviceRestoresInGuideThenInstallsTheListedApps() throws Exception {
        backUpOn("a0:b1:c2:d3:e4:01");
        newDevice("a0:b1:c2:d3:e4:02");

        Activity guide = Robolectric.buildActivity(QueryRestoreInGuideActivity.class).setup().get();
        // The supplier never turns true, so this just runs the looper for 500 ms before the first
        // next button is looked up.
        run(() -> false, 500);
        // Whichever of next or next_global is visible gets the tap.
        tap(guide.getWindow().getDecorView(), R.id.next, R.id.next_global);
        // step2 returns null until the fragment exists and has its view, so the first check guards
        // the calls after it. The single entry is the one source device.
        assertTrue(run(() -> step2(guide) != null && step2(guide).getListView().getAdapter() != null
                && step2(guide).getListView().getAdapter().getCount() == 1, 30000));
        tap(step2(guide).getView(), R.id.next, R.id.next_global);
        assertTrue(run(guide::isFinishing, 120000));
        assertEquals(Activity.RESULT_OK, shadowOf(guide).getResultCode());
        // Two entries, one for each of APPS.
        JSONArray pending = new JSONArray(Settings.System.getString(app.getContentResolver(), "micloudappbackup_pkgnames"));
        assertEquals(2, pending.length());

        // Polls until both apps have a row and no row holds 40, 42 or 43. The loop below then
        // requires exactly 45 for each app.
        assertTrue(run(() -> progress().size() == 2 && !progress().containsValue(40) && !progress().containsValue(42)
                && !progress().containsValue(43), 120000));
        for (String pkg : APPS) {
            assertNotNull(app.getPackageManager().getPackageInfo(pkg, 0));
            assertEquals(Integer.valueOf(45), progress().get(pkg));
        }
    }

    /**
     * Returns the step-two fragment only once it is added and its view is created, else null, so
     * callers can poll it without touching a missing view.
     */
    private static ListFragment step2(Activity guide) {
        ListFragment step2 = (ListFragment) guide.getFragmentManager().findFragmentByTag("QueryRestoreInGuideStep2Fragment");
        return step2 != null && step2.getView() != null ? step2 : null;
    }

    /** Package to state, as the launcher reads it from the dbcache provider. */
    private Map<String, Integer> progress() {
        Map<String, Integer> states = new HashMap<>();
        // The query passes no projection or selection. Columns are read by index: 0 is the package
        // name and 3 is the state.
        try (Cursor c = app.getContentResolver().query(Uri.parse("content://com.miui.cloudbackup.dbcache/query_restore_progress"),
                null, null, null, null)) {
            // A null cursor leaves the map empty, and try-with-resources skips closing a null
            // resource.
            while (c != null && c.moveToNext()) {
                // The launcher's own row is left out, so a finished restore yields exactly the two
                // APPS.
                if (!Host.LAUNCHER.equals(c.getString(0))) {
                    states.put(c.getString(0), c.getInt(3));
                }
            }
        }
        return states;
    }
}
