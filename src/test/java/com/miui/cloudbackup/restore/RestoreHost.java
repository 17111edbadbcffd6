package com.miui.cloudbackup.restore;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.DownloadManager;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender;
import android.content.pm.PackageInfo;
import android.content.pm.PackageInstaller;
import android.content.pm.ResolveInfo;
import android.os.Bundle;
import android.os.ResultReceiver;

import com.miui.cloudbackup.Host;
import com.miui.cloudbackup.manager.ApkManager;
import com.miui.cloudbackup.manager.CloudBackupManager;
import com.miui.cloudbackup.manager.CloudDataCenter;
import com.miui.cloudbackup.manager.EventHandler;
import com.miui.cloudbackup.manager.IconManager;
import com.miui.cloudbackup.manager.LocalAppManager;
import com.miui.cloudbackup.manager.MetadataManager;
import com.miui.cloudbackup.manager.UdidManager;
import com.miui.cloudbackup.market.CloudMarketHelper;
import com.miui.cloudbackup.miuisettings.SettingsBackupManagerHelper;
import com.miui.cloudbackup.network.TransportService;
import com.miui.cloudbackup.recorder.CloudBackupRecorder;
import com.miui.cloudbackup.state.StateHolder;
import com.miui.cloudbackup.task.CloudTaskManager;
import com.miui.cloudbackup.utils.CloudUtils;

import java.io.File;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.Map;
import java.util.Set;

import org.robolectric.shadow.api.Shadow;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowDownloadManager;
import org.robolectric.shadows.ShadowPackageInstaller;
import org.robolectric.util.ReflectionHelpers;

/**
 * The host's part on the restore side: the launcher answering HomeRestore, the platform delivering started intents
 * to the app's service, DownloadManager fetching market URLs, the package installer committing sessions, and a new
 * app process (the app's singletons gone) for a second run in the same JVM.
 */
final class RestoreHost {
    private static final Set<Object> DONE = Collections.newSetFromMap(new IdentityHashMap<>());

    private RestoreHost() {
    }

    /** One round of host work; always false, to be or-ed into a Host.runUntil condition. */
    static boolean serve(Context context, Service service) throws Exception {
        Application app = (Application) context.getApplicationContext();
        for (Intent request : shadowOf(app).getAllStartedServices()) {
            if (!DONE.add(request)) {
                continue;
            }
            if ("HomeRestore".equals(request.getAction()) && Host.LAUNCHER.equals(request.getPackage())) {
                Bundle result = new Bundle();
                result.putBoolean("result", true);
                ((ResultReceiver) request.getParcelableExtra("CloudAppBackupIntentServiceReceiver")).send(0, result);
            }
            ResolveInfo target = app.getPackageManager().resolveService(request, 0);
            if (service != null && target != null && target.serviceInfo.name.equals(service.getClass().getName())) {
                service.onStartCommand(request, 0, 1);
            }
        }
        Map<Long, DownloadManager.Request> downloads = ReflectionHelpers.getStaticField(ShadowDownloadManager.class, "requestMap");
        for (DownloadManager.Request r : new java.util.ArrayList<>(downloads.values())) {
            ShadowDownloadManager.ShadowRequest request = shadowOf(r);
            if (request.getStatus() == DownloadManager.STATUS_PENDING) {
                File dest = new File(request.getDestination().getPath());
                try (InputStream in = new URL(request.getUri().toString()).openStream()) {
                    Files.copy(in, dest.toPath(), StandardCopyOption.REPLACE_EXISTING);
                }
                request.setBytesSoFar(dest.length());
                request.setTotalSize(dest.length());
                request.setStatus(DownloadManager.STATUS_SUCCESSFUL);
            }
        }
        PackageInstaller installer = app.getPackageManager().getPackageInstaller();
        Map<Integer, PackageInstaller.Session> sessions = ReflectionHelpers.getField(shadowOf(installer), "sessions");
        for (Map.Entry<Integer, PackageInstaller.Session> e : sessions.entrySet()) {
            IntentSender status = ReflectionHelpers.getField(Shadow.extract(e.getValue()), "statusReceiver");
            if (status != null && DONE.add(status)) {
                PackageInfo info = new PackageInfo();
                info.packageName = installer.getSessionInfo(e.getKey()).getAppPackageName();
                shadowOf(app.getPackageManager()).installPackage(info);
                status.sendIntent(app, 0, new Intent().putExtra(PackageInstaller.EXTRA_STATUS,
                        PackageInstaller.STATUS_SUCCESS), null, null);
            }
        }
        return false;
    }

    /** The platform's DownloadManager: an enqueued download is pending until the host fetches it. */
    @Implements(DownloadManager.class)
    public static class PendingDownloads extends ShadowDownloadManager {
        @Implementation
        @Override
        protected long enqueue(DownloadManager.Request request) {
            long id = super.enqueue(request);
            shadowOf(request).setStatus(DownloadManager.STATUS_PENDING);
            return id;
        }
    }

    /** The platform's installer: a committed session reports its status once the host installs it (in serve). */
    @Implements(value = PackageInstaller.Session.class, minSdk = 21)
    public static class HeldSession extends ShadowPackageInstaller.ShadowSession {
        @Implementation
        @Override
        protected void commit(IntentSender statusReceiver) {
            ReflectionHelpers.setField(ShadowPackageInstaller.ShadowSession.class, this, "statusReceiver", statusReceiver);
        }
    }

    /** A new app process: the app's singletons are gone. With wipe, the device's app data goes too (a new device). */
    static void newProcess(Context context, boolean wipe) throws Exception {
        for (Class<?> c : new Class<?>[] {CloudDataCenter.class, UdidManager.class, MetadataManager.class,
                CloudBackupManager.class, EventHandler.class, IconManager.class, ApkManager.class, LocalAppManager.class,
                CloudTaskManager.class, StateHolder.class, TransportService.class, CloudMarketHelper.class,
                CloudBackupRecorder.class, SettingsBackupManagerHelper.class, CloudUtils.Device.class}) {
            for (Field f : c.getDeclaredFields()) {
                int m = f.getModifiers();
                if (Modifier.isStatic(m) && !Modifier.isFinal(m) && !f.getType().isPrimitive() && f.getType() != Object.class) {
                    f.setAccessible(true);
                    f.set(null, null);
                }
            }
        }
        DONE.clear();
        if (wipe) {
            String[] prefs = new File(context.getDataDir(), "shared_prefs").list();
            for (String name : prefs == null ? new String[0] : prefs) {
                context.getSharedPreferences(name.replace(".xml", ""), 0).edit().clear().commit();
            }
            try (java.util.stream.Stream<java.nio.file.Path> files = Files.walk(context.getFilesDir().toPath())) {
                files.sorted(Collections.reverseOrder()).map(java.nio.file.Path::toFile).forEach(File::delete);
            }
        }
    }
}
