package startup;

import android.os.SystemClock;

/**
 * Marks the start of the process, so the time the app takes to come up can be measured.
 */
public class StartupHelper {
    private static long sStartTime;

    public static void start() {
        sStartTime = SystemClock.elapsedRealtime();
    }

    public static long getCostTime() {
        return SystemClock.elapsedRealtime() - sStartTime;
    }
}
