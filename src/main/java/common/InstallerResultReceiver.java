/*
 * Registers itself for one action in its constructor. getSender hands out an IntentSender that
 * broadcasts that action to this app, onReceive stores the reported status and opens a one-shot
 * latch, and await blocks on that latch.
 */
package common;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.IntentSender;
import android.content.pm.PackageInstaller;
import android.os.Build;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * The status that the package installer reports for one call, to the sender given with it. Registered
 * when made; unregister once the wait is over.
 */
public class InstallerResultReceiver extends BroadcastReceiver {
    private final Context mContext;
    private final Intent mResult;
    private final CountDownLatch mDone = new CountDownLatch(1);
    /**
     * Written by onReceive on the receiver's thread and read by the thread in await;
     * STATUS_FAILURE stands until a result arrives.
     */
    private volatile int mStatus = PackageInstaller.STATUS_FAILURE;

    public InstallerResultReceiver(Context context, String action) {
        mContext = context;
        // The package makes the result broadcast explicit to this app.
        mResult = new Intent(action).setPackage(context.getPackageName());
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            // On Android 13 and later, other apps cannot send to this receiver.
            context.registerReceiver(this, new IntentFilter(action), Context.RECEIVER_NOT_EXPORTED);
        } else {
            context.registerReceiver(this, new IntentFilter(action));
        }
    }

    public IntentSender getSender() {
        // FLAG_MUTABLE lets the installer add EXTRA_STATUS to the intent; with request code 0,
        // FLAG_UPDATE_CURRENT reuses any pending intent for the same action.
        return PendingIntent.getBroadcast(mContext, 0, mResult,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_MUTABLE).getIntentSender();
    }

    /**
     * The reported status, or null when none came in time.
     */
    public Integer await(long timeout, TimeUnit unit) throws InterruptedException {
        // The latch counts one, so the first result releases it; a timeout returns null instead of
        // the default status.
        return mDone.await(timeout, unit) ? mStatus : null;
    }

    public void unregister() {
        mContext.unregisterReceiver(this);
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        mStatus = intent.getIntExtra(PackageInstaller.EXTRA_STATUS, PackageInstaller.STATUS_FAILURE);
        // The status is set before the count down, so await returns the reported value.
        mDone.countDown();
    }
}
