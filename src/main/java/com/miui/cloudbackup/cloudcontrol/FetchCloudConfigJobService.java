/*
 * Runs a periodic cloud-config fetch through JobScheduler under job id 2. onStartJob starts a
 * ConfigFetchTask on the shared executor. When the task returns false, its onPostExecute asks the
 * system to reschedule the job, and onStopJob cancels any task still running.
 */
package com.miui.cloudbackup.cloudcontrol;

import android.app.job.JobInfo;
import android.app.job.JobParameters;
import android.app.job.JobScheduler;
import android.app.job.JobService;
import android.content.ComponentName;
import android.content.Context;

import common.JobSchedulerHelper;

import task.BaseAsyncTask;

public class FetchCloudConfigJobService extends JobService {
    private ConfigFetchTask configTask;

    public static void scheduleConfigJob(Context context) {
        JobScheduler js = (JobScheduler) context.getSystemService("jobscheduler");
        // If job 2 is already pending, the method returns and leaves the existing schedule and
        // period unchanged.
        if (JobSchedulerHelper.getPendingJob(js, 2) != null) {
            return;
        }
        JobInfo.Builder jobBuilder = new JobInfo.Builder(2, new ComponentName(context, FetchCloudConfigJobService.class));
        // Network type 1 is NETWORK_TYPE_ANY. The backoff starts at 30000 ms with policy 1
        // (exponential), and the period of 43200000 ms is 12 hours.
        jobBuilder.setRequiredNetworkType(1);
        jobBuilder.setBackoffCriteria(30000, 1);
        jobBuilder.setPeriodic(43200000);
        js.schedule(jobBuilder.build());
    }

    @Override
    public boolean onStartJob(JobParameters params) {
        (this.configTask = new ConfigFetchTask(params, true)).executeOnExecutor(BaseAsyncTask.EXECUTOR, new Void[0]);
        // Returning true keeps the job active until jobFinished is called from the task.
        return true;
    }

    @Override
    public boolean onStopJob(JobParameters params) {
        if (this.configTask != null) {
            this.configTask.cancel(true);
        }
        // Returning true asks the system to reschedule a job that was stopped early.
        return true;
    }

    private class ConfigFetchTask extends BaseAsyncTask {
        private final JobParameters jobParams;

        private ConfigFetchTask(JobParameters jobParams, boolean isSilent) {
            super(FetchCloudConfigJobService.this, isSilent);
            this.jobParams = jobParams;
        }

        @Override
        protected void onPostExecute(Boolean ret) {
            super.onPostExecute(ret);
            // A task result of false becomes needsReschedule true, so the system retries under the
            // backoff criteria.
            FetchCloudConfigJobService.this.jobFinished(this.jobParams, !ret.booleanValue());
        }
    }
}
