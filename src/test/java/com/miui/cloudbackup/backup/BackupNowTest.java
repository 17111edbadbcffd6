/*
 * Drives the detail screen as a user would: switching backup on, then tapping backup now, after
 * which the test waits for the applist task to end. It then reads the metadata blob from the
 * server folder and checks each app entry against the server's file info: icon ids, an uploaded
 * APK for the sideloaded app and a market URL with no upload for the market app. It also checks
 * the launcher's daily data, notification 203 and the update broadcast. A second test checks that
 * the proxy activity starts BackupService and opens the detail screen only once that screen is
 * paused.
 */
package com.miui.cloudbackup.backup;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.content.Intent;
import android.widget.ListView;

import com.miui.cloudbackup.Host;
import com.miui.cloudbackup.proto.AppProtos;
import com.miui.cloudbackup.proto.MetadataProtos;
import com.miui.cloudbackup.service.BackupService;
import com.miui.cloudbackup.ui.CloudBackupDetailActivity;
import com.miui.cloudbackup.ui.CloudBackupDetailFragment;
import com.miui.cloudbackup.ui.StartBackupProxyActivity;
import com.miui.cloudbackup.utils.CloudUtils;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class BackupNowTest extends BackupTestBase {
    @Test
    public void backUpNowPutsIconsApksMarketUrlAndMetadataOnTheServer() throws Exception {
        // Makes CloudBackupService bindable before the screen starts; the returned instance is not
        // needed here.
        service();
        CloudBackupDetailActivity activity = Robolectric.buildActivity(CloudBackupDetailActivity.class).setup().get();
        CloudBackupDetailFragment fragment = (CloudBackupDetailFragment) activity.getFragmentManager()
                .findFragmentByTag("CloudBackupDetailFragment");
        Host.runUntil(app, () -> true, 1000);

        // The switch goes first because backupNow stays disabled while backup is off.
        tap(activity, fragment, "cloudBackupState");
        tap(activity, fragment, "backupNow");
        awaitBackup();

        String udid = CloudUtils.Device.getUDID();
        // The metadata file's info carries a sha1 that names its blob under applist/blobs in the
        // server folder.
        JSONObject meta = info("/app_backup/metadatas/" + udid + ".md");
        MetadataProtos.Metadata metadata = MetadataProtos.Metadata.parseFrom(
                Files.readAllBytes(new File(serverDir, "users/" + USER + "/applist/blobs/" + meta.getString("sha1")).toPath()));
        Map<String, AppProtos.AppDesc> apps = new HashMap<>();
        for (AppProtos.App app : metadata.getAppList()) {
            apps.put(app.getDesc().getPkgName(), app.getDesc());
        }
        // Exactly these three packages must appear, no more and no fewer.
        assertEquals(apps.keySet(), new HashSet<>(Arrays.asList(
                "com.example.notes", "com.example.maps", Host.LAUNCHER)));
        for (String pkg : apps.keySet()) {
            // Each app's icon is uploaded at icons/<pkg>.png, and that file's id must be the one
            // recorded in the metadata.
            assertEquals(info("/app_backup/" + udid + "/icons/" + pkg + ".png").getString("id"), apps.get(pkg).getIconRemoteID());
        }
        AppProtos.AppDesc notes = apps.get("com.example.notes");
        // The sideloaded app's APK is stored under its MD5.
        assertEquals(info("/app_backup/" + udid + "/apks/" + notes.getApkMD5()).getString("id"), notes.getApkRemoteID());
        AppProtos.AppDesc market = apps.get("com.example.maps");
        // The maps APK was copied into the server's market folder, so it is recorded as a market
        // app with that URL and its APK is never uploaded, which makes info return null.
        assertTrue(market.getFromMarket());
        assertEquals(server.baseUrl() + "/market/com.example.maps.apk", market.getMarketUrl());
        assertNull(info("/app_backup/" + udid + "/apks/" + market.getApkMD5()));
        assertNotNull(info("/app_backup/daily_datas/" + udid + "/" + Host.LAUNCHER));
        assertNotNull(shadowOf(app.getSystemService(NotificationManager.class)).getNotification(203));
        assertTrue(shadowOf(app).getBroadcastIntents().stream()
                .anyMatch(i -> "com.miui.cloudbackup.action.update".equals(i.getAction())));
    }

    @Test
    public void proxyStartsABackupSessionAndOpensTheScreenOnlyWhenHidden() {
        service();
        ActivityController<CloudBackupDetailActivity> screen = Robolectric.buildActivity(CloudBackupDetailActivity.class).setup();
        // Clearing the queue means only starts caused by the proxy are seen next.
        shadowOf(app).clearNextStartedActivities();
        Robolectric.buildActivity(StartBackupProxyActivity.class).setup();
        // With the screen resumed, the proxy opens no activity.
        assertNull(shadowOf(app).getNextStartedActivity());

        screen.pause();
        assertTrue(Robolectric.buildActivity(StartBackupProxyActivity.class).setup().get().isFinishing());
        assertEquals(CloudBackupDetailActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
        boolean sessionStarted = false;
        // Drains every started service; any one aimed at BackupService counts as a started
        // session.
        for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null; ) {
            sessionStarted |= intent.getComponent() != null && BackupService.class.getName().equals(intent.getComponent().getClassName());
        }
        assertTrue(sessionStarted);
    }

    /** Taps the preference with this key in the screen's list. */
    static void tap(CloudBackupDetailActivity activity, CloudBackupDetailFragment fragment, String key) throws Exception {
        // Compares adapter items by identity with the preference and clicks each match. Afterwards
        // pending work is settled so the click's effects are visible to the caller.
        ListView list = activity.findViewById(android.R.id.list);
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            if (list.getAdapter().getItem(i) == fragment.findPreference(key)) {
                list.performItemClick(null, i, i);
            }
        }
        Host.runUntil(activity, () -> true, 0);
    }
}
