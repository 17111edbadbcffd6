// Stand-in for the cloud SDK's logger (not served by any registry): joins the arguments and hands them to a LogSender (android.util.Log by default).
package miui.cloud.common;

import android.util.Log;

public class XLogger {
    public interface LogSender {
        void sendLog(int priority, String tag, String msg);
    }

    private static volatile LogSender sSender = new LogSender() {
        @Override
        public void sendLog(int priority, String tag, String msg) {
            Log.println(priority, tag, msg);
        }
    };

    public static LogSender getLogSender() {
        return sSender;
    }

    public static void setLogSender(LogSender sender) {
        sSender = sender;
    }

    public static void logv(Object... args) {
        send(Log.VERBOSE, args);
    }

    public static void log(Object... args) {
        send(Log.INFO, args);
    }

    public static void loge(Object... args) {
        send(Log.ERROR, args);
    }

    /** The tag is the calling class; a Throwable argument is written with its stack trace. */
    private static void send(int priority, Object[] args) {
        StringBuilder msg = new StringBuilder();
        for (Object arg : args) {
            if (msg.length() > 0) {
                msg.append(' ');
            }
            msg.append(arg instanceof Throwable ? Log.getStackTraceString((Throwable) arg) : String.valueOf(arg));
        }
        String caller = new Throwable().getStackTrace()[2].getClassName();
        sSender.sendLog(priority, caller.substring(caller.lastIndexOf('.') + 1), msg.toString());
    }
}
