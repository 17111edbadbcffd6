package com.miui.cloudbackup;

import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Application;
import android.app.DownloadManager;
import android.app.Service;
import android.app.usage.StorageStats;
import android.app.usage.StorageStatsManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.IntentSender;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageInstaller;
import android.content.pm.ResolveInfo;
import android.content.pm.Signature;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.net.ConnectivityManager;
import android.net.InterfaceConfiguration;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.BatteryManager;
import android.os.Bundle;
import android.os.IInterface;
import android.os.INetworkManagementService;
import android.os.Looper;
import android.os.ParcelFileDescriptor;
import android.os.Process;
import android.os.RemoteException;
import android.os.ResultReceiver;
import android.os.storage.StorageManager;
import android.provider.Settings;
import android.system.Os;
import android.system.StructStatVfs;

import cloudserver.CloudServer;

import com.android.internal.os.IResultReceiver;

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
import com.miui.cloudbackup.infos.appdata.AppDataRegion;
import com.miui.cloudbackup.network.TransportService;
import com.miui.cloudbackup.recorder.CloudBackupRecorder;
import com.miui.cloudbackup.state.StateHolder;
import com.miui.cloudbackup.task.CloudTaskManager;
import com.miui.cloudbackup.utils.CloudUtils;
import com.miui.cloudbackup.utils.FidSignatureManager;
import com.miui.cloudservice.CloudBackupInfoProvider;

import home.IHomeService;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.lang.reflect.Proxy;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;
import java.util.stream.Stream;

import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowDownloadManager;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowInstrumentation;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowPackageInstaller;
import org.robolectric.shadows.ShadowServiceManager;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.util.ReflectionHelpers;

/**
 * The host's part under Robolectric, for the tests and the start: the cloud server stand-in, a signed-in account,
 * the cloud service app's provider, the device's wlan0 address (network_management), Wi-Fi, installed apps, the
 * launcher (answering HomeBackUp and HomeRestore, then telling the app that its progress icons are ready and asking
 * their progress), the platform delivering started intents to the app's own services, DownloadManager fetching
 * downloads, the package installer committing sessions, and a new app process for a second run in the same JVM.
 */
public final class Host {
    public static final String LAUNCHER = "com.miui.home";
    private static final String SETTINGS = "com.android.settings";
    private static final String ACTION_BACKUP_SETTINGS = "com.xiaomi.settingsdk.backup.BACKUP_SETTINGS";
    private static final String ACTION_RESTORE_SETTINGS = "com.xiaomi.settingsdk.backup.RESTORE_SETTINGS";
    private static final Set<Object> DONE = Collections.newSetFromMap(new IdentityHashMap<>());
    private static final Map<String, Service> SERVICES = new HashMap<>();
    private static Context servicesOf;
    /** Packages the launcher shows a progress icon for, from the app's APPLICATION_PROGRESS_UPDATE broadcasts. */
    public static final Set<String> PROGRESS_ICONS = Collections.synchronizedSet(new TreeSet<>());
    /** What the host does for the app, line by line; the start prints it. */
    public static Consumer<String> trace = line -> { };

    private Host() {
    }

    /** Starts the server stand-in on loopback with its data in dir and points the app's transport at it. */
    public static CloudServer startServer(File dir) throws IOException {
        CloudServer server = CloudServer.start(dir);
        System.setProperty("cloudbackup.server", server.baseUrl());
        return server;
    }

