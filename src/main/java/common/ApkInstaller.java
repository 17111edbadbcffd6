/*
 * Writes the apk into a full-install session, commits it with an InstallerResultReceiver's sender
 * and then blocks on that receiver for the installer's status. The receiver is made, and so
 * registered, before the session is created, and it is unregistered in the finally block, so the
 * registration ends on every path out. Each package gets its own broadcast action, so results of
 * installs of different packages do not mix.
 */
package common;

import android.content.Context;
import android.content.pm.PackageInstaller;
import android.os.FileUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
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
        // The action is the fixed prefix plus the package, e.g. prefix + "com.example.app", and
        // must exist before commit so a fast result is not missed.
        InstallerResultReceiver receiver = new InstallerResultReceiver(context, ACTION_INSTALL_RESULT + packageName);
        try {
            try (PackageInstaller.Session session = installer.openSession(installer.createSession(params))) {
                try (InputStream in = new FileInputStream(apk);
                     OutputStream out = session.openWrite(packageName, 0, apk.length())) {
                    FileUtils.copy(in, out);
                    // Flushes the written bytes to disk before the session is committed.
                    session.fsync(out);
                } catch (IOException e) {
                    // A copy failure drops the half-written session, and the rethrown IOException
                    // reaches the outer catch, which returns 1.
                    session.abandon();
                    throw e;
                }
                session.commit(receiver.getSender());
            }
            // Waits at most five minutes; null means no broadcast came in that time.
            Integer status = receiver.await(INSTALL_TIMEOUT_MINUTES, TimeUnit.MINUTES);
            if (status == null) {
                return 2;
            }
            Logger.info(TAG, "install " + packageName + " status: " + status);
            // Any status other than STATUS_SUCCESS, including the receiver's STATUS_FAILURE
            // default for a missing extra, becomes 1.
            return status == PackageInstaller.STATUS_SUCCESS ? 0 : 1;
        } catch (IOException e) {
            Logger.error(TAG, "install " + packageName + " failed", e);
            return 1;
        } finally {
            // Also runs when await throws InterruptedException.
            receiver.unregister();
        }
    }
}
