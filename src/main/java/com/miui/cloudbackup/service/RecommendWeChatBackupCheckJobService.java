/*
 * Schedules, cancels and runs a periodic job (id 7, every 12 hours, any network) that asks
 * WeChatBackupRecommender whether to recommend a WeChat backup. The check runs synchronously
 * inside onStartJob, so onStopJob has nothing to cancel.
 */
package com.miui.cloudbackup.service;

import android.app.job.JobInfo;
import android.app.job.JobParameters;
import android.app.job.JobScheduler;
import android.app.job.JobService;
import android.content.ComponentName;
import android.content.Context;

import common.JobSchedulerHelper;

import java.util.concurrent.TimeUnit;

import logging.Logger;

import reminder.WeChatBackupRecommender;

public class RecommendWeChatBackupCheckJobService extends JobService {
    public static void scheduleJob(Context context) {
        JobScheduler scheduler = (JobScheduler) context
                .getSystemService(Context.JOB_SCHEDULER_SERVICE);
        // Returns early when job 7 is already pending, which keeps its current period instead of
        // restarting it.
        JobInfo job = JobSchedulerHelper.getPendingJob(scheduler, 7);
        if (job != null) {
            return;
        }
        JobInfo.Builder builder = new JobInfo.Builder(
                7,
                new ComponentName(context, RecommendWeChatBackupCheckJobService.class));
        builder.setRequiredNetworkType(JobInfo.NETWORK_TYPE_ANY);
        long thirtySecondsMs = TimeUnit.SECONDS.toMillis(30);
        builder.setBackoffCriteria(thirtySecondsMs, JobInfo.BACKOFF_POLICY_EXPONENTIAL);
        builder.setPeriodic(TimeUnit.HOURS.toMillis(12));
        Logger.info("RecommendWeChatBackupCheckJobService_Log",
                "schedule job");
        scheduler.schedule(builder.build());
    }

    public static void cancelJob(Context context) {
        Logger.info("RecommendWeChatBackupCheckJobService_Log",
                "cancel job");
        JobScheduler scheduler = (JobScheduler) context
                .getSystemService(Context.JOB_SCHEDULER_SERVICE);
        // This id must match the 7 used in scheduleJob. Otherwise the periodic job would keep
        // running.
        scheduler.cancel(7);
    }

    @Override
    public boolean onStartJob(JobParameters params) {
        Logger.info("RecommendWeChatBackupCheckJobService_Log", "onStartJob");
        // Runs on the calling thread. The job is reported finished before onStartJob returns, with
        // no reschedule requested.
        WeChatBackupRecommender.checkRecommend(this);
        jobFinished(params, false);
        return true;
    }

    @Override
    public boolean onStopJob(JobParameters params) {
        Logger.info("RecommendWeChatBackupCheckJobService_Log", "onStopJob");
        // Returning true asks JobScheduler to reschedule if the system stops the job before it is
        // reported finished.
        return true;
    }
}
