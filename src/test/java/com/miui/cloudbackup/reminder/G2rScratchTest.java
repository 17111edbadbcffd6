package com.miui.cloudbackup.reminder;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Application;
import android.app.NotificationManager;

import cloudserver.CloudServer;

import com.miui.cloudbackup.Host;
import com.miui.cloudbackup.cloudcontrol.FetchCloudConfigJobService;
import com.miui.cloudbackup.cloudcontrol.WeChatBackupOverrideConfig;
import com.miui.cloudbackup.service.*;

import common.BackupSuccessRecorder;
import core.AutoBackupPolicy;

import java.io.File;
import java.nio.file.Files;

import org.junit.*;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class G2rScratchTest {
    @Rule public TemporaryFolder tmp = new TemporaryFolder();
    private final Application app = RuntimeEnvironment.getApplication();
    private File serverDir;
    private CloudServer server;
    private Account account = new Account("10003", "com.xiaomi");

    @Before public void setUp() throws Exception {
        org.robolectric.shadows.ShadowLog.stream = System.out;
        serverDir = tmp.newFolder("server");
        server = Host.startServer(serverDir);
        Host.device(app, "a0:b1:c2:d3:e4:05", "10003");
        com.xiaomi.micloudsdk.request.Request.init(app);
        base.AppContextProvider.set(app);
        com.miui.cloudbackup.manager.NetworkManager.init(app);
    }
    @After public void tearDown() { server.stop(); }

    @Test public void report() throws Exception {
        AccountManager am = AccountManager.get(app);
        am.setUserData(account, "encrypted_user_id", "euid");
        am.setAuthToken(account, "deviceinfo", "tok,sec");
        AutoBackupPolicy.setEnabled(app, account.name, true);
        ReportAutoBackupStatusJobService s = Robolectric.buildService(ReportAutoBackupStatusJobService.class).create().get();
        assertTrue(s.onStartJob(null));
        File dir = new File(serverDir, "users/10003/deviceinfo");
        assertTrue(Host.runUntil(app, () -> dir.listFiles() != null && dir.listFiles().length == 1, 20000));
        System.out.println("REPORT " + new String(Files.readAllBytes(dir.listFiles()[0].toPath())));
    }

    @Test public void config() throws Exception {
        Files.write(new File(serverDir, "cloud_config.json").toPath(), "{\"wechat_backup_supported\":{\"1\":false}}".getBytes());
        FetchCloudConfigJobService s = Robolectric.buildService(FetchCloudConfigJobService.class).create().get();
        assertTrue(s.onStartJob(null));
        assertTrue(Host.runUntil(app, () -> { try { WeChatBackupOverrideConfig.isSupported(app, "1"); return true; } catch (Exception e) { return false; } }, 20000));
        assertFalse(WeChatBackupOverrideConfig.isSupported(app, "1"));
    }

    @Test public void quota() throws Exception {
        Host.installApp(app, "com.example.notes", "Notes", "notes apk", 0);
        Files.createDirectories(new File(serverDir, "users/10003").toPath());
        Files.write(new File(serverDir, "users/10003/storage_total").toPath(), "0".getBytes());
        AutoBackupPolicy.setEnabled(app, account.name, true);
        QuotaWarningNotificationCheckJobService s = Robolectric.buildService(QuotaWarningNotificationCheckJobService.class).create().get();
        assertTrue(s.onStartJob(null));
        assertTrue(Host.runUntil(app, () -> app.getSharedPreferences("backup_success_record", 0).contains("space_shortage_10003"), 20000));
        System.out.println("SHORTAGE " + BackupSuccessRecorder.getSpaceShortage(app, account, -5) + " notifs " + shadowOf(app.getSystemService(NotificationManager.class)).getAllNotifications().size());
    }

    @Test public void notBackedUp() throws Exception {
        BackupSuccessRecorder.saveLastBackupTime(app, account, System.currentTimeMillis() - 40L * 86400000);
        NotBackupNotificationCheckJobService s = Robolectric.buildService(NotBackupNotificationCheckJobService.class).create().get();
        assertFalse(s.onStartJob(null));
        assertEquals(1, shadowOf(app.getSystemService(NotificationManager.class)).getAllNotifications().size());
        System.out.println("NOTIF " + shadowOf(app.getSystemService(NotificationManager.class)).getAllNotifications().get(0).extras);
    }

    @Test public void notBackedUpQueried() throws Exception {
        NotBackupNotificationCheckJobService s = Robolectric.buildService(NotBackupNotificationCheckJobService.class).create().get();
        assertTrue(s.onStartJob(null));
        assertTrue(Host.runUntil(app, () -> BackupSuccessRecorder.getLastBackupTime(app, account) != -1, 20000));
    }

    @Test public void wechat() throws Exception {
        Host.installApp(app, "com.tencent.mm", "WeChat", "wechat apk", 0);
        AutoBackupPolicy.setEnabled(app, account.name, true);
        RecommendWeChatBackupCheckJobService s = Robolectric.buildService(RecommendWeChatBackupCheckJobService.class).create().get();
        s.onStartJob(null);
        assertEquals(1, shadowOf(app.getSystemService(NotificationManager.class)).getAllNotifications().size());
    }
}
