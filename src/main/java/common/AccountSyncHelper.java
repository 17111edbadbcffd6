package common;

import android.accounts.Account;
import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.text.TextUtils;

import logging.Logger;

/**
 * Keeps the saved account name in step with the signed-in account. AccountChangedReceiver reads
 * it to clear the state of an account that signed out.
 */
public class AccountSyncHelper {
    private static final String TAG = "AccountSyncHelper";
    private static AccountSyncHelper sInstance;

    private final Context mContext;

    private AccountSyncHelper(Context context) {
        mContext = context.getApplicationContext();
    }

    public static synchronized AccountSyncHelper getInstance(Context context) {
        if (sInstance == null) {
            sInstance = new AccountSyncHelper(context);
        }
        return sInstance;
    }

    /**
     * With no account the saved name is kept, so the signed-out account can still be cleared.
     */
    public void sync(Account account) {
        if (account == null) {
            return;
        }
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(mContext);
        if (!TextUtils.equals(prefs.getString("account_name", null), account.name)) {
            Logger.info(TAG, "account changed, save the new account name");
            prefs.edit().putString("account_name", account.name).apply();
        }
    }
}
