package common;

import android.accounts.Account;
import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;

import com.miui.cloudbackup.utils.CloudBackupUtils;
import com.miui.cloudbackup.utils.CloudConstants;

import java.io.File;

import utils.BackupDirectory;

/**
 * Backup results and user choices kept in private SharedPreferences. Keys of a record that belongs
 * to an account end with the account name, so accounts never see each other's records.
 */
public abstract class BackupSuccessRecorder {
    private static final String PREFS_NAME = "backup_success_record";

    private static final String KEY_LAST_BACKUP_SUCCESS_TIME = "last_backup_success_time_";
    private static final String KEY_LAST_BACKUP_TIME = "last_backup_time_";
    private static final String KEY_LAST_BACKUP_RESULT = "last_backup_result_";
    private static final String KEY_SPACE_SHORTAGE = "space_shortage_";
    private static final String KEY_QUOTA_SHORTAGE = "quota_shortage_";
    private static final String KEY_APP_DATA_BACKUP_ENABLED = "app_data_backup_enabled_";
    private static final String KEY_ACCOUNT_CTA_AGREED = "account_cta_agreed_";

    private static final String KEY_CTA_AGREED = "cta_agreed";
    private static final String KEY_PROVISION_SYNC_STATUS = "provision_sync_status";
    private static final String KEY_RESTORE_COMPLETED = "restore_completed";
    private static final String KEY_PROVISION_RESTORED = "provision_restored";

    /**
     * A successful backup of this device is also the account's latest backup.
     */
    public static void recordBackupSuccess(Context context, Account account, long time) {
        getPreferences(context).edit()
                .putLong(KEY_LAST_BACKUP_SUCCESS_TIME + account.name, time)
                .putLong(KEY_LAST_BACKUP_TIME + account.name, time)
                .commit();
    }

    public static long getLastBackupSuccessTime(Context context, Account account, long defaultValue) {
        return getPreferences(context).getLong(KEY_LAST_BACKUP_SUCCESS_TIME + account.name, defaultValue);
    }

    public static boolean hasBackupSuccessRecord(Context context, Account account) {
        return getPreferences(context).contains(KEY_LAST_BACKUP_SUCCESS_TIME + account.name);
    }

    /**
     * The result of the latest backup run of this device, failed or not.
     */
    public static void recordLastBackupResult(Context context, Account account, boolean success) {
        getPreferences(context).edit().putBoolean(KEY_LAST_BACKUP_RESULT + account.name, success).commit();
    }

    public static boolean isLastBackupSuccess(Context context, Account account) {
        return getPreferences(context).getBoolean(KEY_LAST_BACKUP_RESULT + account.name, false);
    }

    /**
     * The latest backup time of the account as the server reported it; -1 when none is stored.
     */
    public static long getLastBackupTime(Context context, Account account) {
        return getPreferences(context).getLong(KEY_LAST_BACKUP_TIME + account.name, -1);
    }

    public static void saveLastBackupTime(Context context, Account account, long time) {
        getPreferences(context).edit().putLong(KEY_LAST_BACKUP_TIME + account.name, time).commit();
    }

    /**
     * True once the account's latest backup time is known locally, from the server or from a
     * backup of this device.
     */
    public static boolean isRecorded(Context context, Account account) {
        return getPreferences(context).contains(KEY_LAST_BACKUP_TIME + account.name);
    }

    /**
     * Forgets both times, so the next check asks the server again.
     */
    public static void clearRecord(Context context, Account account) {
        getPreferences(context).edit()
                .remove(KEY_LAST_BACKUP_SUCCESS_TIME + account.name)
                .remove(KEY_LAST_BACKUP_TIME + account.name)
                .commit();
    }

    public static long getSpaceShortage(Context context, Account account, long defaultValue) {
        return getPreferences(context).getLong(KEY_SPACE_SHORTAGE + account.name, defaultValue);
    }

    public static long getQuotaShortage(Context context, Account account, long defaultValue) {
        return getPreferences(context).getLong(KEY_QUOTA_SHORTAGE + account.name, defaultValue);
    }

    public static boolean isAppDataBackupEnabled(Context context, Account account) {
        return getPreferences(context).getBoolean(KEY_APP_DATA_BACKUP_ENABLED + account.name, false);
    }

    public static void setAppDataBackupEnabled(Context context, Account account, boolean enabled) {
        getPreferences(context).edit().putBoolean(KEY_APP_DATA_BACKUP_ENABLED + account.name, enabled).commit();
    }

    public static boolean isAccountCtaAgreed(Context context, Account account) {
        return getPreferences(context).getBoolean(KEY_ACCOUNT_CTA_AGREED + account.name, false);
    }

    public static boolean isCtaAgreedOrBlocked(Context context) {
        return getPreferences(context).getBoolean(KEY_CTA_AGREED, false);
    }

    public static void setCtaAgreed(Context context, boolean agreed) {
        getPreferences(context).edit().putBoolean(KEY_CTA_AGREED, agreed).commit();
    }

    /**
     * Provision sync may be turned on only while the device is still being set up.
     */
    public static boolean isProvisionAllowed(Context context) {
        return !CloudBackupUtils.deviceProvisioned(context);
    }

    public static void setProvisionSyncStatus(Context context, boolean enabled) {
        getPreferences(context).edit().putBoolean(KEY_PROVISION_SYNC_STATUS, enabled).commit();
    }

    public static void markRestoreCompleted(Context context, boolean completed) {
        getPreferences(context).edit().putBoolean(KEY_RESTORE_COMPLETED, completed).commit();
    }

    public static void markProvisionRestored(Context context, boolean restored) {
        getPreferences(context).edit().putBoolean(KEY_PROVISION_RESTORED, restored).commit();
    }

    /**
     * The uri CloudBackupProvider.openFile serves the file under, or null for a file outside the
     * shared data root.
     */
    public static Uri getFileUri(Context context, File file) {
        String rootPath = BackupDirectory.getSharedDataRoot(context).getPath() + File.separator;
        String path = file.getPath();
        if (!path.startsWith(rootPath)) {
            return null;
        }
        // CloudBackupProvider's authority is the app's package.
        Uri.Builder builder = Uri.parse("content://" + CloudConstants.PACKAGE_CLOUD_BACKUP).buildUpon();
        for (String segment : path.substring(rootPath.length()).split(File.separator)) {
            builder.appendPath(segment);
        }
        return builder.build();
    }

    private static SharedPreferences getPreferences(Context context) {
        return context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }
}