    /**
     * A provisioned device on Wi-Fi with this wlan0 address, a battery at 31 degrees, mounted storage with free
     * space, the cloud service app's provider and an account.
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
        context.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED).putExtra(BatteryManager.EXTRA_TEMPERATURE, 310));
        ShadowEnvironment.setExternalStorageState(android.os.Environment.MEDIA_MOUNTED);
        ShadowStatFs.registerStats(context.getExternalCacheDir(), 100000, 100000, 100000);
        if (account != null) {
            // As the account host keeps it: the encrypted user id and the device-info service's token ("token,secret").
            Account signedIn = new Account(account, "com.xiaomi");
            AccountManager.get(context).addAccountExplicitly(signedIn, null, null);
            AccountManager.get(context).setUserData(signedIn, "encrypted_user_id", "enc-" + account);
            AccountManager.get(context).setAuthToken(signedIn, "deviceinfo", "token-" + account + ",secret-" + account);
        }
    }

    /** Robolectric does not create a service that is bound: creates it and hands its binder to bindService. */
    public static <T extends Service> T bindable(Context context, Class<T> cls) {
        T service = Robolectric.buildService(cls).create().get();
        services(context).put(cls.getName(), service);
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

    /**
     * Gives the app a data folder where the app data region INTERNAL finds it: a file of largeSize bytes and 40
     * small files in two sub folders, and tells storage stats its size (the cloud backup app's own data counts 0).
     * Returns the folder.
     */
    public static File appData(Context context, String pkg, long largeSize) throws IOException {
        File dir = AppDataRegion.INTERNAL.resolveDir(context, pkg);
        long size = 0;
        for (int i = 0; i < 40; i++) {
            File small = new File(dir, (i % 2 == 0 ? "files/msg/" : "shared_prefs/") + "item" + i + ".dat");
            small.getParentFile().mkdirs();
            Files.write(small.toPath(), ("content of " + pkg + " item " + i).getBytes(StandardCharsets.UTF_8));
            size += small.length();
        }
        File large = new File(dir, "databases/EnMicroMsg.db");
        large.getParentFile().mkdirs();
        try (java.io.RandomAccessFile file = new java.io.RandomAccessFile(large, "rw")) {
            byte[] block = new byte[1 << 20];
            for (long written = 0; written < largeSize; written += block.length) {
                Arrays.fill(block, (byte) (written >> 20));
                file.write(block, 0, (int) Math.min(block.length, largeSize - written));
            }
        }
        StorageStatsManager stats = context.getSystemService(StorageStatsManager.class);
        shadowOf(stats).addStorageStats(StorageManager.UUID_DEFAULT, pkg, Process.myUserHandle(),
                storageStats(size + largeSize));
        shadowOf(stats).addStorageStats(StorageManager.UUID_DEFAULT, context.getPackageName(), Process.myUserHandle(),
                storageStats(0));
        return dir;
    }

    private static StorageStats storageStats(long dataBytes) {
        StorageStats stats = new StorageStats();
        stats.dataBytes = dataBytes;
        return stats;
    }

    /** Gives the installed apps a launcher activity, so that the launcher shows their icons. */
    public static void launcherIcons(Context context, String... pkgs) {
        for (String pkg : pkgs) {
            ComponentName main = new ComponentName(pkg, pkg + ".Main");
            IntentFilter filter = new IntentFilter(Intent.ACTION_MAIN);
            filter.addCategory(Intent.CATEGORY_LAUNCHER);
            shadowOf(context.getPackageManager()).addActivityIfNotPresent(main);
            shadowOf(context.getPackageManager()).addIntentFilterForActivity(main, filter);
        }
    }

    /**
     * Installs the launcher with its HomeBackUp and HomeRestore services (started with a ResultReceiver, or bound
     * as IHomeService) and its progress icons.
     */
    public static void installLauncher(final Context context) throws IOException {
        installApp(context, LAUNCHER, "Launcher", "launcher apk", ApplicationInfo.FLAG_SYSTEM);
        IHomeService.Stub home = new IHomeService.Stub() {
            @Override
            public List queryItems() {
                return homeFiles(context);
            }

            @Override
            public void saveItems(List items, List folders) {
                trace.accept("launcher restores its layout from " + items + " and icons " + folders);
            }
        };
        for (String action : new String[] {"HomeBackUp", "HomeRestore"}) {
            ComponentName service = new ComponentName(LAUNCHER, LAUNCHER + "." + action);
            shadowOf(context.getPackageManager()).addServiceIfNotPresent(service);
            shadowOf(context.getPackageManager()).addIntentFilterForService(service, new IntentFilter(action));
            shadowOf((Application) context.getApplicationContext()).setComponentNameAndServiceForBindServiceForIntent(
                    new Intent(action).setPackage(LAUNCHER), service, home);
        }
        Robolectric.buildContentProvider(LauncherProvider.class).create(LAUNCHER + ".launcher.settings");
        context.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context c, Intent intent) {
                Object key = intent.getExtras() == null ? null : intent.getExtras().get("android.intent.extra.update_progress_key");
                int[] status = intent.getIntArrayExtra("android.intent.extra.update_progress_status");
                if (key instanceof String[] || key instanceof String) {
                    List<String> pkgs = key instanceof String ? List.of((String) key) : Arrays.asList((String[]) key);
                    PROGRESS_ICONS.addAll(pkgs);
                    trace.accept("launcher got progress " + pkgs + (status == null ? "" : " status " + Arrays.toString(status)));
                }
            }
        }, new IntentFilter("android.intent.action.APPLICATION_PROGRESS_UPDATE"));
    }

    /** The launcher's screens (one at first) and items (favorites), as its provider keeps them. */
    public static class LauncherProvider extends ContentProvider {
        private SQLiteDatabase mDb;

        @Override
        public boolean onCreate() {
            mDb = SQLiteDatabase.create(null);
            mDb.execSQL("CREATE TABLE screens (_id INTEGER PRIMARY KEY, screenOrder INTEGER)");
            mDb.execSQL("INSERT INTO screens VALUES (1, 0)");
            mDb.execSQL("CREATE TABLE favorites (_id INTEGER PRIMARY KEY, iconPackage TEXT, container INTEGER, itemType INTEGER,"
                    + " screen INTEGER, cellX INTEGER, cellY INTEGER)");
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder) {
            return mDb.query(uri.getLastPathSegment(), projection, selection, args, null, null, sortOrder);
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return ContentUris.withAppendedId(uri, mDb.insert(uri.getLastPathSegment(), null, values));
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }

    /** Installs the settings app, whose settings-backup service hands over some system settings and takes them back. */
    public static void installSettings(Context context) throws IOException {
        installApp(context, SETTINGS, "Settings", "settings apk", ApplicationInfo.FLAG_SYSTEM);
        ComponentName service = new ComponentName(SETTINGS, SETTINGS + ".BackupSettingsService");
        shadowOf(context.getPackageManager()).addServiceIfNotPresent(service);
        shadowOf(context.getPackageManager()).addIntentFilterForService(service, new IntentFilter(ACTION_BACKUP_SETTINGS));
    }

    /** The user taps the launcher's progress icon of this package: the launcher tells the app. */
    public static void clickIcon(Context context, String pkg) {
        trace.accept("launcher sends com.miui.home.action.on_click for " + pkg);
        context.sendBroadcast(new Intent("com.miui.home.action.on_click").putExtra("android.intent.extra.update_progress_key", pkg));
    }

    /** Runs the main looper and the host's part (see {@link #serve}) until done or the timeout. */
    public static boolean runUntil(Context context, BooleanSupplier done, long timeoutMillis) throws Exception {
        long end = System.nanoTime() / 1000000 + timeoutMillis;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            serve(context);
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

    /**
     * One round of the host's work: the launcher answers each HomeBackUp request with its layout files as file
     * descriptors and each HomeRestore request with success; started as the home screen, it sends
     * launcher_progress_manager_ready and asks the progress of its icons; an intent started for one of the app's own services reaches that service
     * (created when it does not run); pending downloads are fetched; committed install sessions are installed.
     */
    private static void serve(Context context) throws Exception {
        Application app = (Application) context.getApplicationContext();
        for (Intent request : shadowOf(app).getAllStartedServices()) {
            if (!DONE.add(request)) {
                continue;
            }
            // A started request carries its receiver; a bound one is answered through IHomeService.
            boolean started = LAUNCHER.equals(request.getPackage()) && request.hasExtra("CloudAppBackupIntentServiceReceiver");
            if (started) {
                trace.accept("launcher answers " + request.getAction());
            }
            if ("HomeBackUp".equals(request.getAction()) && started) {
                answerHomeBackUp(context, request);
            } else if (ACTION_BACKUP_SETTINGS.equals(request.getAction()) && SETTINGS.equals(request.getPackage())) {
                Bundle result = new Bundle();
                result.putString("settings", new JSONObject().put(Settings.System.SCREEN_OFF_TIMEOUT,
                        Settings.System.getInt(context.getContentResolver(), Settings.System.SCREEN_OFF_TIMEOUT, 30000)).toString());
                trace.accept("settings app hands over " + result.getString("settings"));
                send(request.getParcelableExtra("result_receiver"), 0, result);
            } else if (ACTION_RESTORE_SETTINGS.equals(request.getAction()) && SETTINGS.equals(request.getPackage())) {
                JSONObject settings = new JSONObject(request.getStringExtra("settings"));
                Settings.System.putInt(context.getContentResolver(), Settings.System.SCREEN_OFF_TIMEOUT,
                        settings.getInt(Settings.System.SCREEN_OFF_TIMEOUT));
                trace.accept("settings app takes back " + settings);
                send(request.getParcelableExtra("result_receiver"), 0, new Bundle());
            } else if ("HomeRestore".equals(request.getAction()) && started) {
                Bundle result = new Bundle();
                result.putBoolean("result", true);
                send(request.getParcelableExtra("CloudAppBackupIntentServiceReceiver"), 0, result);
            }
            ResolveInfo target = app.getPackageManager().resolveService(request, 0);
            if (target != null && app.getPackageName().equals(target.serviceInfo.packageName)) {
                Map<String, Service> running = services(app);
                Service service = running.get(target.serviceInfo.name);
                if (service == null) {
                    service = Robolectric.buildService(Class.forName(target.serviceInfo.name).asSubclass(Service.class)).create().get();
                    running.put(target.serviceInfo.name, service);
                }
                trace.accept("system delivers " + request + " to " + target.serviceInfo.name);
                service.onStartCommand(request, 0, 1);
            }
        }
        List<Intent> activities = ReflectionHelpers.getField(Shadow.extract(ShadowInstrumentation.getInstrumentation()), "startedActivities");
        for (Intent home : new ArrayList<>(activities)) {
            if (home.hasCategory(Intent.CATEGORY_HOME) && LAUNCHER.equals(home.getPackage()) && DONE.add(home)) {
                for (String action : new String[] {"launcher_progress_manager_ready", "android.intent.action.APPLICATION_PROGRESS_QUERY"}) {
                    trace.accept("launcher comes up, sends " + action);
                    context.sendBroadcast(new Intent(action));
                }
            }
        }
        Map<Long, DownloadManager.Request> downloads = ReflectionHelpers.getStaticField(ShadowDownloadManager.class, "requestMap");
        for (DownloadManager.Request r : new ArrayList<>(downloads.values())) {
            ShadowDownloadManager.ShadowRequest request = shadowOf(r);
            if (request.getStatus() == DownloadManager.STATUS_PENDING) {
                File dest = new File(request.getDestination().getPath());
                try (InputStream in = new URL(request.getUri().toString()).openStream()) {
                    Files.copy(in, dest.toPath(), StandardCopyOption.REPLACE_EXISTING);
                }
                request.setBytesSoFar(dest.length());
                request.setTotalSize(dest.length());
                request.setStatus(DownloadManager.STATUS_SUCCESSFUL);
                trace.accept("download manager fetched " + request.getUri());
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
                trace.accept("installer installed " + info.packageName);
                status.sendIntent(app, 0, new Intent().putExtra(PackageInstaller.EXTRA_STATUS,
                        PackageInstaller.STATUS_SUCCESS), null, null);
            }
        }
    }

    /** The app's running services; a new test's application has none yet. */
    private static Map<String, Service> services(Context context) {
        if (servicesOf != context.getApplicationContext()) {
            servicesOf = context.getApplicationContext();
            SERVICES.clear();
        }
        return SERVICES;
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

    /** The device's file systems: statvfs of a path tells the free space there, as the kernel does. */
    @Implements(Os.class)
    public static class DeviceStorage {
        @Implementation
        protected static StructStatVfs statvfs(String path) {
            File file = new File(path);
            long block = 4096;
            return new StructStatVfs(block, block, file.getTotalSpace() / block, file.getFreeSpace() / block,
                    file.getUsableSpace() / block, 0, 0, 0, 0, 0, 255);
        }
    }

    /** A new app process: the app's singletons are gone. With wipe, the device's app data goes too (a new device). */
    public static void newProcess(Context context, boolean wipe) throws Exception {
        for (Class<?> c : new Class<?>[] {CloudDataCenter.class, UdidManager.class, MetadataManager.class,
                CloudBackupManager.class, EventHandler.class, IconManager.class, ApkManager.class, LocalAppManager.class,
                CloudTaskManager.class, StateHolder.class, TransportService.class, CloudMarketHelper.class,
                CloudBackupRecorder.class, SettingsBackupManagerHelper.class, CloudUtils.Device.class,
                FidSignatureManager.class}) {
            for (Field f : c.getDeclaredFields()) {
                int m = f.getModifiers();
                if (Modifier.isStatic(m) && !Modifier.isFinal(m) && !f.getType().isPrimitive() && f.getType() != Object.class) {
                    f.setAccessible(true);
                    f.set(null, null);
                }
            }
        }
        DONE.clear();
        SERVICES.clear();
        PROGRESS_ICONS.clear();
        if (wipe) {
            String[] prefs = new File(context.getDataDir(), "shared_prefs").list();
            for (String name : prefs == null ? new String[0] : prefs) {
                context.getSharedPreferences(name.replace(".xml", ""), 0).edit().clear().commit();
            }
            try (Stream<Path> files = Files.walk(context.getFilesDir().toPath())) {
                files.sorted(Collections.reverseOrder()).map(Path::toFile).forEach(File::delete);
            }
        }
    }

    private static void answerHomeBackUp(Context context, Intent request) throws Exception {
        Bundle result = new Bundle();
        result.putBoolean("result", true);
        result.putParcelableArrayList("backupFileInfos", homeFiles(context));
        send(request.getParcelableExtra("CloudAppBackupIntentServiceReceiver"), 0, result);
    }

    /** The launcher's layout files, each as its name and a file descriptor. */
    private static ArrayList<Bundle> homeFiles(Context context) {
        File dir = context.getDir("host_launcher", 0);
        ArrayList<Bundle> files = new ArrayList<>();
        for (String name : new String[] {"launcher.db", "launcher_screens.xml"}) {
            File file = new File(dir, name);
            try {
                Files.write(file.toPath(), ("launcher data " + name).getBytes(StandardCharsets.UTF_8));
                Bundle info = new Bundle();
                info.putString("fileName", name);
                info.putParcelable("parcelFileDescriptor", ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY));
                files.add(info);
            } catch (IOException e) {
                throw new IllegalStateException(e);
            }
        }
        return files;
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
