package com.miui.cloudbackup.backup;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.NotificationManager;
import android.widget.ListView;

import cloudserver.CloudServer;

import com.miui.cloudbackup.Host;
import com.miui.cloudbackup.proto.AppProtos;
import com.miui.cloudbackup.proto.MetadataProtos;
import com.miui.cloudbackup.service.CloudBackupService;
import com.miui.cloudbackup.task.CloudTaskManager;
import com.miui.cloudbackup.ui.CloudBackupDetailActivity;
import com.miui.cloudbackup.ui.CloudBackupDetailFragment;
import com.miui.cloudbackup.utils.CloudUtils;
import com.xiaomi.micloudsdk.request.PlainTransport;

import java.io.File;
import java.nio.file.Files;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
@org.robolectric.annotation.Config(application = Application.class)
public class BackupNowTest {
    private static final String USER = "10001";
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    private final Application app = RuntimeEnvironment.getApplication();
    private File serverDir;
    private CloudServer server;

    @Before
    public void setUp() throws Exception {
        org.robolectric.shadows.ShadowLog.stream = System.out;
        serverDir = tmp.newFolder("server");
        server = Host.startServer(serverDir);
        Host.device(app, "a0:b1:c2:d3:e4:f5", USER);
        com.xiaomi.micloudsdk.request.Request.init(app); // TEMP until CloudBackupApp compiles
    }

    @After
    public void tearDown() {
        server.stop();
    }

    @Test
    public void backUpNowPutsIconsApksMarketUrlAndMetadataOnTheServer() throws Exception {
        Host.installApp(app, "com.example.notes", "Notes", "notes apk", 0);
        File maps = Host.installApp(app, "com.example.maps", "Maps", "maps apk", 0);
        new File(serverDir, "market").mkdirs();
        Files.copy(maps.toPath(), new File(serverDir, "market/com.example.maps.apk").toPath());
        Host.installLauncher(app);
        Host.bindable(app, CloudBackupService.class);
        CloudBackupDetailActivity activity = Robolectric.buildActivity(CloudBackupDetailActivity.class).setup().get();
        CloudBackupDetailFragment fragment = (CloudBackupDetailFragment) activity.getFragmentManager()
                .findFragmentByTag("CloudBackupDetailFragment");
        Host.runUntil(app, () -> true, 1000);

        tap(activity, fragment, "cloudBackupState");
        tap(activity, fragment, "backupNow");
        assertTrue(Host.runUntil(app, () -> !CloudTaskManager.getInstance().taskExists("applist"), 60000));

        String udid = CloudUtils.Device.getUDID();
        JSONObject meta = info("/app_backup/metadatas/" + udid + ".md");
        MetadataProtos.Metadata metadata = MetadataProtos.Metadata.parseFrom(
                Files.readAllBytes(new File(serverDir, "users/" + USER + "/applist/blobs/" + meta.getString("sha1")).toPath()));
        Map<String, AppProtos.AppDesc> apps = new HashMap<>();
        for (AppProtos.App app : metadata.getAppList()) {
            apps.put(app.getDesc().getPkgName(), app.getDesc());
        }
        assertEquals(apps.keySet(), new java.util.HashSet<>(java.util.Arrays.asList(
                "com.example.notes", "com.example.maps", Host.LAUNCHER)));
        for (String pkg : apps.keySet()) {
            assertEquals(info("/app_backup/" + udid + "/icons/" + pkg + ".png").getString("id"), apps.get(pkg).getIconRemoteID());
        }
        AppProtos.AppDesc notes = apps.get("com.example.notes");
        assertEquals(info("/app_backup/" + udid + "/apks/" + notes.getApkMD5()).getString("id"), notes.getApkRemoteID());
        AppProtos.AppDesc market = apps.get("com.example.maps");
        assertTrue(market.getFromMarket());
        assertEquals(server.baseUrl() + "/market/com.example.maps.apk", market.getMarketUrl());
        assertNull(info("/app_backup/" + udid + "/apks/" + market.getApkMD5()));
        assertNotNull(info("/app_backup/daily_datas/" + udid + "/" + Host.LAUNCHER));
        assertNotNull(shadowOf(app.getSystemService(NotificationManager.class)).getNotification(203));
    }

    /** Taps the preference with this key in the screen's list. */
    static void tap(CloudBackupDetailActivity activity, CloudBackupDetailFragment fragment, String key) throws Exception {
        ListView list = activity.findViewById(android.R.id.list);
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            if (list.getAdapter().getItem(i) == fragment.findPreference(key)) {
                list.performItemClick(null, i, i);
            }
        }
        Host.runUntil(activity, () -> true, 0);
    }

    /** The server's info on a path of the user's file namespace, or null. */
    private JSONObject info(String path) throws Exception {
        JSONObject answer = new JSONObject(PlainTransport.call("POST", server.baseUrl() + "/mic/sfs/v2/user/ns/applist/info",
                Collections.singletonMap("path", path), USER));
        return answer.getInt("code") == 0 ? answer.getJSONObject("data").getJSONObject("info") : null;
    }
}
