/*
 * Checks under Robolectric that generated resource ids resolve to the expected strings and that
 * several layouts inflate into the expected view types. Every inflation goes through one themed
 * context, so the layouts' theme attributes resolve against AppTheme.
 */
package com.miui.cloudbackup;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.TextView;

import org.robolectric.RuntimeEnvironment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ResourcesTest {
    /**
     * Wrapping the application context in AppTheme lets layouts that read theme attributes
     * inflate; a bare application context may lack those attributes.
     */
    private final Context context = new ContextThemeWrapper(RuntimeEnvironment.getApplication(), R.style.AppTheme);

    private View inflate(int layout) {
        // With a null parent, the root view comes back unattached and its own layout params from
        // the XML are not applied.
        return LayoutInflater.from(context).inflate(layout, null);
    }

    @Test
    public void loadsAppResourcesByRName() {
        // The id doubles as the restore progress notification id.
        assertEquals(0x7f09002c, R.string.process_whole_recovery);
        assertEquals("Cloud Backup", context.getString(R.string.app_name));
        // The string has one format placeholder, which is filled with "2 MB".
        assertEquals("Backup size: 2 MB", String.format(context.getString(R.string.backup_size), "2 MB"));

        View manageSpace = inflate(R.layout.cloud_app_manage_space);
        assertTrue(manageSpace.findViewById(R.id.list) instanceof ListView);
        assertTrue(manageSpace.findViewById(R.id.delete) instanceof Button);
    }

    @Test
    public void inflatesTheLayoutsReachedThroughFormerHolders() {
        View authorization = inflate(R.layout.authorization_manage_activity);
        // The id is read from the inflated root itself, so root_layout must sit on the layout's
        // top element.
        assertEquals(R.id.root_layout, authorization.getId());
        assertTrue(authorization.findViewById(R.id.fragment_container) instanceof FrameLayout);
        assertTrue(authorization.findViewById(R.id.icp_filing_link) instanceof TextView);

        View manageList = inflate(R.layout.backup_activity_manage_list);
        assertTrue(manageList.findViewById(R.id.list_view) instanceof miuix.recyclerview.widget.RecyclerView);
        // retry_text is looked up inside the loading_layout view, so it must be a descendant of
        // that view, not just anywhere in the layout.
        assertTrue(manageList.findViewById(R.id.loading_layout).findViewById(R.id.retry_text) instanceof TextView);

        assertTrue(inflate(R.layout.header_footer_wrapper) instanceof FrameLayout);
    }
}
