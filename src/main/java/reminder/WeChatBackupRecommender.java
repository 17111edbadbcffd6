package reminder;

import android.accounts.Account;
import android.content.Context;

import com.miui.cloudbackup.R;
import com.miui.cloudbackup.cloudcontrol.WeChatBackupOverrideConfig;

import common.AppDataSource;
import common.BackupSuccessRecorder;

import core.AutoBackupPolicy;

import device.DeviceTypeHelper;

import java.util.concurrent.TimeUnit;

import miui.accounts.ExtraAccountManager;

import logging.Logger;

/**
 * Recommends backing up WeChat data to a signed-in account that uses backup, has WeChat and has
 * not turned WeChat data backup on; at most once in 30 days per account.
 */
public class WeChatBackupRecommender {
    private static final String TAG = "WeChatBackupRecommender";
    private static final String KEY_RECOMMEND_TIME = "wechat_recommend_time_";
    private static final int NOTIFICATION_ID = 207;
    private static final long REST_DAYS = 30;

    public static void checkRecommend(Context context) {
        Account account = ExtraAccountManager.getXiaomiAccount(context);
        if (account == null || !AutoBackupPolicy.isBackupUsedOrAutoBackupOpened(context)
                || !AppDataSource.isAppDataBackupVisible(context, account)
                || BackupSuccessRecorder.isAppDataBackupEnabled(context, account) || !isSupported(context)) {
            Logger.debug(TAG, "no recommendation");
            return;
        }
        long now = System.currentTimeMillis();
        long recommendTime = ReminderNotification.getPreferences(context).getLong(KEY_RECOMMEND_TIME + account.name, 0);
        if (now - recommendTime < TimeUnit.DAYS.toMillis(REST_DAYS)) {
            Logger.debug(TAG, "recommended recently");
            return;
        }
        Logger.info(TAG, "recommend wechat backup");
        ReminderNotification.show(context, NOTIFICATION_ID, context.getString(R.string.reminder_wechat_title),
                context.getString(R.string.reminder_wechat_text));
        ReminderNotification.getPreferences(context).edit().putLong(KEY_RECOMMEND_TIME + account.name, now).commit();
    }

    /**
     * The cloud config may turn WeChat backup off for a device type; without it, it is supported.
     */
    private static boolean isSupported(Context context) {
        try {
            return WeChatBackupOverrideConfig.isSupported(context,
                    String.valueOf(DeviceTypeHelper.getDeviceType(context)));
        } catch (WeChatBackupOverrideConfig.ConfigNotFoundException e) {
            return true;
        }
    }
}
