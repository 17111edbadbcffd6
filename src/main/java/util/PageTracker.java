/*
 * Turns each tracking call into one info log line through record, which writes the kind, a space,
 * then the values joined by spaces. Calls share no state, so they can come in any order. The
 * varargs extras of page, event and click calls are first joined with commas into a single value,
 * which keeps them apart from the space-separated fields.
 */
package util;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.text.TextUtils;

import logging.Logger;

/**
 * Page and event tracking, written to the log as one record per call: the kind of record, then
 * its values.
 */
public final class PageTracker {
    private static final String TAG = "PageTracker";

    private PageTracker() {
    }

    public static void init(Context context) {
        record("init", context.getPackageName());
    }

    public static void start() {
        record("start");
    }

    public static void attach(Application application) {
        record("attach", application.getClass().getName());
    }

    /**
     * Runs once the user agreed to the clauses.
     */
    public static void setupTracking(Context context) {
        record("setup", context.getPackageName());
    }

    public static void trackPage(String page, Activity activity, String... extras) {
        // For example, trackPage("home", activity, "a", "b") logs "page home", then the activity's
        // local class name, then "a,b".
        record("page", page, activity.getLocalClassName(), TextUtils.join(",", extras));
    }

    public static void trackDuration(long durationMillis) {
        record("duration", durationMillis);
    }

    public static void trackEvent(String event, String... values) {
        record("event", event, TextUtils.join(",", values));
    }

    public static void trackClick(String target, String... values) {
        record("click", target, TextUtils.join(",", values));
    }

    public static void trackDialogShow(String dialog) {
        record("dialog_show", dialog);
    }

    public static void trackCost(String key, long costMillis) {
        record("cost", key, costMillis);
    }

    public static void recordSyncStatus(boolean enabled, String packageName, String extra) {
        record("sync_status", enabled, packageName, extra);
    }

    /**
     * The status is logged through its toString.
     */
    public static void trackPollingResult(Object status, long pollInterval, String timeInfo, long costMillis) {
        record("polling", status, pollInterval, timeInfo, costMillis);
    }

    private static void record(String kind, Object... values) {
        // For example, record("cost", "load", 120) logs "cost load 120". A call with no values, or
        // an empty joined extras value, leaves a trailing space: trackEvent("x") logs "event x "
        // because joining an empty array gives "".
        Logger.info(TAG, kind + " " + TextUtils.join(" ", values));
    }
}
