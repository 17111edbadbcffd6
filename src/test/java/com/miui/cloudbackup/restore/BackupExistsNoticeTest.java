package com.miui.cloudbackup.restore;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.NotificationManager;
import android.content.Intent;
import android.provider.Settings;

import cloudserver.CloudServer;

import com.miui.cloudbackup.Host;
import com.miui.cloudbackup.service.CloudBackupService;
import com.miui.cloudbackup.service.QueryMetaIntentService;
import com.miui.cloudbackup.task.CloudTaskManager;
import com.miui.cloudbackup.utils.CloudBackupUtils;

import java.io.File;
import java.nio.file.Files;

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
public class BackupExistsNoticeTest {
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
    public void setupQueryPostsTheNoticeForADeviceWhoseBackupExists() throws Exception {
        backUpOn("a0:b1:c2:d3:e4:03");
        RestoreHost.newProcess(app, false);
        Robolectric.buildService(QueryMetaIntentService.class, new Intent("QueryMetaOnSetup")).create().startCommand(0, 1);
        NotificationManager notifications = app.getSystemService(NotificationManager.class);
        assertTrue(run(() -> shadowOf(notifications).getNotification(202) != null, 30000));
        assertEquals(1, Settings.System.getInt(app.getContentResolver(), "key_is_backup_exist"));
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
}
