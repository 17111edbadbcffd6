/*
 * Runs auto backup as a scheduled job. onStartJob starts an AutoBackupSession and keeps the job
 * running until the session's listener reports completion, then finishes it without rescheduling.
 * onStopJob stops the session. The session and listener fields are set and cleared together, and
 * the listener checks it is still current before acting.
 */
package com.miui.cloudbackup.service;

import session.AutoBackupSession;
import session.BackupSession;

import android.app.job.JobParameters;
import android.app.job.JobService;

import com.miui.cloudbackup.helper.AutoBackupStarter;

import logging.Logger;

public class AutoBackupJobService extends JobService {

    private AutoBackupSession session;
    private BackupSession.Listener listener;

    @Override
    public boolean onStartJob(JobParameters params) {
        AutoBackupSession session = null;
        try {
            // Any exception from the starter is logged and handled the same way as a null session.
            session = AutoBackupStarter.startAutoBackup(this, true);
        } catch (Exception e) {
            Logger.error("AutoBackupJobService", "START JOB FAILED %s", e);
        }
        if (session != null) {
            Logger.info("AutoBackupJobService", "START SESSION succeed");
            this.session = session;
            this.listener = new BackupSession.Listener() {
                @Override
                public void onComplete() {
                    // Ignores completion from a listener that was replaced or cleared by onStopJob
                    // or a later start, so a stale session cannot finish the current job.
                    if (AutoBackupJobService.this.listener != this) {
                        Logger.info("AutoBackupJobService", "EXEC Complete: error session LISTENER");
                        return;
                    }
                    Logger.info("AutoBackupJobService", "EXEC Complete");
                    jobFinished(params, false);
                    AutoBackupJobService.this.session = null;
                    AutoBackupJobService.this.listener = null;
                }
            };
            session.start(getApplicationContext(), this.listener);
            // Returning true tells JobScheduler the work continues after this method returns.
            return true;
        } else {
            // Without a session the job is ended and not rescheduled.
            Logger.info("AutoBackupJobService", "RESCHEDULE: Start SESSION Failed");
            jobFinished(params, false);
            return false;
        }
    }

    @Override
    public boolean onStopJob(JobParameters params) {
        Logger.info("AutoBackupJobService", "STOP:" + params);
        if (session != null) {
            session.stop();
            session = null;
            listener = null;
        }
        // Returning false means the stopped job is not rescheduled.
        return false;
    }
}
