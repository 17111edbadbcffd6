package logging;

import android.util.Log;

import java.util.Arrays;

import params.CommonParams;

/**
 * The app's log, written to android.util.Log. Callers pass the parts of a record: two leading
 * strings are the tag and the message (otherwise the default tag is used and every part is
 * message), further values are appended, and a Throwable adds its stack. A message holding "%s"
 * is a format for the values after it.
 */
public final class Logger {
    private static final String DEFAULT_TAG = "CloudBackup";

    private Logger() {
    }

    /**
     * Called at start and again once the account is known.
     */
    public static void setCommonParams(CommonParams params) {
        info(DEFAULT_TAG, "common params: " + params);
    }

    public static void verbose(Object... parts) {
        print(Log.VERBOSE, parts);
    }

    public static void debug(Object... parts) {
        print(Log.DEBUG, parts);
    }

    public static void info(Object... parts) {
        print(Log.INFO, parts);
    }

    public static void warn(Object... parts) {
        print(Log.WARN, parts);
    }

    public static void error(Object... parts) {
        print(Log.ERROR, parts);
    }

    private static void print(int priority, Object[] parts) {
        boolean tagged = parts.length > 1 && parts[0] instanceof String && parts[1] instanceof String;
        String tag = tagged ? (String) parts[0] : DEFAULT_TAG;
        int start = tagged ? 1 : 0;
        StringBuilder sb = new StringBuilder();
        if (parts.length > start + 1 && parts[start] instanceof String
                && ((String) parts[start]).contains("%s")) {
            sb.append(String.format((String) parts[start], Arrays.copyOfRange(parts, start + 1, parts.length)));
            if (parts[parts.length - 1] instanceof Throwable) {
                sb.append('\n').append(Log.getStackTraceString((Throwable) parts[parts.length - 1]));
            }
        } else {
            for (int i = start; i < parts.length; i++) {
                if (sb.length() > 0) {
                    sb.append(parts[i] instanceof Throwable ? '\n' : ' ');
                }
                sb.append(parts[i] instanceof Throwable
                        ? Log.getStackTraceString((Throwable) parts[i]) : parts[i]);
            }
        }
        Log.println(priority, tag, sb.toString());
    }
}
