/*
 * Runs ReportAutoBackupStatusTask as a job on that task's shared single-thread executor, and
 * reports the job finished when the task's onPostExecute runs.
 */
package com.miui.cloudbackup.service;

import android.app.job.JobParameters;
import android.app.job.JobService;

import com.miui.cloudbackup.task.ReportAutoBackupStatusTask;

public class ReportAutoBackupStatusJobService extends JobService {
    private class ReportStatusTask extends ReportAutoBackupStatusTask {
        private final JobParameters jobParameters;

        public ReportStatusTask(JobParameters params) {
            super(ReportAutoBackupStatusJobService.this);
            jobParameters = params;
        }

        @Override
        protected void onPostExecute(Boolean result) {
            super.onPostExecute(result);
            // A false result asks for a reschedule, and a true result ends the job for good.
            jobFinished(jobParameters, !result);
        }
    }

    private ReportStatusTask reportTask;

    @Override
    public boolean onStartJob(JobParameters params) {
        reportTask = new ReportStatusTask(params);
        reportTask.executeOnExecutor(ReportAutoBackupStatusTask.SINGLE_EXECUTOR);
        return true;
    }

    @Override
    public boolean onStopJob(JobParameters params) {
        if (null != reportTask) {
            // Cancelling interrupts the running report. Returning true asks JobScheduler to run it
            // again later.
            reportTask.cancel(true);
        }
        return true;
    }

}
