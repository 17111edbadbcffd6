package common;

import android.app.job.JobInfo;
import android.app.job.JobScheduler;

public abstract class JobSchedulerHelper {
    /**
     * The scheduled job with this id, or null when there is none.
     */
    public static JobInfo getPendingJob(JobScheduler scheduler, int jobId) {
        return scheduler.getPendingJob(jobId);
    }
}
