/*
 * Adds bytes and file counts through addSize, or overwrites the byte total with setTotalSize,
 * while start and stop bracket timed intervals whose lengths add into one elapsed total. describe
 * turns the two into bytes per second for the debug log on each stop and the info log on report. A
 * start of -1 marks that no interval is running, so stop without a start adds no time and cancel
 * drops an open one.
 */
package stats;

import android.os.SystemClock;

import com.miui.cloudbackup.infos.appdata.AppDataRegion;

import logging.Logger;

/**
 * Measures the throughput of one kind of file work: bytes over the time spent between start and
 * stop, summed over all intervals until reset.
 */
public class SpeedRecorder {
    private static final String TAG = "SpeedRecorder";

    private final String mName;
    private String mTag;
    private long mBytes;
    private int mCount;
    private long mElapsedMillis;
    /**
     * -1 means no interval is open; a second start overwrites the open one, so its time until then
     * is never counted.
     */
    private long mStartMillis = -1;

    public SpeedRecorder(String name) {
        mName = name;
        mTag = name;
    }

    public void setTag(AppDataRegion region) {
        mTag = mName + "_" + region;
    }

    public void start() {
        mStartMillis = SystemClock.elapsedRealtime();
    }

    public void stop() {
        if (mStartMillis >= 0) {
            mElapsedMillis += SystemClock.elapsedRealtime() - mStartMillis;
            mStartMillis = -1;
        }
        Logger.debug(TAG, describe());
    }

    /**
     * Drops the running interval.
     */
    public void cancel() {
        mStartMillis = -1;
    }

    public void reset() {
        mBytes = 0;
        mCount = 0;
        mElapsedMillis = 0;
        mStartMillis = -1;
    }

    public void addSize(long bytes) {
        mBytes += bytes;
        mCount++;
    }

    public void setTotalSize(long bytes) {
        mBytes = bytes;
    }

    public int getCount() {
        return mCount;
    }

    public void report() {
        Logger.info(TAG, describe());
    }

    private String describe() {
        // Example: 5,000,000 bytes over 2,500 ms gives 5,000,000 * 1000 / 2500 = 2,000,000
        // bytes/s; with no elapsed time the speed is 0 instead of a division by zero.
        long speed = mElapsedMillis > 0 ? mBytes * 1000 / mElapsedMillis : 0;
        return mTag + ": " + mBytes + " bytes, " + mCount + " files, " + mElapsedMillis + " ms, "
                + speed + " bytes/s";
    }
}
