/*
 * Periodic job that finds when the account last backed up and passes that time to QueryThrottle.
 * onStartJob first asks QueryThrottle whether a check is due, then uses a locally recorded time if
 * one exists. Only when no time is recorded does it start an asynchronous UserDeviceSummaryQuerier
 * query. The query's callback passes the server's time to QueryThrottle, saves it locally and
 * finishes the job. Job id 6 ties scheduleJob, cancelAllJobs and the pending-job lookup together.
 */
package com.miui.cloudbackup.service;

import android.accounts.Account;
import android.app.job.JobInfo;
import android.app.job.JobParameters;
import android.app.job.JobScheduler;
import android.app.job.JobService;
import android.content.ComponentName;
import android.content.Context;

import common.BackupSuccessRecorder;
import common.JobSchedulerHelper;

import com.miui.cloudbackup.server.transport.CloudBackupNetwork;
import com.miui.cloudbackup.task.query.OnQueryStateChangedListener;
import com.miui.cloudbackup.task.query.UserDeviceSummaryQuerier;

import miui.accounts.ExtraAccountManager;

import logging.Logger;

import reminder.QueryThrottle;

public class NotBackupNotificationCheckJobService extends JobService {

    /**
     * Created lazily in onStartJob and reused by later runs while this service instance lives.
     */
    private UserDeviceSummaryQuerier querier;

    public static void cancelAllJobs(Context context) {
        Logger.debug("NotBackupNotificationCheckJobService_Log", "cancel all jobs");
        ((JobScheduler) context.getSystemService(Context.JOB_SCHEDULER_SERVICE)).cancel(6);
    }

    private void stopQuery() {
        // Requires a querier; onStopJob is only called for a running job, which onStartJob reports
        // only after creating one.
        querier.cancelQuery();
        querier.setListener(null);
    }

    private void handleQueryResult(Context appContext, long currentTimeMillis, JobParameters params) {
        // The callback can fire before the query ends; the job is finished only once querying has
        // stopped.
        if (querier.isQuerying()) {
            Logger.debug("NotBackupNotificationCheckJobService_Log", "is querying");
            return;
        }

        // A null summary counts as a failed query; the job is still finished without a reschedule
        // and waits for the next period.
        if (querier.getUserDeviceSummary() == null) {
            Logger.debug("NotBackupNotificationCheckJobService_Log", "query failed");
        } else {
            long lastBackupTime = querier.getUserDeviceSummary().lastBackupTime;
            QueryThrottle.handleLastBackupTime(appContext, lastBackupTime, currentTimeMillis);
            // Saving the time lets the next run use the local record instead of querying the
            // server.
            updateLastBackupTime(this, lastBackupTime);
        }
        // false means this run is not retried; the periodic schedule still applies.
        jobFinished(params, false);
    }

    private static void updateLastBackupTime(Context appContext, long lastBackupTime) {
        // Without an account nothing is saved.
        Account account = ExtraAccountManager.getXiaomiAccount(appContext);
        if (account != null) {
            BackupSuccessRecorder.saveLastBackupTime(appContext, account, lastBackupTime);
        }
    }

    public static void scheduleJob(Context context) {
        JobScheduler scheduler = (JobScheduler) context.getSystemService(Context.JOB_SCHEDULER_SERVICE);
        // A new job is built only if none with id 6 is pending, so repeated calls leave an
        // existing schedule alone.
        JobInfo jobInfo = JobSchedulerHelper.getPendingJob(scheduler, 6);
        if (jobInfo == null) {
            JobInfo.Builder builder = new JobInfo.Builder(6, new ComponentName(context, NotBackupNotificationCheckJobService.class));
            builder.setRequiredNetworkType(JobInfo.NETWORK_TYPE_ANY);
            // Retries start 30000 ms (30 s) after a failure and grow exponentially.
            builder.setBackoffCriteria(30000, JobInfo.BACKOFF_POLICY_EXPONENTIAL);
            // 43200000 ms is 12 hours between runs.
            builder.setPeriodic(43200000L);
            Logger.debug("NotBackupNotificationCheckJobService_Log", "schedule job");
            scheduler.schedule(builder.build());
        }
    }

    private void startQuery(OnQueryStateChangedListener listener) {
        Logger.debug("NotBackupNotificationCheckJobService_Log", "start query last backup time");
        querier.setListener(listener);
        querier.startQuery(this);
    }

    @Override
    public boolean onStartJob(JobParameters params) {
        Logger.debug("NotBackupNotificationCheckJobService_Log", "onStartJob");

        Context appContext = getApplicationContext();
        Account account = ExtraAccountManager.getXiaomiAccount(appContext);

        long currentTimeMillis = System.currentTimeMillis();
        // If no check is due yet, the job ends with no work.
        if (!QueryThrottle.shouldQuery(appContext, account, currentTimeMillis)) {
            return false;
        }

        long lastBackupTime = BackupSuccessRecorder.getLastBackupTime(this, account);
        // -1 means no recorded backup time; a recorded time is handled locally without a network
        // query.
        if (lastBackupTime != -1) {
            QueryThrottle.handleLastBackupTime(this, lastBackupTime, currentTimeMillis);
            return false;
        }

        if (querier == null) {
            querier = new UserDeviceSummaryQuerier(CloudBackupNetwork.createAnyQueryNetwork(appContext), true);
        }
        // Prevents overlapping queries on the shared querier.
        if (querier.isQuerying()) {
            Logger.debug("NotBackupNotificationCheckJobService_Log", "is querying");
            return false;
        }

        startQuery(() -> {
            // Passes this start's currentTimeMillis, so the throttle compares against the time the
            // job began, not the time the reply arrived.
            handleQueryResult(appContext, currentTimeMillis, params);
        });
        // true keeps the job running until handleQueryResult calls jobFinished.
        return true;
    }

    @Override
    public boolean onStopJob(JobParameters params) {
        stopQuery();
        // Returning true asks JobScheduler to reschedule the interrupted run.
        return true;
    }
}
