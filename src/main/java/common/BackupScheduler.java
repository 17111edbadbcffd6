package common;

import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.ComponentName;
import android.content.Context;

import com.miui.cloudbackup.helper.AutoBackupStarter;
import com.miui.cloudbackup.service.NotBackupNotificationCheckJobService;
import com.miui.cloudbackup.service.QuotaWarningNotificationCheckJobService;
import com.miui.cloudbackup.service.RecommendWeChatBackupCheckJobService;
import com.miui.cloudbackup.service.ReportAutoBackupStatusJobService;

import java.util.concurrent.TimeUnit;

import miui.accounts.ExtraAccountManager;

import logging.Logger;

/**
 * Schedules the app's jobs: auto backup (1), quota warning (4), not-backed-up reminder (6),
 * WeChat backup recommendation (7) and the report of the auto-backup switch (3). Each job
 * checks the account itself when it runs.
 */
public class BackupScheduler {
    private static final int JOB_ID_REPORT_AUTO_BACKUP_STATUS = 3;

    public static void schedule(Context context, boolean fromInit) {
        AutoBackupStarter.scheduleAutoBackupJob(context);
        QuotaWarningNotificationCheckJobService.scheduleCheckJob(context);
        NotBackupNotificationCheckJobService.scheduleJob(context);
        RecommendWeChatBackupCheckJobService.scheduleJob(context);
        if (ExtraAccountManager.getXiaomiAccount(context) != null) {
            scheduleReportJob(context, fromInit);
        }
    }

    /**
     * One run on any network, retried with backoff until the report is accepted. At init a
     * pending report is kept; otherwise it is replaced so the current switch state is reported.
     */
    private static void scheduleReportJob(Context context, boolean fromInit) {
        JobScheduler scheduler = (JobScheduler) context.getSystemService(Context.JOB_SCHEDULER_SERVICE);
        if (fromInit && scheduler.getPendingJob(JOB_ID_REPORT_AUTO_BACKUP_STATUS) != null) {
            return;
        }
        JobInfo.Builder builder = new JobInfo.Builder(JOB_ID_REPORT_AUTO_BACKUP_STATUS,
                new ComponentName(context, ReportAutoBackupStatusJobService.class));
        builder.setRequiredNetworkType(JobInfo.NETWORK_TYPE_ANY);
        builder.setBackoffCriteria(TimeUnit.SECONDS.toMillis(30), JobInfo.BACKOFF_POLICY_EXPONENTIAL);
        Logger.info("BackupScheduler", "schedule report job");
        scheduler.schedule(builder.build());
    }
}
