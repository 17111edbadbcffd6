package model;

import android.os.SystemClock;

import logging.Logger;

/**
 * How long the wait for the server's merge of a backup took, summed over its runs.
 */
public class MergeStatusRecorder {
    private static final String TAG = "MergeStatusRecorder";

    private long mDurationMillis;
    private long mStartMillis = -1;

    public void start() {
        mStartMillis = SystemClock.elapsedRealtime();
    }

    public void stop() {
        if (mStartMillis >= 0) {
            mDurationMillis += SystemClock.elapsedRealtime() - mStartMillis;
            mStartMillis = -1;
        }
        Logger.debug(TAG, "merge status checked in " + mDurationMillis + " ms");
    }

    /**
     * Drops the running interval.
     */
    public void cancel() {
        mStartMillis = -1;
    }
}
