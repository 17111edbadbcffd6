package common;

import android.text.TextUtils;

import logging.Logger;

/**
 * One log line of the given parts under the tag, written through Logger.
 */
public final class LogUtils {
    private LogUtils() {
    }

    public static void log(String tag, Object... parts) {
        Logger.info(tag, TextUtils.join(" ", parts));
    }
}
