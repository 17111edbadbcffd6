/*
 * Tests the newer restore of the two apps of a newer backup. First the querier fetches restore
 * infos and icons. Then each restore task runs in order on a background thread, on a new device
 * whose launcher already places the apps. Later tests start the restore through
 * LauncherProgressProvider and RestoreService and check the installed apps, the restored settings,
 * the notifications, and the cancel and retry alerts. Launcher calls are recorded in trace through
 * Host.trace, and results are polled for with run.
 */
package com.miui.cloudbackup.restore;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.NotificationManager;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;

import com.miui.cloudbackup.Host;
import com.miui.cloudbackup.R;
import com.miui.cloudbackup.provider.RestoreAppStorage;
import com.miui.cloudbackup.server.transport.CloudBackupNetwork;
import com.miui.cloudbackup.service.RestoreService;
import com.miui.cloudbackup.task.CloudBackupRunOnNetworkTask.NetworkTaskContext;
import com.miui.cloudbackup.task.CloudBackupTask;
import com.miui.cloudbackup.task.query.AppRestoreInfoAndIconQuerier;
import com.miui.cloudbackup.task.restore.DownloadApkTask;
import com.miui.cloudbackup.task.restore.DownloadMetadataTask;
import com.miui.cloudbackup.task.restore.DownloadZipIconTask;
import com.miui.cloudbackup.task.restore.InstallApkTask;
import com.miui.cloudbackup.task.restore.RestoreApkPrepareTask;
import com.miui.cloudbackup.task.restore.RestoreHomeTask;
import com.miui.cloudbackup.ui.AlertDialogActivity;
import com.miui.cloudbackup.ui.SystemRestoreActivity;

import common.BackupFileNames;

import core.LauncherProgressProvider;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.TreeSet;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;

import restoredata.RestorePackageDatabaseModel;

import restoreinfo.AppRestoreInfo;

import restoretask.LauncherProgressListener;

import utils.BackupDirectory;

import protocol.RestoreParams;

