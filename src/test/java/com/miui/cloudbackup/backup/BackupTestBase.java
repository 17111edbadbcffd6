/*
 * Gives each test a server rooted in a fresh temporary folder, a device with a MAC address and
 * user 10001, two installed apps and the launcher. The maps APK is copied into the server's market
 * folder so a market download URL can resolve, and the server is stopped after each test. Helpers
 * read the back_up_now alarm time, wait for the applist task to end and query the server for file
 * info.
 */
package com.miui.cloudbackup.backup;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;

import cloudserver.CloudServer;

import com.miui.cloudbackup.Host;
import com.miui.cloudbackup.service.CloudBackupService;
import com.miui.cloudbackup.task.CloudTaskManager;
import com.xiaomi.micloudsdk.request.PlainTransport;

import java.io.File;
import java.nio.file.Files;
import java.util.Collections;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.rules.TemporaryFolder;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;

/** A device signed in with an app list, the launcher and the server stand-in, for the older backup's tests. */
abstract class BackupTestBase {
    static final String USER = "10001";
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    final Application app = RuntimeEnvironment.getApplication();
    File serverDir;
    CloudServer server;

    @Before
    public void setUp() throws Exception {
        serverDir = tmp.newFolder("server");
        server = Host.startServer(serverDir);
        Host.device(app, "a0:b1:c2:d3:e4:f5", USER);
        Host.installApp(app, "com.example.notes", "Notes", "notes apk", 0);
        File maps = Host.installApp(app, "com.example.maps", "Maps", "maps apk", 0);
        new File(serverDir, "market").mkdirs();
        // BackupNowTest expects the maps APK at market/com.example.maps.apk under the server's
        // base URL.
        Files.copy(maps.toPath(), new File(serverDir, "market/com.example.maps.apk").toPath());
        Host.installLauncher(app);
    }

    @After
    public void tearDown() {
        server.stop();
    }

    CloudBackupService service() {
        return Host.bindable(app, CloudBackupService.class);
    }

    /** The time of the backup alarm armed for CloudBackupService, or 0. */
    long backupAlarm() {
        // Alarms without a PendingIntent are skipped; the first alarm whose saved intent has the
        // back_up_now action supplies the time.
        for (ShadowAlarmManager.ScheduledAlarm alarm : shadowOf(app.getSystemService(AlarmManager.class)).getScheduledAlarms()) {
            if (alarm.operation != null && "back_up_now".equals(shadowOf(alarm.operation).getSavedIntent().getAction())) {
                return alarm.triggerAtTime;
            }
        }
        return 0;
    }

    void awaitBackup() throws Exception {
        // Backup counts as finished once no applist task exists; after 60000 without that, the
        // test fails.
        if (!Host.runUntil(app, () -> !CloudTaskManager.getInstance().taskExists("applist"), 60000)) {
            throw new AssertionError("backup did not finish");
        }
    }

    /** The server's info on a path of the user's file namespace, or null. */
    JSONObject info(String path) throws Exception {
        // Posts the path with the user id to the server's info endpoint; code 0 returns data.info,
        // and any other code gives null.
        JSONObject answer = new JSONObject(PlainTransport.call("POST", server.baseUrl() + "/mic/sfs/v2/user/ns/applist/info",
                Collections.singletonMap("path", path), USER));
        return answer.getInt("code") == 0 ? answer.getJSONObject("data").getJSONObject("info") : null;
    }
}
