package com.miui.cloudbackup;

import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Application;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.Signature;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.net.ConnectivityManager;
import android.net.InterfaceConfiguration;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.INetworkManagementService;
import android.os.IInterface;
import android.os.Looper;
import android.os.ParcelFileDescriptor;
import android.os.Process;
import android.os.RemoteException;
import android.os.ResultReceiver;
import android.provider.Settings;

import cloudserver.CloudServer;

import com.android.internal.os.IResultReceiver;

import com.miui.cloudservice.CloudBackupInfoProvider;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Proxy;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.Set;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowServiceManager;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.util.ReflectionHelpers;

/**
 * The host's part under Robolectric, for the tests and the start: the cloud server stand-in, a signed-in account,
 * the cloud service app's provider, the device's wlan0 address (network_management), Wi-Fi, installed apps and the
 * launcher, which answers the app's HomeBackUp request with its data files.
 */
public final class Host {
    public static final String LAUNCHER = "com.miui.home";
    private static final Set<Intent> ANSWERED = Collections.newSetFromMap(new IdentityHashMap<>());

    private Host() {
    }

    /** Starts the server stand-in on loopback with its data in dir and points the app's transport at it. */
    public static CloudServer startServer(File dir) throws IOException {
        CloudServer server = CloudServer.start(dir);
        System.setProperty("cloudbackup.server", server.baseUrl());
        return server;
    }

    /**
     * A provisioned device on Wi-Fi with this wlan0 address, mounted storage with free space, the cloud service
     * app's provider and an account.
     */
    public static void device(Context context, String mac, String account) {
        Settings.Global.putInt(context.getContentResolver(), Settings.Global.DEVICE_PROVISIONED, 1);
        Robolectric.setupContentProvider(CloudBackupInfoProvider.class, "com.miui.micloud");
        InterfaceConfiguration config = new InterfaceConfiguration();
        config.setHardwareAddress(mac);
        ShadowServiceManager.addBinderService("network_management", INetworkManagementService.class,
                (IInterface) Proxy.newProxyInstance(Host.class.getClassLoader(),
                        new Class<?>[] {INetworkManagementService.class}, (proxy, method, args) ->
                                method.getName().equals("getInterfaceConfig") && "wlan0".equals(args[0]) ? config : null));
        NetworkInfo wifi = ShadowNetworkInfo.newInstance(
                NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED);
        shadowOf(context.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(wifi);
        context.sendStickyBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION)
                .putExtra(ConnectivityManager.EXTRA_NETWORK_INFO, wifi));
        ShadowEnvironment.setExternalStorageState(android.os.Environment.MEDIA_MOUNTED);
        ShadowStatFs.registerStats(context.getExternalCacheDir(), 100000, 100000, 100000);
        if (account != null) {
            AccountManager.get(context).addAccountExplicitly(new Account(account, "com.xiaomi"), null, null);
        }
    }

    /** Robolectric does not create a service that is bound: creates it and hands its binder to bindService. */
    public static <T extends Service> T bindable(Context context, Class<T> cls) {
        T service = Robolectric.buildService(cls).create().get();
        Intent intent = new Intent(context, cls);
        shadowOf((Application) context.getApplicationContext()).setComponentNameAndServiceForBindServiceForIntent(
                intent, new ComponentName(context, cls), service.onBind(intent));
        return service;
    }

    /** Installs an app with an icon and an APK that holds the given content; a system app when flags say so. */
    public static File installApp(Context context, String pkg, String label, String apkContent, int flags) throws IOException {
        File apk = new File(context.getDir("host_apks", 0), pkg + ".apk");
        Files.write(apk.toPath(), apkContent.getBytes(StandardCharsets.UTF_8));
        PackageInfo info = new PackageInfo();
        info.packageName = pkg;
        info.versionName = "1.0";
        info.versionCode = 1;
        info.signatures = new Signature[] {new Signature(pkg.getBytes(StandardCharsets.UTF_8))};
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = pkg;
        info.applicationInfo.nonLocalizedLabel = label;
        info.applicationInfo.sourceDir = apk.getPath();
        info.applicationInfo.flags = flags;
        shadowOf(context.getPackageManager()).installPackage(info);
        Bitmap icon = Bitmap.createBitmap(48, 48, Bitmap.Config.ARGB_8888);
        icon.eraseColor(Color.rgb(pkg.hashCode() & 0xff, 128, 64));
        shadowOf(context.getPackageManager()).setApplicationIcon(pkg, new BitmapDrawable(context.getResources(), icon));
        return apk;
    }

    /** Installs the launcher with its HomeBackUp and HomeRestore services. */
    public static void installLauncher(Context context) throws IOException {
        installApp(context, LAUNCHER, "Launcher", "launcher apk", ApplicationInfo.FLAG_SYSTEM);
        for (String action : new String[] {"HomeBackUp", "HomeRestore"}) {
            ComponentName service = new ComponentName(LAUNCHER, LAUNCHER + "." + action);
            shadowOf(context.getPackageManager()).addServiceIfNotPresent(service);
            shadowOf(context.getPackageManager()).addIntentFilterForService(service, new IntentFilter(action));
        }
    }

    /**
     * Runs the main looper until done or the timeout, answering each HomeBackUp request the app started as the
     * launcher does: its layout files as file descriptors to the request's ResultReceiver.
     */
    public static boolean runUntil(Context context, BooleanSupplier done, long timeoutMillis) throws Exception {
        long end = System.nanoTime() / 1000000 + timeoutMillis;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            for (Intent request : shadowOf((Application) context.getApplicationContext()).getAllStartedServices()) {
                if ("HomeBackUp".equals(request.getAction()) && LAUNCHER.equals(request.getPackage())
                        && ANSWERED.add(request)) {
                    answerHomeBackUp(context, request);
                }
            }
            if (done.getAsBoolean()) {
                return true;
            }
            if (System.nanoTime() / 1000000 > end) {
                return false;
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                return false;
            }
        }
    }

    private static void answerHomeBackUp(Context context, Intent request) throws Exception {
        File dir = context.getDir("host_launcher", 0);
        ArrayList<Bundle> files = new ArrayList<>();
        for (String name : new String[] {"launcher.db", "launcher_screens.xml"}) {
            File file = new File(dir, name);
            Files.write(file.toPath(), ("launcher data " + name).getBytes(StandardCharsets.UTF_8));
            Bundle info = new Bundle();
            info.putString("fileName", name);
            info.putParcelable("parcelFileDescriptor", ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY));
            files.add(info);
        }
        Bundle result = new Bundle();
        result.putBoolean("result", true);
        result.putParcelableArrayList("backupFileInfos", files);
        send(request.getParcelableExtra("CloudAppBackupIntentServiceReceiver"), 0, result);
    }

    /** Delivers a broadcast to the receiver as the platform does, naming the package that sent it. */
    public static void deliver(Context context, BroadcastReceiver receiver, Intent intent, String senderPackage) {
        receiver.setPendingResult(new BroadcastReceiver.PendingResult(0, null, null, 0, false, false, false, null,
                0, 0, Process.INVALID_UID, senderPackage));
        receiver.onReceive(context, intent);
    }

    /**
     * Answers a ResultReceiver that came from the app through a parcel, over its binder as another process does
     * (Robolectric's ResultReceiver.send would run the unparcelled copy's own onReceiveResult instead).
     */
    public static void send(ResultReceiver receiver, int resultCode, Bundle resultData) throws RemoteException {
        ((IResultReceiver) ReflectionHelpers.getField(receiver, "mReceiver")).send(resultCode, resultData);
    }
}
