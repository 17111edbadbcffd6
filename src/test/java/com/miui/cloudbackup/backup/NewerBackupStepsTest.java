/*
 * Tests the newer backup: each server step is run against the local test server, and then the
 * whole session is run. Before each test, two installed apps are described from their APKs. The
 * start task reports which APKs need uploading and gives a working id, which the upload and result
 * tasks must reuse. The tests check the backup by reading the server's files under serverDir.
 * Tasks run on their own thread and are joined, and the session is polled until it is DONE.
 */
package com.miui.cloudbackup.backup;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.app.Notification;
import android.app.NotificationManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import backupinfo.BackupAppInfo;
import backupinfo.BackupFileInfo;
import backupinfo.InstalledAppInfo;

import backupmodel.AppUploadInfo;

import com.miui.cloudbackup.Host;
import com.miui.cloudbackup.R;
import com.miui.cloudbackup.helper.FlipHomeBackupRestoreOperator;
import com.miui.cloudbackup.helper.HomeBackupRestoreOperator;
import com.miui.cloudbackup.server.protocol.ProtocolBadContentException;
import com.miui.cloudbackup.server.transport.CloudBackupNetwork;
import com.miui.cloudbackup.server.transport.RequestServiceTemporaryNotAvailableException;
import com.miui.cloudbackup.task.CloudBackupRunOnNetworkTask.NetworkTaskContext;
import com.miui.cloudbackup.task.CloudBackupTask;
import com.miui.cloudbackup.task.backup.BackupCheckResultTask;
import com.miui.cloudbackup.task.backup.BackupRequestStartTask;
import com.miui.cloudbackup.task.backup.UploadApkTask;

import common.BackupSuccessRecorder;

import core.LauncherProgressProvider;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;

import model.PagePackResult;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import request.PackPageFetcher;

import session.AutoBackupSession;

import protocol.RestorePackInfo;

