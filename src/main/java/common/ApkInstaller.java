package common;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInstaller;
import android.os.FileUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import logging.Logger;

/**
 * Installs an apk through a PackageInstaller session and waits for the commit result:
 * 0 = installed, 2 = no result in time, 1 = failed.
 */
public abstract class ApkInstaller {
    private static final String TAG = "ApkInstaller";
    private static final String ACTION_INSTALL_RESULT = "com.miui.cloudbackup.action.INSTALL_RESULT.";
    private static final long INSTALL_TIMEOUT_MINUTES = 5;

    public static int install(Context context, String packageName, File apk) throws InterruptedException {
        PackageInstaller installer = context.getPackageManager().getPackageInstaller();
        PackageInstaller.SessionParams params = new PackageInstaller.SessionParams(
                PackageInstaller.SessionParams.MODE_FULL_INSTALL);
        params.setAppPackageName(packageName);
        final int[] status = {PackageInstaller.STATUS_FAILURE};
        final CountDownLatch done = new CountDownLatch(1);
        BroadcastReceiver receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context c, Intent intent) {
                status[0] = intent.getIntExtra(PackageInstaller.EXTRA_STATUS, PackageInstaller.STATUS_FAILURE);
                done.countDown();
            }
        };
        Intent result = new Intent(ACTION_INSTALL_RESULT + packageName).setPackage(context.getPackageName());
        context.registerReceiver(receiver, new IntentFilter(result.getAction()));
        try {
            try (PackageInstaller.Session session = installer.openSession(installer.createSession(params))) {
                try (InputStream in = new FileInputStream(apk);
                     OutputStream out = session.openWrite(packageName, 0, apk.length())) {
                    FileUtils.copy(in, out);
                    session.fsync(out);
                }
                session.commit(PendingIntent.getBroadcast(context, 0, result,
                        PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_MUTABLE).getIntentSender());
            }
            if (!done.await(INSTALL_TIMEOUT_MINUTES, TimeUnit.MINUTES)) {
                return 2;
            }
            Logger.info(TAG, "install " + packageName + " status: " + status[0]);
            return status[0] == PackageInstaller.STATUS_SUCCESS ? 0 : 1;
        } catch (IOException e) {
            Logger.error(TAG, "install " + packageName + " failed", e);
            return 1;
        } finally {
            context.unregisterReceiver(receiver);
        }
    }
}
