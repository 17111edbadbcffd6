package helper;

import android.accounts.Account;
import android.app.Activity;

import miui.accounts.ExtraAccountManager;

import logging.Logger;

/**
 * Keeps an account-bound screen on the account it was opened with.
 */
public abstract class AccountHelper {
    private static final String TAG = "AccountHelper";

    public static Account getAccount(Activity activity) {
        return ExtraAccountManager.getXiaomiAccount(activity);
    }

    /**
     * When the screen has no account, or the signed-in account is gone or another one, the
     * activity is finished and false is returned.
     */
    public static boolean checkAccount(Activity activity, Account account) {
        Account current = ExtraAccountManager.getXiaomiAccount(activity);
        if (account != null && account.equals(current)) {
            return true;
        }
        Logger.info(TAG, "account changed, finish " + activity.getLocalClassName());
        activity.finish();
        return false;
    }
}
