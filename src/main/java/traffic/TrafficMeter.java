package traffic;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.TrafficStats;
import android.os.Process;

import java.util.Timer;
import java.util.TimerTask;

/**
 * Counts the bytes this app sends and receives over metered networks after start. The app's
 * traffic is sampled every interval; what it moved since the last sample counts when the active
 * network is metered.
 */
public class TrafficMeter {
    private ConnectivityManager mConnectivityManager;
    private Timer mTimer;
    private long mLastBytes;
    private long mMeteredBytes;

    public synchronized void start(Context context, long intervalMs) {
        mConnectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        mLastBytes = getUidBytes();
        mTimer = new Timer("TrafficMeter", true);
        mTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                sample();
            }
        }, intervalMs, intervalMs);
    }

    public synchronized void stop() {
        if (mTimer != null) {
            mTimer.cancel();
            mTimer = null;
        }
    }

    public synchronized long getMeteredBytes() {
        if (mTimer != null) {
            sample();
        }
        return mMeteredBytes;
    }

    private synchronized void sample() {
        long bytes = getUidBytes();
        if (mConnectivityManager.isActiveNetworkMetered()) {
            mMeteredBytes += bytes - mLastBytes;
        }
        mLastBytes = bytes;
    }

    private static long getUidBytes() {
        int uid = Process.myUid();
        return TrafficStats.getUidRxBytes(uid) + TrafficStats.getUidTxBytes(uid);
    }
}
