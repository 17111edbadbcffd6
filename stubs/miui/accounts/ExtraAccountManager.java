// Stand-in for the platform's account framework (not served by any registry): the signed-in cloud account.
package miui.accounts;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Context;

public class ExtraAccountManager {
    private static final String ACCOUNT_TYPE = "com.xiaomi";

    /** The first account of type com.xiaomi in AccountManager, or null when nobody is signed in. */
    public static Account getXiaomiAccount(Context context) {
        Account[] accounts = AccountManager.get(context).getAccountsByType(ACCOUNT_TYPE);
        return accounts.length > 0 ? accounts[0] : null;
    }
}
