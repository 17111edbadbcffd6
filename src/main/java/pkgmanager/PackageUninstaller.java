/*
 * Uninstalls one package synchronously. It checks that the package is installed, asks the system
 * package installer to remove it, then blocks the calling thread until the installer reports a
 * status or the timeout passes. A timeout and any status other than success become distinct
 * checked exceptions. The result receiver stays registered for the whole call and is unregistered
 * even when the call fails.
 */
package pkgmanager;

import android.content.Context;
import android.content.pm.PackageInstaller;
import android.content.pm.PackageManager;

import common.InstallerResultReceiver;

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
    /**
     * The package name is appended to this prefix, so each uninstall listens for a result action
     * of its own package.
     */
    private static final String ACTION_UNINSTALL_RESULT = "com.miui.cloudbackup.action.UNINSTALL_RESULT.";

    /**
     * @throws IllegalArgumentException when the package is not installed
     */
    public static void uninstall(Context context, String packageName, int flags, int userId, long timeoutMillis)
            throws InterruptedException, PackageManagerOperateFailedException, PackageManagerInvokeTimeoutException {
        try {
            // Only used to fail early; the returned info is not needed.
            context.getPackageManager().getPackageInfo(packageName, 0);
        } catch (PackageManager.NameNotFoundException e) {
            throw new IllegalArgumentException("unknown package " + packageName, e);
        }
        InstallerResultReceiver receiver = new InstallerResultReceiver(context, ACTION_UNINSTALL_RESULT + packageName);
        try {
            context.getPackageManager().getPackageInstaller().uninstall(packageName, receiver.getSender());
            Integer status = receiver.await(timeoutMillis, TimeUnit.MILLISECONDS);
            // A null status is treated as the wait having run out before the installer answered.
            if (status == null) {
                throw new PackageManagerInvokeTimeoutException("uninstall " + packageName + " timed out");
            }
            Logger.info(TAG, "uninstall " + packageName + " status: " + status);
            if (status != PackageInstaller.STATUS_SUCCESS) {
                throw new PackageManagerOperateFailedException("uninstall " + packageName + " status " + status);
            }
        } finally {
            receiver.unregister();
        }
    }
}
