// Stand-in for the platform's analytics SDK (not served by any registry): switch and filter for recording HTTP events.
package com.xiaomi.mistatistic.sdk;

import android.util.Log;

import com.xiaomi.mistatistic.sdk.controller.HttpEventFilter;

public class URLStatsRecorder {
    private static HttpEventFilter sFilter;

    public static void enableAutoRecord() {
        Log.i("MiStat", "HTTP events are recorded");
    }

    public static void setEventFilter(HttpEventFilter filter) {
        sFilter = filter;
    }
}
