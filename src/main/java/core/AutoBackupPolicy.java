package core;

import android.accounts.Account;
import android.content.Context;
import android.content.SharedPreferences;

import common.BackupSuccessRecorder;

import miui.accounts.ExtraAccountManager;

/**
 * The auto backup switch of each account, kept in private SharedPreferences under the account
 * name. It is off until it is turned on.
 */
public abstract class AutoBackupPolicy {
    private static final String PREFS_NAME = "auto_backup_policy";

    public static boolean isEnabled(Context context, String accountName) {
        return getPreferences(context).getBoolean(enabledKey(accountName), false);
    }

    public static void setEnabled(Context context, String accountName, boolean enabled) {
        getPreferences(context).edit().putBoolean(enabledKey(accountName), enabled).commit();
    }

    /**
     * For the signed-in account: a backup of this device has succeeded, or auto backup is on.
     * False when nobody is signed in.
     */
    public static boolean isBackupUsedOrAutoBackupOpened(Context context) {
        Account account = ExtraAccountManager.getXiaomiAccount(context);
        if (account == null) {
            return false;
        }
        return BackupSuccessRecorder.hasBackupSuccessRecord(context, account) || isEnabled(context, account.name);
    }

    private static String enabledKey(String accountName) {
        return "auto_backup_enabled_" + accountName;
    }

    private static SharedPreferences getPreferences(Context context) {
        return context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }
}
