package pkgmanager;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInstaller;
import android.content.pm.PackageManager;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import logging.Logger;

import micloud.compat.v18.backup.PackageManagerInvokeTimeoutException;
import micloud.compat.v18.backup.PackageManagerOperateFailedException;

/**
 * Removes an installed app through the package installer and waits for its answer. The app is
 * removed for the user of this process, with the installer's default flags.
 */
public abstract class PackageUninstaller {
    private static final String TAG = "PackageUninstaller";
    private static final String ACTION_UNINSTALL_RESULT = "com.miui.cloudbackup.action.UNINSTALL_RESULT.";

    /**
     * @throws IllegalArgumentException when the package is not installed
     */
    public static void uninstall(Context context, String packageName, int flags, int userId, long timeoutMillis)
            throws InterruptedException, PackageManagerOperateFailedException, PackageManagerInvokeTimeoutException {
        try {
            context.getPackageManager().getPackageInfo(packageName, 0);
        } catch (PackageManager.NameNotFoundException e) {
            throw new IllegalArgumentException("unknown package " + packageName, e);
        }
        final int[] status = {PackageInstaller.STATUS_FAILURE};
        final CountDownLatch done = new CountDownLatch(1);
        BroadcastReceiver receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context c, Intent intent) {
                status[0] = intent.getIntExtra(PackageInstaller.EXTRA_STATUS, PackageInstaller.STATUS_FAILURE);
                done.countDown();
            }
        };
        Intent result = new Intent(ACTION_UNINSTALL_RESULT + packageName).setPackage(context.getPackageName());
        context.registerReceiver(receiver, new IntentFilter(result.getAction()));
        try {
            context.getPackageManager().getPackageInstaller().uninstall(packageName, PendingIntent.getBroadcast(context,
                    0, result, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_MUTABLE).getIntentSender());
            if (!done.await(timeoutMillis, TimeUnit.MILLISECONDS)) {
                throw new PackageManagerInvokeTimeoutException("uninstall " + packageName + " timed out");
            }
            Logger.info(TAG, "uninstall " + packageName + " status: " + status[0]);
            if (status[0] != PackageInstaller.STATUS_SUCCESS) {
                throw new PackageManagerOperateFailedException("uninstall " + packageName + " status " + status[0]);
            }
        } finally {
            context.unregisterReceiver(receiver);
        }
    }
}