/** The newer backup: its server steps (start, APK upload, result) and the session that runs all its steps. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = Host.DeviceStorage.class)
public class NewerBackupStepsTest extends BackupTestBase {
    /**
     * Every task and pack in these tests uses this one device id.
     */
    private static final String DEVICE = "home@device";
    /**
     * Rebuilt before each test, on the main looper and on any available network.
     */
    private NetworkTaskContext context;
    /**
     * Package name to app description, filled in by setUpApps.
     */
    private final Map<String, InstalledAppInfo> apps = new HashMap<>();

    /**
     * Describes each app from its installed APK, and the APK's hash goes into BackupAppInfo as the
     * app's content key.
     */
    @Before
    public void setUpApps() throws Exception {
        context = new NetworkTaskContext(app, new Account(USER, "com.xiaomi"), new Handler(Looper.getMainLooper()),
                CloudBackupNetwork.createAnyNetwork(app));
        for (String pkg : new String[] {"com.example.notes", "com.example.maps"}) {
            String apk = app.getPackageManager().getApplicationInfo(pkg, 0).sourceDir;
            BackupFileInfo file = BackupFileInfo.BackupFileInfoFactory.create(apk);
            apps.put(pkg, new InstalledAppInfo(new BackupAppInfo(pkg, pkg, "1.0", 1, file.hash), file, false, apk, false));
        }
    }

    @Test
    public void startUploadAndCheckLeaveTheBackupWithItsApkOnTheServer() throws Exception {
        // The start task needs no upload info to begin with. It answers with the APKs the server
        // lacks and with a working id.
        BackupRequestStartTask start = run(new BackupRequestStartTask(context, DEVICE, apps, false, false));
        assertTrue(start.isSuccessed());
        // The market serves the maps APK, so only the notes APK is asked for.
        assertEquals(1, start.getAppUploadInfoList().size());
        for (AppUploadInfo info : start.getAppUploadInfoList()) {
            // Each upload uses the start's working id, so it lands in that backup.
            assertTrue(run(new UploadApkTask(context, info, DEVICE, start.getWorkingId(), false, false)).isSuccessed());
        }
        // The result check closes the backup with the same working id.
        BackupCheckResultTask check = run(new BackupCheckResultTask(context, false, DEVICE, start.getWorkingId()));
        assertTrue(check.isSuccessed());
        // Only the notes APK was uploaded, so the backup size is that APK's size alone.
        assertEquals(apps.get("com.example.notes").packageInfo.size, check.getBackupSize());

        PagePackResult packs = PackPageFetcher.fetchPage(context.network, false, null, 10);
        // The one pack listed is this device's, and its version is the working id.
        assertEquals(1, packs.packs.size());
        RestorePackInfo pack = packs.packs.get(0);
        assertEquals(DEVICE, pack.deviceId);
        assertEquals(start.getWorkingId(), pack.version);
        // The server keeps the uploaded APK as a blob named by its hash.
        File blob = new File(serverDir, "users/" + USER + "/backup/blobs/" + apps.get("com.example.notes").packageInfo.hash);
        assertEquals("notes apk", new String(Files.readAllBytes(blob.toPath()), StandardCharsets.UTF_8));
    }

    @Test
    public void startFailsWithTheRefusalAndAfterRetryingServerErrors() throws Exception {
        File user = new File(serverDir, "users/" + USER);
        user.mkdirs();
        // A storage total of 5 leaves no room for the APKs, so the server refuses the start.
        Files.write(new File(user, "storage_total").toPath(), "5".getBytes(StandardCharsets.UTF_8));
        BackupRequestStartTask refused = run(new BackupRequestStartTask(context, DEVICE, apps, false, false));
        assertTrue(refused.getStopInfo().isFailed());
        // The refusal reaches the task as a ProtocolBadContentException cause, and the cause's
        // message is printed if the check fails.
        assertTrue(refused.getStopInfo().error.getCause().getMessage(),
                refused.getStopInfo().error.getCause() instanceof ProtocolBadContentException);

        // A backups "folder" that is a file makes every start answer 500.
        new File(user, "storage_total").delete();
        // An empty file stands where the server expects the backups folder.
        Files.write(new File(user, "backups").toPath(), new byte[0]);
        long begin = System.currentTimeMillis();
        BackupRequestStartTask failed = run(new BackupRequestStartTask(context, DEVICE, apps, false, false));
        // After its retries, the task stops with RequestServiceTemporaryNotAvailableException as
        // the cause.
        assertTrue(failed.getStopInfo().error.getCause() instanceof RequestServiceTemporaryNotAvailableException);
        // Three attempts, with 1 s and 2 s between them.
        assertTrue(System.currentTimeMillis() - begin >= 3000);
    }

    /**
     * Runs a full session with the settings installed, then checks the server's backup files, the
     * success record, the finished notification and the status flags.
     */
    @Test
    public void sessionBacksUpLauncherAppsAndSettingsAndRecordsTheSuccess() throws Exception {
        Host.installSettings(app);
        Account account = new Account(USER, "com.xiaomi");
        AutoBackupSession session = LauncherProgressProvider.startBackup(app, account, false, false, -1);
        // The callback passed to start does nothing. Completion is found by polling getStatus.
        session.start(app, () -> { });
        assertTrue(Host.runUntil(app, () -> session.getStatus() == AutoBackupSession.Status.DONE, 60000));

        assertTrue(BackupSuccessRecorder.hasBackupSuccessRecord(app, account));
        RestorePackInfo pack = PackPageFetcher.fetchPage(context.network, false, null, 10).packs.get(0);
        File apks = new File(serverDir, "users/" + USER + "/backups");
        // The session writes its APK list as a JSON file named by version, under the pack's device
        // folder.
        assertTrue(new File(apks, pack.deviceId + "/" + pack.version + ".json").isFile());
        String namespace = new String(Files.readAllBytes(new File(serverDir, "users/" + USER + "/backup/index.json").toPath()),
                StandardCharsets.UTF_8);
        // The backup index has to name each uploaded file in quotes: the app, the launcher, the
        // icon pack and the settings.
        for (String file : new String[] {"com.example.notes.apk", "com.miui.home.apk", "com.miui.cloudbackup.icons.apk", "settings.json"}) {
            assertTrue(file, namespace.contains("\"" + file + "\""));
        }
        // Notification 209 carries the finished text once the session is done.
        assertEquals(app.getString(R.string.backup_finished_notification_content), shadowOf(app.getSystemService(
                NotificationManager.class)).getNotification(209).extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        assertTrue(status().getBoolean("is_last_backup_success"));

        // The next backup is refused for want of space: the success stays on record, the last result is a failure.
        Files.write(new File(serverDir, "users/" + USER + "/storage_total").toPath(), "5".getBytes(StandardCharsets.UTF_8));
        // A one-element array lets the polling lambda store the session it gets.
        AutoBackupSession[] next = new AutoBackupSession[1];
        // startBackup can return null, so it is called again for up to 10 s until it hands back a
        // session.
        assertTrue(Host.runUntil(app, () -> (next[0] = LauncherProgressProvider.startBackup(app, account, false, false, -1))
                != null, 10000));
        next[0].start(app, () -> { });
        assertTrue(Host.runUntil(app, () -> next[0].getStatus() == AutoBackupSession.Status.DONE, 60000));
        // The earlier success record is kept, but the last result now reads as a failure.
        assertTrue(status().getBoolean("has_backup_success_record"));
        assertFalse(status().getBoolean("is_last_backup_success"));
    }

    @Test
    public void homeOperatorsUnbindWhenTheServiceDoesNotConnectInTime() throws Exception {
        // On the main thread, the connection that bindService posts there cannot arrive during the wait.
        try {
            new HomeBackupRestoreOperator(app, context.account, Host.LAUNCHER, DEVICE).getHomeItems();
            fail();
        } catch (HomeBackupRestoreOperator.HomeOperationException expected) {
        }
        try {
            new FlipHomeBackupRestoreOperator(app).getFlipHomes();
            fail();
        } catch (FlipHomeBackupRestoreOperator.FlipHomeOperationException expected) {
        }
        // Both operators have to release their bindings after timing out, which makes two unbound
        // connections.
        assertEquals(2, shadowOf(app).getUnboundServiceConnections().size());
    }

    /**
     * Same provider call as in the other tests. It returns the status flags of the USER account.
     */
    private Bundle status() {
        return app.getContentResolver().call(Uri.parse("content://com.miui.cloudbackup"), "get_cloud_backup_status_info",
                USER, null);
    }

    /** Tasks run off the main thread, as the backup session runs them. */
    private static <T extends CloudBackupTask> T run(T task) throws InterruptedException {
        // join waits until the task has finished on its own thread, so the caller can read the
        // task's results straight away.
        Thread thread = new Thread(task);
        thread.start();
        thread.join();
        return task;
    }
}
