package com.miui.cloudbackup.restore;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.view.View;

import cloudserver.CloudServer;

import com.miui.cloudbackup.Host;
import com.miui.cloudbackup.Start;
import com.miui.cloudbackup.service.CloudBackupService;
import com.miui.cloudbackup.task.CloudTaskManager;
import com.miui.cloudbackup.utils.CloudBackupUtils;

import core.LauncherProgressProvider;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.function.BooleanSupplier;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.rules.TemporaryFolder;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import session.AutoBackupSession;

@Config(shadows = {Host.PendingDownloads.class, Host.HeldSession.class})
/** The server stand-in and a backup of two apps (one from the market), for the restore side's tests. */
abstract class RestoreTestBase {
    static final String USER = "10002";
    static final String[] APPS = {"com.example.notes", "com.example.maps"};
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    final Application app = RuntimeEnvironment.getApplication();
    final Account account = new Account(USER, "com.xiaomi");
    File serverDir;
    CloudServer server;
    CloudBackupService service;

    @Before
    public void setUp() throws Exception {
        serverDir = tmp.newFolder("server");
        server = Host.startServer(serverDir);
        Host.newProcess(app, false);
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /** Backs up the app list (apps with a launcher icon) on the device with this wlan0 address. */
    void backUpOn(String mac) throws Exception {
        deviceWithApps(mac);
        service = Host.bindable(app, CloudBackupService.class);
        CloudBackupUtils.openCloudBackup(app, "test");
        service.onStartCommand(new Intent("back_up_now"), 0, 1);
        assertTrue(Host.runUntil(app, () -> !CloudTaskManager.getInstance().taskExists("applist"), 60000));
        service.onDestroy();
        service = null;
    }

    /** The device with this wlan0 address, the launcher, and the apps with their launcher icons. */
    void deviceWithApps(String mac) throws Exception {
        Host.device(app, mac, USER);
        Host.installApp(app, APPS[0], "Notes", "notes apk", 0);
        File maps = Host.installApp(app, APPS[1], "Maps", "maps apk", 0);
        new File(serverDir, "market").mkdirs();
        Files.copy(maps.toPath(), new File(serverDir, "market/" + APPS[1] + ".apk").toPath(), StandardCopyOption.REPLACE_EXISTING);
        Host.installLauncher(app);
        Host.launcherIcons(app, APPS);
    }

    /** The newer backup (a session) of the apps on the device with this wlan0 address; its device id. */
    String newerBackup(String mac) throws Exception {
        deviceWithApps(mac);
        AutoBackupSession session = LauncherProgressProvider.startBackup(app, account, false, false, -1);
        session.start(app, () -> { });
        assertTrue(run(() -> session.getStatus() == AutoBackupSession.Status.DONE, 120000));
        JSONObject latest = null;
        for (File file : new File(serverDir, "users/" + USER + "/packs").listFiles()) {
            JSONObject pack = new JSONObject(new String(Files.readAllBytes(file.toPath())));
            latest = latest == null || pack.getLong("backupTime") > latest.getLong("backupTime") ? pack : latest;
        }
        return latest.getString("deviceId");
    }

    /** Runs the looper and the host's part until done or the timeout. */
    boolean run(BooleanSupplier done, long timeoutMillis) throws Exception {
        return Host.runUntil(app, done, timeoutMillis);
    }

    /** A new device (other wlan0 address, no app data, the apps not installed) with the same account. */
    void newDevice(String mac) throws Exception {
        Host.newProcess(app, true);
        for (String pkg : APPS) {
            shadowOf(app.getPackageManager()).removePackage(pkg);
        }
        Host.device(app, mac, USER);
        service = Host.bindable(app, CloudBackupService.class);
    }

    /** Waits for the view of the activity with this text and taps it. */
    void tap(Activity activity, String text) throws Exception {
        assertTrue(text, run(() -> Start.find(activity.getWindow().getDecorView(), text) != null, 60000));
        Start.find(activity.getWindow().getDecorView(), text).performClick();
    }

    /** Taps the one of two buttons (local and global style) that the screen shows. */
    static void tap(View root, int id, int globalId) {
        View view = root.findViewById(id);
        (view.getVisibility() == View.VISIBLE ? view : root.findViewById(globalId)).performClick();
    }
}
