package reminder;

import android.accounts.Account;
import android.content.Context;

import com.miui.cloudbackup.R;

import java.util.concurrent.TimeUnit;

import logging.Logger;

/**
 * The reminder that the account's latest backup is old. After a reminder the check rests for a
 * week, so the 12-hourly job neither asks the server nor reminds again in that time.
 */
public class QueryThrottle {
    private static final String TAG = "QueryThrottle";
    private static final String KEY_NOTIFY_TIME = "not_backup_notify_time";
    private static final int NOTIFICATION_ID = 205;
    private static final long REMIND_AFTER_DAYS = 30;
    private static final long REST_DAYS = 7;

    public static boolean shouldQuery(Context context, Account account, long currentTimeMillis) {
        if (account == null) {
            Logger.debug(TAG, "no account, SKIP");
            return false;
        }
        long notifyTime = ReminderNotification.getPreferences(context).getLong(KEY_NOTIFY_TIME, 0);
        return currentTimeMillis - notifyTime >= TimeUnit.DAYS.toMillis(REST_DAYS);
    }

    /**
     * Reminds when the latest backup is 30 days old or older. A time of 0 or less means the
     * account has no backup, so there is nothing to remind of.
     */
    public static void handleLastBackupTime(Context context, long lastBackupTime, long currentTimeMillis) {
        long days = TimeUnit.MILLISECONDS.toDays(currentTimeMillis - lastBackupTime);
        if (lastBackupTime <= 0 || days < REMIND_AFTER_DAYS) {
            Logger.debug(TAG, "no reminder, last backup days ago: ", days);
            return;
        }
        Logger.info(TAG, "remind, last backup days ago: ", days);
        ReminderNotification.show(context, NOTIFICATION_ID, context.getString(R.string.reminder_not_backup_title),
                context.getString(R.string.reminder_not_backup_text, days));
        ReminderNotification.getPreferences(context).edit().putLong(KEY_NOTIFY_TIME, currentTimeMillis).commit();
    }
}
