package com.miui.cloudbackup.restore;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.ListFragment;
import android.app.NotificationManager;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.provider.Settings;

import cloudserver.CloudServer;

import com.miui.cloudbackup.Host;
import com.miui.cloudbackup.R;
import com.miui.cloudbackup.service.CloudBackupService;
import com.miui.cloudbackup.service.QueryMetaIntentService;
import com.miui.cloudbackup.task.CloudTaskManager;
import com.miui.cloudbackup.ui.QueryRestoreInGuideActivity;
import com.miui.cloudbackup.utils.CloudBackupUtils;

import java.io.File;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class RestoreInGuideTest {
    private static final String USER = "10002";
    private static final String[] APPS = {"com.example.notes", "com.example.maps"};
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    private final Application app = RuntimeEnvironment.getApplication();
    private File serverDir;
    private CloudServer server;
    private CloudBackupService service;

    @Before
    public void setUp() throws Exception {
        serverDir = tmp.newFolder("server");
        server = Host.startServer(serverDir);
        RestoreHost.newProcess(app, false);
        org.robolectric.shadows.ShadowLog.stream = System.out;
        com.xiaomi.micloudsdk.request.Request.init(app);
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /** The older backup of an app list (one from the market) on the device with this wlan0 address. */
    private void backUpOn(String mac) throws Exception {
        Host.device(app, mac, USER);
        Host.installApp(app, APPS[0], "Notes", "notes apk", 0);
        File maps = Host.installApp(app, APPS[1], "Maps", "maps apk", 0);
        new File(serverDir, "market").mkdirs();
        Files.copy(maps.toPath(), new File(serverDir, "market/" + APPS[1] + ".apk").toPath());
        Host.installLauncher(app);
        service = Host.bindable(app, CloudBackupService.class);
        CloudBackupUtils.openCloudBackup(app, "test");
        service.onStartCommand(new Intent("back_up_now"), 0, 1);
        assertTrue(Host.runUntil(app, () -> !CloudTaskManager.getInstance().taskExists("applist"), 60000));
        service.onDestroy();
        service = null;
    }

    @Test
    public void newDeviceRestoresInGuideThenInstallsTheListedApps() throws Exception {
        backUpOn("a0:b1:c2:d3:e4:01");
        RestoreHost.newProcess(app, true);
        for (String pkg : APPS) {
            shadowOf(app.getPackageManager()).removePackage(pkg);
        }
        Host.device(app, "a0:b1:c2:d3:e4:02", USER);
        service = Host.bindable(app, CloudBackupService.class);

        Activity guide = Robolectric.buildActivity(QueryRestoreInGuideActivity.class).setup().get();
        run(() -> false, 500);
        guide.findViewById(R.id.next).performClick();
        assertTrue(run(() -> step2(guide) != null && step2(guide).getListView().getAdapter() != null
                && step2(guide).getListView().getAdapter().getCount() == 1, 30000));
        step2(guide).getView().findViewById(R.id.next).performClick();
        assertTrue(run(guide::isFinishing, 120000));
        assertEquals(Activity.RESULT_OK, shadowOf(guide).getResultCode());
        JSONArray pending = new JSONArray(Settings.System.getString(app.getContentResolver(), "micloudappbackup_pkgnames"));
        assertEquals(2, pending.length());

        app.sendBroadcast(new Intent("launcher_progress_manager_ready"));
        assertTrue(run(() -> progress().size() == 2 && !progress().containsValue(40) && !progress().containsValue(42)
                && !progress().containsValue(43), 120000));
        for (String pkg : APPS) {
            assertNotNull(app.getPackageManager().getPackageInfo(pkg, 0));
            assertEquals(Integer.valueOf(45), progress().get(pkg));
        }
    }

    @Test
    public void setupQueryPostsTheNoticeForADeviceWhoseBackupExists() throws Exception {
        backUpOn("a0:b1:c2:d3:e4:03");
        RestoreHost.newProcess(app, false);
        Robolectric.buildService(QueryMetaIntentService.class, new Intent("QueryMetaOnSetup")).create().startCommand(0, 1);
        NotificationManager notifications = app.getSystemService(NotificationManager.class);
        assertTrue(run(() -> shadowOf(notifications).getNotification(202) != null, 30000));
        assertEquals(1, Settings.System.getInt(app.getContentResolver(), "key_is_backup_exist"));
    }

    private static ListFragment step2(Activity guide) {
        ListFragment step2 = (ListFragment) guide.getFragmentManager().findFragmentByTag("QueryRestoreInGuideStep2Fragment");
        return step2 != null && step2.getView() != null ? step2 : null;
    }

    private boolean run(java.util.function.BooleanSupplier done, long timeoutMillis) throws Exception {
        return Host.runUntil(app, () -> {
            try {
                return RestoreHost.serve(app, service) || done.getAsBoolean();
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
        }, timeoutMillis);
    }

    /** Package to state, as the launcher reads it from the dbcache provider. */
    private Map<String, Integer> progress() {
        Map<String, Integer> states = new HashMap<>();
        try (Cursor c = app.getContentResolver().query(Uri.parse("content://com.miui.cloudbackup.dbcache/query_restore_progress"),
                null, null, null, null)) {
            while (c != null && c.moveToNext()) {
                if (!Host.LAUNCHER.equals(c.getString(0))) {
                    states.put(c.getString(0), c.getInt(3));
                }
            }
        }
        return states;
    }
}
