package reminder;

import android.accounts.Account;
import android.content.Context;
import android.text.format.Formatter;

import com.miui.cloudbackup.R;

import common.BackupSuccessRecorder;

import core.AutoBackupPolicy;

import logging.Logger;

/**
 * The full-cloud warning of an account. The state says which shortage a full cloud storage
 * causes: a first backup finds no space (QUOTA_STATE_SPACE), or the next backup of an account
 * that has backed up outgrows its quota (QUOTA_STATE_QUOTA). QUOTA_STATE_NONE: no backup is made,
 * so there is nothing to warn about.
 */
public class QuotaManager {
    public static final int QUOTA_STATE_NONE = -1;
    public static final int QUOTA_STATE_SPACE = 0;
    public static final int QUOTA_STATE_QUOTA = 1;

    private static final String TAG = "QuotaManager";
    // The file and keys BackupSuccessRecorder.getSpaceShortage / getQuotaShortage read.
    private static final String PREFS_BACKUP_SUCCESS_RECORD = "backup_success_record";
    private static final String KEY_SPACE_SHORTAGE = "space_shortage_";
    private static final String KEY_QUOTA_SHORTAGE = "quota_shortage_";
    private static final int NOTIFICATION_ID = 206;

    public static int getQuotaState(Context context, Account account) {
        if (BackupSuccessRecorder.hasBackupSuccessRecord(context, account)) {
            return QUOTA_STATE_QUOTA;
        }
        return AutoBackupPolicy.isEnabled(context, account.name) ? QUOTA_STATE_SPACE : QUOTA_STATE_NONE;
    }

    /**
     * Keeps the bytes the next backup needs as the shortage of the state (the other shortage
     * becomes 0) and warns when it is more than 0.
     */
    public static void saveQuota(Context context, Account account, int quotaState, long sizeInByte) {
        Logger.info(TAG, "save quota state ", quotaState, " size ", sizeInByte);
        context.getSharedPreferences(PREFS_BACKUP_SUCCESS_RECORD, Context.MODE_PRIVATE).edit()
                .putLong(KEY_SPACE_SHORTAGE + account.name, quotaState == QUOTA_STATE_SPACE ? sizeInByte : 0)
                .putLong(KEY_QUOTA_SHORTAGE + account.name, quotaState == QUOTA_STATE_QUOTA ? sizeInByte : 0)
                .commit();
        if (sizeInByte > 0) {
            ReminderNotification.show(context, NOTIFICATION_ID, context.getString(R.string.reminder_quota_title),
                    context.getString(R.string.reminder_quota_text, Formatter.formatFileSize(context, sizeInByte)));
        }
    }
}
