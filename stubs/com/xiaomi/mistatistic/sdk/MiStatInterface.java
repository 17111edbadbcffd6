// Stand-in for the platform's analytics SDK (not served by any registry): page and count events are recorded to the log.
package com.xiaomi.mistatistic.sdk;

import android.content.Context;
import android.os.SystemClock;
import android.util.Log;

import java.util.LinkedHashMap;
import java.util.Map;

public class MiStatInterface {
    private static final String TAG = "MiStat";

    private static final Map<String, Integer> sCounts = new LinkedHashMap<>();
    private static String sPage;
    private static long sPageStart;
    private static boolean sLogEnabled;

    public static void initialize(Context context, String appId, String appKey, String channel) {
        Log.i(TAG, "initialize " + context.getPackageName() + " app " + appId + ", channel " + channel);
    }

    /** policy 1 with interval 0: events wait for an explicit upload. */
    public static void setUploadPolicy(int policy, long interval) {
        Log.i(TAG, "upload policy " + policy + ", interval " + interval);
    }

    public static void enableLog() {
        sLogEnabled = true;
    }

    /** Crashes are recorded to the log before the previous handler sees them. */
    public static void enableExceptionCatcher(boolean enable) {
        if (!enable) {
            return;
        }
        final Thread.UncaughtExceptionHandler previous = Thread.getDefaultUncaughtExceptionHandler();
        Thread.setDefaultUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler() {
            @Override
            public void uncaughtException(Thread t, Throwable e) {
                Log.e(TAG, "crash in " + t.getName(), e);
                if (previous != null) {
                    previous.uncaughtException(t, e);
                }
            }
        });
    }

    public static synchronized void recordPageStart(Context context, String page) {
        sPage = page;
        sPageStart = SystemClock.elapsedRealtime();
    }

    public static synchronized void recordPageEnd() {
        if (sPage != null) {
            record("page " + sPage + " " + (SystemClock.elapsedRealtime() - sPageStart) + " ms");
            sPage = null;
        }
    }

    public static synchronized void recordCountEvent(String category, String key) {
        String event = category + "/" + key;
        Integer count = sCounts.get(event);
        sCounts.put(event, count == null ? 1 : count + 1);
        record("count " + event);
    }

    /** Sends the counts gathered so far (to the log) and starts over. */
    public static synchronized void triggerUploadManually() {
        Log.i(TAG, "upload " + sCounts);
        sCounts.clear();
    }

    private static void record(String event) {
        Log.println(sLogEnabled ? Log.INFO : Log.VERBOSE, TAG, event);
    }
}
