package core;

import android.accounts.Account;
import android.content.Context;

import com.miui.cloudbackup.utils.PrefUtils;

import logging.Logger;

/**
 * Keeps the member level that the cloud service app broadcasts: any level but "None" is VIP, as
 * CloudServiceVIPReceiver stores it.
 */
public abstract class MemberLevelUpdater {
    private static final String TAG = "MemberLevelUpdater";

    public static void updateLevel(Context context, Account account, String level) {
        Logger.info(TAG, "member level " + level);
        PrefUtils.saveBoolean(context, "isVIP", !"None".equals(level));
    }
}
