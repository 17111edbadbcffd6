/*
 * Names the backup and restore failures that get reported. Each report is written as one warning
 * log line combining the constant's name, the session step, the error detail and a message.
 */
package event;

import logging.Logger;

import stat.BackupSessionStat;
import stat.ErrorDetail;

/**
 * Error events of backup and restore, each reported with the session step and its source to the
 * log.
 */
public enum DownloadStatEvent {
    ANDROID_DATABASE_SQLITE_EXCEPTION,
    CLOUD_TELEPHONY_MANAGER_FC,
    HOST_NAME_MAY_NOT_BE_NULL,
    PORT_OUT_OF_RANGE,
    RESTORE_FLIP_HOME_BIND_FAILED,
    RESTORE_HOME_BINDER_FAILED,
    UNKNOWN_DOWNLOAD_PROVIDER;

    private static final String TAG = "DownloadStatEvent";

    public void report(BackupSessionStat stat, ErrorDetail detail, String message) {
        Logger.warn(TAG, name() + " at " + stat + " (" + detail + "): " + message);
    }

    /**
     * Used when no detail is known: reports under ErrorDetail.UNKNOWN with the throwable attached
     * to the log line.
     */
    public void report(BackupSessionStat stat, Throwable error, String message) {
        report(stat, ErrorDetail.UNKNOWN, error, message);
    }

    public void report(BackupSessionStat stat, ErrorDetail detail, Throwable error, String message) {
        Logger.warn(TAG, name() + " at " + stat + " (" + detail + "): " + message, error);
    }
}
