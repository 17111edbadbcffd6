/*
 * Drives the app end to end: prepares the simulated host, starts one component chosen by system
 * properties, replays taps, can run a scheduled job, and then prints what a user would see.
 * Control goes from start to launch or runJob, then to tap for each text, then to show. Each
 * launch, job and tap ends with idle, which waits until background tasks end and the visible text
 * stops changing. Two fields are shared between steps: screen, the current activity, which tap
 * replaces when a tap opens one of the app's own activities, and installed, the package list from
 * before launch, which show compares against.
 */
package com.miui.cloudbackup;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.Service;
import android.app.job.JobInfo;
import android.app.job.JobParameters;
import android.app.job.JobScheduler;
import android.app.job.JobService;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.ContentProvider;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.ShortcutInfo;
import android.content.pm.ShortcutManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.provider.Settings;
import android.service.notification.StatusBarNotification;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Checkable;
import android.widget.TextView;
import android.widget.Toast;

import cloudserver.CloudServer;

import com.miui.cloudbackup.service.CloudBackupService;
import com.miui.cloudbackup.task.CloudTaskManager;

import core.LauncherProgressProvider;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.TreeSet;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowJobService;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

/**
 * The app's start under Robolectric. It does the host's part through {@link Host} (cloud server stand-in on
 * loopback, the device with an account, apps and the launcher) and agrees the clauses, then starts what the properties name
 * and prints what a person would see. Properties: start.component (class, default the main
 * screen; an activity, service, receiver or provider), start.action, start.extras (k=v,...),
 * start.call and start.arg (provider call), start.job (run a scheduled job by id), start.tap
 * (texts to tap, separated by ';'; a package name that the launcher shows a progress icon for taps that icon),
 * start.account (account name), start.device=new (another wlan0 address, the sample apps not installed).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = {Host.PendingDownloads.class, Host.HeldSession.class, Host.DeviceStorage.class})
public class Start {
    private final Application app = RuntimeEnvironment.getApplication();
    // Defaults to "10001"; the same name goes to Host.device and is the argument of the status
    // call in show.
    private final String account = System.getProperty("start.account", "10001");
    // The activity that tap searches and show prints; it stays null when the started component is
    // not an activity or only a job ran, and then only dialogs are searched and drawn.
    private Activity screen;
    // Package names captured before launch; show removes them from the current list to report what
    // the run added.
    private List<String> installed;

    @Test
    public void start() throws Exception {
        // The server is started before anything else and stopped in the finally, so it is shut
        // down even when a tap fails with an AssertionError.
        CloudServer server = Host.startServer(new File("target/cloud-server-data"));
        try {
            // Host events are printed with the same "== " prefix as the rest of the output.
            Host.trace = line -> System.out.println("== " + line);
            // Only the exact value "new" selects the second device identifier; any other or absent
            // value keeps the first.
            boolean newDevice = "new".equals(System.getProperty("start.device"));
            Host.device(app, newDevice ? "02:00:00:00:00:02" : "02:00:00:00:00:01", account);
            Settings.Secure.putInt(app.getContentResolver(), "clause_agreed", 1);
            // On a new device, no sample apps, launcher icons or app data are set up.
            if (!newDevice) {
                Host.installApp(app, "com.example.notes", "Notes", "notes apk", 0);
                Host.installApp(app, "com.example.maps", "Maps", "maps apk", 0);
                Host.installApp(app, "com.tencent.mm", "WeChat", "wechat apk", 0);
                Host.launcherIcons(app, "com.example.notes", "com.example.maps", "com.tencent.mm");
                // 3 << 20 is 3 × 1,048,576 = 3,145,728 bytes, that is 3 MB of data for that
                // package.
                Host.appData(app, "com.tencent.mm", 3 << 20);
            }
            // The launcher and settings are installed on both device kinds.
            Host.installLauncher(app);
            Host.installSettings(app);
            // Captured before idle and launch, so packages the app installs during its own startup
            // count as installed during the run.
            installed = packages();
            // Lets the app's deferred startup run first, so jobs it schedules at start appear in
            // the printed list.
            idle();
            List<Integer> jobs = new ArrayList<>();
            for (JobInfo job : app.getSystemService(JobScheduler.class).getAllPendingJobs()) {
                jobs.add(job.getId());
            }
            System.out.println("== app " + app.getClass().getSimpleName() + " created, scheduled jobs " + jobs);
            launch();
            // An empty start.tap splits into one empty string, and the isEmpty check skips it,
            // just as it skips an empty segment in "a;;b".
            for (String text : System.getProperty("start.tap", "").split(";")) {
                if (!text.isEmpty()) {
                    tap(text);
                }
            }
            // A job given together with a component runs here, after the taps; a job given alone
            // already ran in launch.
            if (System.getProperty("start.job") != null && System.getProperty("start.component") != null) {
                runJob(System.getProperty("start.job"));
            }
            show();
        } finally {
            server.stop();
        }
    }

    /** A job alone runs at once; with a component it runs after the taps. */
    private void launch() throws Exception {
        String job = System.getProperty("start.job");
        // Without a component, no activity is built, so screen stays null and show prints no
        // screen.
        if (job != null && System.getProperty("start.component") == null) {
            runJob(job);
            return;
        }
        launchComponent();
    }

    private void runJob(String job) throws Exception {
        // A non-numeric start.job throws NumberFormatException; an id with no pending job fails
        // with AssertionError.
        JobInfo info = app.getSystemService(JobScheduler.class).getPendingJob(Integer.parseInt(job));
        if (info == null) {
            throw new AssertionError("no job " + job + " is scheduled");
        }
        // The service class comes from the job's component name, and the service is created
        // directly so onStartJob can be called without the scheduler; a class that is not a
        // JobService fails the cast.
        JobService service = (JobService) Robolectric.buildService(
                Class.forName(info.getService().getClassName()).asSubclass(Service.class)).create().get();
        // JobParameters has no public constructor, so it is built by reflection. The argument list
        // has to match the constructor of the Android level the run uses; only the job id and its
        // extras are real, and the rest are null, zero or false.
        JobParameters params = ReflectionHelpers.callConstructor(JobParameters.class,
                ClassParameter.from(IBinder.class, null), ClassParameter.from(String.class, null),
                ClassParameter.from(int.class, info.getId()), ClassParameter.from(android.os.PersistableBundle.class, info.getExtras()),
                ClassParameter.from(Bundle.class, new Bundle()), ClassParameter.from(android.content.ClipData.class, null),
                ClassParameter.from(int.class, 0), ClassParameter.from(boolean.class, false),
                ClassParameter.from(boolean.class, false), ClassParameter.from(boolean.class, false),
                ClassParameter.from(android.net.Uri[].class, null), ClassParameter.from(String[].class, null),
                ClassParameter.from(android.net.Network.class, null));
        // The printed boolean is onStartJob's result; true means the service says work continues
        // after it returns.
        System.out.println("== job " + job + " " + info.getService().getShortClassName() + " onStartJob: " + service.onStartJob(params));
        // Idling first lets work the job started finish before the shadow's finished and
        // reschedule flags are read.
        idle();
        ShadowJobService shadow = Shadow.extract(service);
        System.out.println("== job finished " + shadow.getIsJobFinished() + ", reschedule " + shadow.getIsRescheduleNeeded());
    }

    private void launchComponent() throws Exception {
        // A leading dot is resolved against the app package, so ".ui.CloudBackupDetailActivity"
        // becomes com.miui.cloudbackup.ui.CloudBackupDetailActivity.
        String name = System.getProperty("start.component", ".ui.CloudBackupDetailActivity");
        Class<?> cls = Class.forName(name.startsWith(".") ? "com.miui.cloudbackup" + name : name);
        // When start.action is unset, setAction gets null and the intent carries no action.
        Intent intent = new Intent(app, cls).setAction(System.getProperty("start.action"));
        // Pairs are typed by their value: "force=true,id=42,name=x" gives boolean true, int 42 and
        // String "x". A pair without '=' is ignored.
        for (String pair : System.getProperty("start.extras", "").split(",")) {
            if (pair.contains("=")) {
                // Only the first '=' splits the pair, so "k=a=b" gives key "k" and value "a=b".
                String key = pair.substring(0, pair.indexOf('=')), value = pair.substring(pair.indexOf('=') + 1);
                if (value.equals("true") || value.equals("false")) {
                    intent.putExtra(key, Boolean.parseBoolean(value));
                } else if (value.matches("-?\\d{1,9}")) {
                    intent.putExtra(key, Integer.parseInt(value));
                } else {
                    intent.putExtra(key, value);
                }
            }
        }
        if (Activity.class.isAssignableFrom(cls)) {
            // The screens bind CloudBackupService; the system creates it for them.
            Host.bindable(app, CloudBackupService.class);
            // setup() takes the activity through create, start, post-create, resume and making it
            // visible.
            screen = Robolectric.buildActivity(cls.asSubclass(Activity.class), intent).setup().get();
        } else if (Service.class.isAssignableFrom(cls)) {
            System.out.println("== start service " + intent);
            // startCommand receives flags 0 and start id 1.
            Robolectric.buildService(cls.asSubclass(Service.class), intent).create().startCommand(0, 1);
        } else if (BroadcastReceiver.class.isAssignableFrom(cls)) {
            System.out.println("== broadcast " + intent);
            app.sendBroadcast(intent);
        } else if (ContentProvider.class.isAssignableFrom(cls)) {
            // The authority comes from the manifest's provider info. The method and argument come
            // from start.call and start.arg, and the extras from the intent, which are null when
            // none were given.
            String authority = app.getPackageManager().getProviderInfo(new ComponentName(app, cls), 0).authority;
            Bundle extras = intent.getExtras();
            System.out.println("== call " + authority + ": " + app.getContentResolver().call(
                    android.net.Uri.parse("content://" + authority), System.getProperty("start.call"),
                    System.getProperty("start.arg"), extras));
        }
        idle();
    }

    /** Taps the shown view with this text (dialogs first), then follows into an activity it started. */
    private void tap(String text) throws Exception {
        // Showing dialogs are each inserted at the front, which reverses their listed order, and
        // the activity window goes last; the first root with a match wins.
        List<View> roots = new ArrayList<>();
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            if (dialog.isShowing()) {
                roots.add(0, dialog.getWindow().getDecorView());
            }
        }
        if (screen != null) {
            roots.add(screen.getWindow().getDecorView());
        }
        View view = null;
        for (int i = 0; i < roots.size() && view == null; i++) {
            view = find(roots.get(i), text);
        }
        // The text is treated as a package with a launcher progress icon only when no shown view
        // matches it.
        if (view == null && Host.PROGRESS_ICONS.contains(text)) {
            Host.clickIcon(app, text);
            idle();
            return;
        }
        if (view == null) {
            throw new AssertionError("no view shows \"" + text + "\"");
        }
        // Rows of a list are clicked through their list; other views through their clickable parent.
        while (!view.isClickable() && view.getParent() instanceof View && !(view.getParent() instanceof AdapterView)) {
            view = (View) view.getParent();
        }
        // A disabled view is still clicked; the note only marks it in the output.
        System.out.println("== tap \"" + text + "\"" + (view.isEnabled() ? "" : " (disabled)"));
        if (view.getParent() instanceof AdapterView) {
            AdapterView<?> list = (AdapterView<?>) view.getParent();
            // Position and id come from the list, so the item-click listener gets the same
            // arguments as for a real tap on that row.
            int position = list.getPositionForView(view);
            list.performItemClick(view, position, list.getItemIdAtPosition(position));
        } else {
            view.performClick();
        }
        idle();
        // Only the first started intent is taken here; any later ones are left for show to print.
        Intent next = shadowOf(app).getNextStartedActivity();
        if (next != null) {
            System.out.println("== started activity " + next);
            // Only activities of the app's own package become the new screen; others are just
            // printed, and screen keeps the previous activity.
            if (next.getComponent() != null && app.getPackageName().equals(next.getComponent().getPackageName())) {
                screen = Robolectric.buildActivity(Class.forName(next.getComponent().getClassName())
                        .asSubclass(Activity.class), next).setup().get();
                idle();
            }
        }
    }

    /** The first shown view with this text, or null (the restore tests find their taps so too). */
    public static View find(View view, String text) {
        // isShown requires the view and all its ancestors to be visible, and contentEquals
        // compares the whole text exactly, case included; the search is depth-first in child
        // order.
        if (view instanceof TextView && view.isShown() && text.contentEquals(((TextView) view).getText())) {
            return view;
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            View found = find(((ViewGroup) view).getChildAt(i), text);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    // A view that is both Checkable and a TextView, such as a check box, prints its "[x]" or "[ ]"
    // line before its label. The indent is not deepened for children, so the output is flat.
    private static StringBuilder texts(View view, String indent, StringBuilder out) {
        if (view instanceof Checkable && view.isShown()) {
            out.append(indent).append(((Checkable) view).isChecked() ? "[x]" : "[ ]").append('\n');
        }
        if (view instanceof TextView && view.isShown() && ((TextView) view).getText().length() > 0) {
            out.append(indent).append(((TextView) view).getText()).append('\n');
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            texts(((ViewGroup) view).getChildAt(i), indent, out);
        }
        return out;
    }

    private void show() throws Exception {
        Bitmap bitmap = null;
        if (screen != null) {
            View decor = screen.getWindow().getDecorView();
            System.out.println("== screen " + screen.getClass().getSimpleName() + (screen.isFinishing() ? " (finished)" : ""));
            System.out.print(texts(decor, "   ", new StringBuilder()));
            // Math.max keeps both sizes at least 1, because a window that was never laid out
            // reports 0, and a bitmap cannot be created with zero size.
            bitmap = Bitmap.createBitmap(Math.max(decor.getWidth(), 1), Math.max(decor.getHeight(), 1), Bitmap.Config.ARGB_8888);
            decor.draw(new Canvas(bitmap));
        }
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            if (dialog.isShowing()) {
                View decor = dialog.getWindow().getDecorView();
                System.out.println("== dialog");
                System.out.print(texts(decor, "   ", new StringBuilder()));
                // Dialogs are drawn centred over the screen image. For example, an 800×400 dialog
                // over 1080×1920 is shifted by (140, 760). With no activity, dialogs are only
                // printed.
                if (bitmap != null) {
                    Canvas canvas = new Canvas(bitmap);
                    canvas.translate((bitmap.getWidth() - decor.getWidth()) / 2f, (bitmap.getHeight() - decor.getHeight()) / 2f);
                    decor.draw(canvas);
                }
            }
        }
        for (Toast toast : shadowOf(app).getShownToasts()) {
            // The toast text is read by reflection from the shadow's field named "text".
            System.out.println("== toast " + ReflectionHelpers.getField(Shadow.extract(toast), "text"));
        }
        for (StatusBarNotification shown : app.getSystemService(NotificationManager.class).getActiveNotifications()) {
            Notification n = shown.getNotification();
            System.out.println("== notification " + shown.getId() + " " + n.extras.getCharSequence(Notification.EXTRA_TITLE)
                    + " / " + n.extras.getCharSequence(Notification.EXTRA_TEXT));
        }
        // Drains every started-activity intent left after the taps.
        for (Intent i; (i = shadowOf(app).getNextStartedActivity()) != null; ) {
            System.out.println("== started activity " + i);
        }
        for (ShortcutInfo shortcut : app.getSystemService(ShortcutManager.class).getPinnedShortcuts()) {
            System.out.println("== pinned shortcut " + shortcut.getId() + " \"" + shortcut.getShortLabel() + "\"");
        }
        // The app's own provider is asked for the account's backup status, and the keys are sorted
        // through a TreeSet so the line reads the same across runs.
        Bundle status = app.getContentResolver().call(Uri.parse("content://com.miui.cloudbackup"),
                "get_cloud_backup_status_info", account, null);
        StringBuilder line = new StringBuilder("== backup status of " + account + ":");
        for (String key : new TreeSet<>(status.keySet())) {
            line.append(' ').append(key).append('=').append(status.get(key));
        }
        System.out.println(line);
        // packages() returns a fresh list, so removing the earlier names leaves only those added
        // during the run.
        List<String> now = packages();
        now.removeAll(installed);
        System.out.println("== installed during the run " + now);
        if (bitmap != null) {
            File png = new File("target/start/screen.png");
            png.getParentFile().mkdirs();
            try (FileOutputStream out = new FileOutputStream(png)) {
                // PNG is lossless, so the quality of 100 has no effect on the output.
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
            System.out.println("== png " + png.getAbsolutePath());
        }
    }

    /**
     * Robolectric runs idle handlers (the app's deferred init) only after a message. Then runs the host until the
     * background work is done and what the screen shows stays the same for a second.
     */
    private void idle() throws Exception {
        new Handler(Looper.getMainLooper()).post(() -> { });
        // One-element arrays let the lambda carry state between its calls, since captured locals
        // must be effectively final.
        String[] last = {null};
        long[] since = {0};
        Host.runUntil(app, () -> {
            CloudTaskManager tasks = CloudTaskManager.getInstance();
            // While an applist or restore task exists or the launcher shows progress, now is null,
            // which keeps resetting the timer and prevents stopping.
            String now = tasks != null && (tasks.taskExists("applist") || tasks.existRestoreTask())
                    || LauncherProgressProvider.getCurrentState() != null ? null : visible();
            // Any change in the visible text restarts the wait.
            if (now == null || !now.equals(last[0])) {
                last[0] = now;
                since[0] = System.nanoTime();
            }
            // 1,000,000,000 ns is one second of unchanged text.
            return now != null && System.nanoTime() - since[0] > 1000000000L;
        }, 60000);
    }

    private List<String> packages() {
        List<String> names = new ArrayList<>();
        for (PackageInfo info : app.getPackageManager().getInstalledPackages(0)) {
            names.add(info.packageName);
        }
        return names;
    }

    // Joins the text of the screen, of every dialog ShadowDialog lists and of each notification,
    // so a changing notification text also keeps idle waiting.
    private String visible() {
        StringBuilder texts = new StringBuilder();
        if (screen != null) {
            texts(screen.getWindow().getDecorView(), "", texts);
        }
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            texts(dialog.getWindow().getDecorView(), "", texts);
        }
        for (Notification n : shadowOf(app.getSystemService(NotificationManager.class)).getAllNotifications()) {
            texts.append(n.extras.getCharSequence(Notification.EXTRA_TEXT)).append('\n');
        }
        return texts.toString();
    }
}
