/*
 * Periodically checks whether the signed-in account's cloud storage is full and, if it is, saves
 * the quota state together with the size of the local data that would be backed up.
 * scheduleCheckJob registers a 12-hour periodic job with id 4 unless one is already pending.
 * onStartJob reads the account and quota state, then runs CheckSpaceTask. A "no space" result
 * hands off to startLocalSizeQuery, whose listener saves the quota and finishes the job. The three
 * fields hold the in-flight work so that onStopJob can cancel it.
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

import com.miui.cloudbackup.task.CheckSpaceTask;
import com.miui.cloudbackup.task.query.LocalSizeForBackupQuerier;
import com.miui.cloudbackup.task.query.OnQueryStateChangedListener;

import java.util.concurrent.TimeUnit;

import miui.accounts.ExtraAccountManager;

import logging.Logger;

import reminder.QuotaManager;

public class QuotaWarningNotificationCheckJobService extends JobService {
    private CheckSpaceTask checkSpaceTask;
    private LocalSizeForBackupQuerier sizeQuerier;
    /**
     * Set in onStartJob before any async work starts, because both completion paths (onPostExecute
     * and the size listener) pass it to jobFinished.
     */
    private JobParameters jobParameters;

    public static void scheduleCheckJob(Context context) {
        JobScheduler scheduler = (JobScheduler) context
                .getSystemService(Context.JOB_SCHEDULER_SERVICE);
        // Returns early while a job with id 4 is pending, so repeated calls keep the existing
        // schedule instead of replacing it.
        JobInfo job = JobSchedulerHelper.getPendingJob(scheduler, 4);
        if (job != null) {
            return;
        }
        JobInfo.Builder builder = new JobInfo.Builder(
                4,
                new ComponentName(context, QuotaWarningNotificationCheckJobService.class));
        builder.setRequiredNetworkType(JobInfo.NETWORK_TYPE_ANY);
        long thirtySecondsMs = TimeUnit.SECONDS.toMillis(30);
        // A run that finishes asking for a reschedule is retried after 30 s, then 60 s, 120 s and
        // so on.
        builder.setBackoffCriteria(thirtySecondsMs, JobInfo.BACKOFF_POLICY_EXPONENTIAL);
        builder.setPeriodic(TimeUnit.HOURS.toMillis(12));
        Logger.info("QuotaWarningNotificationCheckJobService", "schedule job");
        scheduler.schedule(builder.build());
    }

    private void startLocalSizeQuery(final Context context,
            final Account account, final int quotaState) {
        sizeQuerier = new LocalSizeForBackupQuerier();
        sizeQuerier.setListener(new OnQueryStateChangedListener() {
            @Override
            public void onQueryStateChanged() {
                // The listener is called on every state change, so callbacks that arrive while the
                // query is still running are ignored.
                if (sizeQuerier == null || sizeQuerier.isQuerying()) {
                    return;
                }
                // If the query did not succeed, the size stays 0 and the quota is still saved.
                // WeChat data is counted only when the account has a backup success record and app
                // data backup is on. For example, 500 MB of APKs plus 200 MB of WeChat data gives
                // 700 MB.
                long sizeInByte = 0;
                LocalSizeForBackupQuerier.QueryResult result = sizeQuerier.getQueryResult();
                if (result instanceof LocalSizeForBackupQuerier.QuerySuccessResult) {
                    LocalSizeForBackupQuerier.QuerySuccessResult successResult =
                            (LocalSizeForBackupQuerier.QuerySuccessResult) result;
                    sizeInByte = successResult.apkSize;
                    if (BackupSuccessRecorder.hasBackupSuccessRecord(context, account)
                            && BackupSuccessRecorder.isAppDataBackupEnabled(context, account)) {
                        sizeInByte += successResult.weChatDataSize;
                    }
                }
                if (account != null) {
                    QuotaManager.saveQuota(context, account, quotaState, sizeInByte);
                }
                // No reschedule is requested, whatever the query result.
                jobFinished(jobParameters, false);
            }
        });
        sizeQuerier.startQuery(context);
    }

    @Override
    public boolean onStartJob(JobParameters params) {
        final Account account = ExtraAccountManager.getXiaomiAccount(this);
        if (account == null) {
            Logger.warn("QuotaWarningNotificationCheckJobService", "Account is null, SKIP");
            // Returning false tells JobScheduler that no work is left running for this job.
            return false;
        }
        final int quotaState = QuotaManager.getQuotaState(this, account);
        // A quota state of -1 ends the run with nothing saved.
        if (-1 == quotaState) {
            return false;
        }

        jobParameters = params;
        checkSpaceTask = new CheckSpaceTask(account) {
            @Override
            protected void onPostExecute(Integer result) {
                Logger.info("QuotaWarningNotificationCheckJobService", "result code is " + result);
                checkSpaceTask = null;
                // Only full storage leads to the size query. HAVEEXCEPTION finishes with a
                // reschedule under the backoff policy, while HAVESPACE and NULLCLOUDINFO finish
                // without one.
                if (result == CheckSpaceTask.NOSAPCE) {
                    startLocalSizeQuery(QuotaWarningNotificationCheckJobService.this,
                            account, quotaState);
                } else {
                    jobFinished(jobParameters, result == CheckSpaceTask.HAVEEXCEPTION);
                }
            }
        };
        checkSpaceTask.execute();
        return true;
    }

    @Override
    public boolean onStopJob(JobParameters params) {
        if (null != checkSpaceTask) {
            checkSpaceTask.cancel(true);
        }
        // The listener is detached before cancelling so a late callback cannot save the quota or
        // call jobFinished after the stop. Returning true asks JobScheduler to reschedule.
        if (null != sizeQuerier) {
            sizeQuerier.setListener(null);
            sizeQuerier.cancelQuery();
        }
        return true;
    }
}
