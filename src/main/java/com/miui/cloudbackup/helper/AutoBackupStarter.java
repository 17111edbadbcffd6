/*
 * Starts an auto backup for the signed-in account, and schedules or cancels the system job with id
 * 1 that drives it. startAutoBackup refuses to start without an account or with auto backup
 * disabled.
 */
package com.miui.cloudbackup.helper;

import session.AutoBackupSession;

import job.JobExtras;

import android.accounts.Account;
import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.Context;

import common.BackupJobFactory;
import common.BackupSuccessRecorder;
import common.JobSchedulerHelper;

import lombok.SneakyThrows;

import miui.accounts.ExtraAccountManager;

import logging.Logger;

import core.AutoBackupPolicy;
import core.LauncherProgressProvider;

public abstract class AutoBackupStarter {

    /**
     * SneakyThrows lets the checked AutoBackupStartFailedException escape without a throws clause.
     * Because the signature does not declare it, callers can only catch it through a broader type
     * such as Exception.
     */
    @SneakyThrows
    public static AutoBackupSession startAutoBackup(Context context, boolean bgLimitFlags) {
        Account account = ExtraAccountManager.getXiaomiAccount(context);
        if (account == null) {
            throw new AutoBackupStartFailedException("ACCOUNT is null");
        }
        if (!AutoBackupPolicy.isEnabled(context, account.name)) {
            throw new AutoBackupStartFailedException("AUTO BACKUP is not allowed");
        }
        return LauncherProgressProvider.startBackup(context, account, true, bgLimitFlags, BackupSuccessRecorder.getLastBackupSuccessTime(context, account, -1));
    }

    public static void scheduleAutoBackupJob(Context context) {
        boolean allowBgLimit = true;
        JobScheduler js = (JobScheduler) context.getSystemService("jobscheduler");
        // A new job is built only when none with id 1 is pending, so an existing schedule is never
        // replaced.
        if (JobSchedulerHelper.getPendingJob(js, 1) == null) {
            JobInfo job = BackupJobFactory.createJob(context, JobExtras.Factory.create());
            // Schedule the job by system.
            if (js.schedule(job) == JobScheduler.RESULT_SUCCESS) {
                allowBgLimit = false;
            }
            // allowBgLimit stays true only when scheduling did not succeed, and that case is
            // logged.
            if (allowBgLimit) {
                Logger.verbose("AutoBackupStarter", "Schedule job failed, DO NOT ALLOW start from bg.");
                return;
            }
            return;
        }
        Logger.verbose("AutoBackupStarter", "JOB exists, skip schedule");
    }

    public static void cancelAutoBackupJob(Context context) {
        ((JobScheduler) context.getSystemService("jobscheduler")).cancel(1);
    }

    public static class AutoBackupStartFailedException extends Exception {
        public AutoBackupStartFailedException(String msg) {
            super(msg);
        }
    }
}