/**
 * The newer restore of the two apps of a newer backup: the restore infos and icons the queriers get, the steps
 * from DownloadMetadataTask to InstallApkTask on a device without the apps, and the restore task that runs them.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {Host.DeviceStorage.class, Host.PendingDownloads.class, Host.HeldSession.class})
public class NewerRestoreStepsTest extends RestoreTestBase {
    // Filled in by Host.trace while a restore runs, and printed if the launcher check fails.
    private final List<String> trace = new ArrayList<>();

    @Test
    public void restoreStepsInstallTheAppsOfTheBackupInTheLauncherOrder() throws Exception {
        String deviceId = newerBackup("a0:b1:c2:d3:e4:f5");
        AppRestoreInfoAndIconQuerier querier = new AppRestoreInfoAndIconQuerier();
        querier.startQuery(app, deviceId, false, false);
        // The query runs in the background. It is done when isQuerying turns false, within 60 s.
        assertTrue(run(() -> !querier.isQuerying(), 60000));
        AppRestoreInfoAndIconQuerier.QueryAppRestoreInfosAndIconSuccessResult queried =
                (AppRestoreInfoAndIconQuerier.QueryAppRestoreInfosAndIconSuccessResult) querier.getQueryResult();
        assertTrue(packages(queried.appRestoreInfos).containsAll(Arrays.asList(APPS)));
        for (String pkg : APPS) {
            // The querier writes one icon file per package into its icon folder.
            assertTrue(new File(queried.iconDir, BackupFileNames.getIconFileName(pkg)).isFile());
        }

        newDevice("0a:0b:0c:0d:0e:0f");
        // The launcher shows maps on its screen and notes in its dock, which comes first.
        Uri favorites = Uri.parse("content://" + Host.LAUNCHER + ".launcher.settings/favorites");
        // Screen _id 7 is placed first in the screen order, and the maps row refers to it.
        app.getContentResolver().insert(Uri.parse("content://" + Host.LAUNCHER + ".launcher.settings/screens"), values(
                "_id", 7, "screenOrder", 1));
        app.getContentResolver().insert(favorites, values("iconPackage", APPS[1], "container", -100, "itemType", 0, "screen", 7,
                "cellX", 0, "cellY", 0));
        // The notes row has no screen field. Its container value puts it in the dock.
        app.getContentResolver().insert(favorites, values("iconPackage", APPS[0], "container", -101, "itemType", 0, "cellX", 0,
                "cellY", 0));
        NetworkTaskContext context = new NetworkTaskContext(app, account, new Handler(Looper.getMainLooper()),
                CloudBackupNetwork.createAnyNetwork(app));
        // The metadata task fills this model, and the prepare task later reads from it.
        RestorePackageDatabaseModel model = new RestorePackageDatabaseModel();
        // The launcher reads what the app shares with it.
        File home = new File(BackupDirectory.getSharedDataRoot(app), "home");
        File icons = new File(BackupDirectory.getSharedDataRoot(app), "icons");
        File temp = new File(app.getCacheDir(), "restore_temp");
        List<String> installed = new ArrayList<>();
        // The worker thread stores any Throwable here, so the test thread can rethrow it after the
        // join check.
        Throwable[] failure = new Throwable[1];
        // The steps run in this order: metadata, then the icon pack, then the launcher layout,
        // then the app list, then download and install for each app in the list's order.
        Thread restore = new Thread(() -> {
            try {
                DownloadMetadataTask metadata = run(new DownloadMetadataTask(context, deviceId, false, false, model, false,
                        home, new File(app.getCacheDir(), "flip_home"), temp));
                AppRestoreInfo iconPack = null;
                for (AppRestoreInfo info : metadata.getAppRestoreInfos()) {
                    // Keeps the last info that belongs to the icons package, and stays null if
                    // there is none.
                    iconPack = "com.miui.cloudbackup.icons".equals(info.appInfo.packageInfo.packageName) ? info : iconPack;
                }
                run(new DownloadZipIconTask(context, iconPack, icons, temp));
                run(new RestoreHomeTask(context, deviceId, metadata.getHomePkgName(), metadata.getIconOnLauncherApps(),
                        home, icons, false));
                for (AppRestoreInfo info : run(new RestoreApkPrepareTask(context, deviceId, model, null, false))
                        .getRestoreApkInfoList()) {
                    String pkg = info.appInfo.packageInfo.packageName;
                    File apk = new File(app.getCacheDir(), pkg + ".apk");
                    run(new DownloadApkTask(context, info, apk, false));
                    run(new InstallApkTask(context, pkg, apk));
                    installed.add(pkg);
                }
            } catch (Throwable e) {
                failure[0] = e;
            }
        });
        // The hook is set before the thread starts, so no launcher call is missed.
        Host.trace = trace::add;
        restore.start();
        // Allows up to 120 s for every step of the thread to finish.
        assertTrue(run(() -> !restore.isAlive(), 120000));
        if (failure[0] != null) {
            throw new AssertionError(failure[0]);
        }

        // The dock comes first, so notes (APPS[0]) installs before maps. This matches the APPS
        // order.
        assertEquals(Arrays.asList(APPS), installed);
        for (String pkg : APPS) {
            assertNotNull(app.getPackageManager().getPackageInfo(pkg, 0));
        }
        // The launcher has to be told to restore its layout from a content URI list that includes
        // the icon files of both apps.
        assertTrue(trace.toString(), trace.stream().anyMatch(line -> line.startsWith("launcher restores its layout from [content:")
                && line.contains(BackupFileNames.getIconFileName(APPS[0])) && line.contains(BackupFileNames.getIconFileName(APPS[1]))));
        Map<String, JSONObject> rows = new TreeMap<>();
        try (Cursor cursor = app.getContentResolver().query(RestoreAppStorage.RESTORE_APP_INFO_URI,
                new String[] {"pkg_name", "on_launcher", "extras", "icon_path"}, null, null, null)) {
            while (cursor.moveToNext()) {
                // Column 1 (on_launcher) is 1 for every restored app, and column 3 (icon_path)
                // ends with that app's icon file name.
                assertEquals(1, cursor.getInt(1));
                assertTrue(cursor.getString(3).endsWith(BackupFileNames.getIconFileName(cursor.getString(0))));
                rows.put(cursor.getString(0), new JSONObject(cursor.getString(2)));
            }
        }
        assertEquals(new TreeSet<>(Arrays.asList(APPS)), rows.keySet());
        // Maps is restored from the market's public APK, and notes from the cloud backup of this
        // device id.
        assertTrue(rows.get(APPS[1]).getJSONObject("publicResource").getString("uri").endsWith("/market/" + APPS[1] + ".apk"));
        assertEquals(deviceId, rows.get(APPS[0]).getJSONObject("cloud").getString("deviceId"));
    }

    // The screen timeout is 60000 ms when the backup is made and is then changed to 15000. Reading
    // 60000 at the end proves that the restore wrote the backed-up settings back.
    @Test
    public void startedRestoreRunsInRestoreServiceWithTheLauncherHearingItsAppsAndTheSettingsBack() throws Exception {
        Host.installSettings(app);
        Settings.System.putInt(app.getContentResolver(), Settings.System.SCREEN_OFF_TIMEOUT, 60000);
        String deviceId = newerBackup("a0:b1:c2:d3:e4:f5");
        newDevice("0a:0b:0c:0d:0e:0f");
        Settings.System.putInt(app.getContentResolver(), Settings.System.SCREEN_OFF_TIMEOUT, 15000);
        RestoreService service = Host.bindable(app, RestoreService.class);
        LauncherProgressProvider.startRestore(app, account, deviceId, false, false, new RestoreParams(2, null), 0, false);
        assertTrue(LauncherProgressProvider.getCurrentState() instanceof LauncherProgressListener);
        // The restore is finished when the provider's state is cleared and the service has stopped
        // itself.
        assertTrue(run(() -> LauncherProgressProvider.getCurrentState() == null && shadowOf(service).isStoppedBySelf(), 120000));

        for (String pkg : APPS) {
            assertNotNull(app.getPackageManager().getPackageInfo(pkg, 0));
        }
        // The launcher's progress icons have to include each restored app.
        assertTrue(Host.PROGRESS_ICONS.containsAll(Arrays.asList(APPS)));
        assertEquals(60000, Settings.System.getInt(app.getContentResolver(), Settings.System.SCREEN_OFF_TIMEOUT));
        assertEquals(app.getString(R.string.restore_finished_notification_content), shadowOf(shadowOf(
                app.getSystemService(NotificationManager.class)).getNotification(209)).getContentText());
    }

    // The negative button of the progress alert cancels a running restore. The positive button of
    // the error alert then opens SystemRestoreActivity.
    @Test
    public void progressAlertCancelsTheRestoreAndErrorAlertRestartsIt() throws Exception {
        deviceWithApps("0a:0b:0c:0d:0e:12");
        RestoreService service = Host.bindable(app, RestoreService.class);
        LauncherProgressProvider.startRestore(app, account, "ns~device", false, false, new RestoreParams(2, null), 0, false);
        alert("action_alert_restore_progress").getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        assertTrue(run(() -> shadowOf(service).isStoppedBySelf(), 10000));
        assertEquals(null, LauncherProgressProvider.getCurrentState());

        alert("action_alert_restore_error").getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Idling the main looper lets the restart that the click posted run before the next
        // started activity is read.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(SystemRestoreActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void restoreWithoutNetworkWaitsAndItsNotificationOpensTheUnconnectedAlert() throws Exception {
        deviceWithApps("0a:0b:0c:0d:0e:17");
        shadowOf(app.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(null);
        // The sticky broadcast makes receivers registered later also see that there is no
        // connection.
        app.sendStickyBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        LauncherProgressProvider.startRestore(app, account, "0123abcd", false, false, new RestoreParams(2, null), 0, false);
        NotificationManager notifications = app.getSystemService(NotificationManager.class);
        // Without a network the restore waits. Its notification 209 is posted in the meantime.
        assertTrue(run(() -> shadowOf(notifications).getNotification(209) != null, 30000));
        // The notification's content intent carries the alert type for the unconnected alert.
        assertEquals("action_alert_restore_network_unconnected", shadowOf(shadowOf(notifications).getNotification(209)
                .contentIntent).getSavedIntent().getStringExtra("extra_action_alert_type"));
        assertTrue(LauncherProgressProvider.getCurrentState() instanceof LauncherProgressListener);
        // cancelRestore clears the waiting restore, and the provider's state goes back to null.
        LauncherProgressProvider.cancelRestore();
        assertTrue(run(() -> LauncherProgressProvider.getCurrentState() == null, 30000));
    }

    /** The alert of this type, as the restore's notifications open it. */
    private AlertDialog alert(String type) throws Exception {
        // createAlertIntent is read through its shadow's saved intent, which is the intent the
        // notification would deliver.
        Intent intent = shadowOf(AlertDialogActivity.createAlertIntent(app, 0, type, null)).getSavedIntent();
        Robolectric.buildActivity(AlertDialogActivity.class, intent).setup();
        return (AlertDialog) ShadowAlertDialog.getLatestDialog();
    }

    // Runs the task on the calling thread and fails with the task name and stop info unless it
    // succeeded.
    private <T extends CloudBackupTask> T run(T task) {
        task.run();
        assertTrue(task.getTaskName() + " " + task.getStopInfo(), task.isSuccessed());
        return task;
    }

    // Takes the package names in the same order as the infos.
    private static List<String> packages(List<AppRestoreInfo> infos) {
        List<String> pkgs = new ArrayList<>();
        for (AppRestoreInfo info : infos) {
            pkgs.add(info.appInfo.packageInfo.packageName);
        }
        return pkgs;
    }

    // Reads alternating key and value arguments, putting Integer values as ints and every other
    // value as a String. Any other value type throws ClassCastException, and an odd number of
    // arguments throws ArrayIndexOutOfBoundsException.
    private static ContentValues values(Object... pairs) {
        ContentValues values = new ContentValues();
        for (int i = 0; i < pairs.length; i += 2) {
            if (pairs[i + 1] instanceof Integer) {
                values.put((String) pairs[i], (Integer) pairs[i + 1]);
            } else {
                values.put((String) pairs[i], (String) pairs[i + 1]);
            }
        }
        return values;
    }
}
