package job;

import android.app.job.JobInfo;

import java.util.concurrent.TimeUnit;

/**
 * When the auto backup job may run.
 */
public class JobExtras {
    public final int networkType;
    public final boolean requiresCharging;
    public final long periodMillis;

    public JobExtras(int networkType, boolean requiresCharging, long periodMillis) {
        this.networkType = networkType;
        this.requiresCharging = requiresCharging;
        this.periodMillis = periodMillis;
    }

    public static class Factory {
        /**
         * Once a day, while charging on Wi-Fi (an unmetered network).
         */
        public static JobExtras create() {
            return new JobExtras(JobInfo.NETWORK_TYPE_UNMETERED, true, TimeUnit.DAYS.toMillis(1));
        }
    }
}
