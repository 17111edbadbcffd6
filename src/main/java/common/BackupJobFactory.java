/*
 * Builds the periodic auto backup job from the network type, charging rule and period held in
 * JobExtras; the caller schedules it. Because the id is fixed, scheduling a new build replaces the
 * earlier job with id 1.
 */
package common;

import android.app.job.JobInfo;
import android.content.ComponentName;
import android.content.Context;

import com.miui.cloudbackup.service.AutoBackupJobService;

import job.JobExtras;

/**
 * Builds the auto backup job, id 1, which AutoBackupJobService runs.
 */
public abstract class BackupJobFactory {
    private static final int JOB_ID_AUTO_BACKUP = 1;

    public static JobInfo createJob(Context context, JobExtras extras) {
        JobInfo.Builder builder = new JobInfo.Builder(JOB_ID_AUTO_BACKUP,
                new ComponentName(context, AutoBackupJobService.class));
        builder.setRequiredNetworkType(extras.networkType);
        builder.setRequiresCharging(extras.requiresCharging);
        builder.setPeriodic(extras.periodMillis);
        return builder.build();
    }
}
