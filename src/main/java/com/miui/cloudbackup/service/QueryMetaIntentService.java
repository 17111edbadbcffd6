/*
 * Decides, after account setup or when a reminder alarm fires, whether cloud backups exist and
 * whether this device's own backup could be overwritten. The setup action lists the remote
 * metadata directory once. It then reuses that list to store an exists flag in Settings.System and
 * to match this device's UDID. It turns cloud backup off or on, and when the device's backup is
 * unhandled it posts a notification and schedules a reminder. The alarm action lists again and
 * re-posts the notification if this device's backup is still there; offline, it reschedules itself
 * CloudConstants.HOU later. mListResult is shared state: isBackupExistInCloud writes it, and the
 * setup branch must read it only after that call.
 */
package com.miui.cloudbackup.service;

import android.accounts.Account;
import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.provider.Settings;

import com.miui.cloudbackup.CloudBackupCondition;
import com.miui.cloudbackup.R;
import com.miui.cloudbackup.manager.UdidManager;
import com.miui.cloudbackup.network.ErrorCode;
import com.miui.cloudbackup.network.FileStat;
import com.miui.cloudbackup.network.TransportService;
import com.miui.cloudbackup.utils.CloudBackupUtils;
import com.miui.cloudbackup.utils.CloudConstants;
import com.miui.cloudbackup.utils.CloudUtils;
import com.miui.cloudbackup.utils.NetworkUtils;
import com.miui.cloudbackup.utils.PrefUtils;

import java.util.ArrayList;
import java.util.List;

import miui.accounts.ExtraAccountManager;
import miui.cloud.common.XLogger;

/**
 * As an IntentService it handles intents one at a time on a worker thread, so a listing and its
 * mListResult check do not interleave with another intent.
 */
public class QueryMetaIntentService extends IntentService {
    private static final String TAG = "QueryMetaIntentService";
    private static final String ACTION_QUERY_META_ON_SETUP = "QueryMetaOnSetup";
    /**
     * Settings.System key holding 1 when the listing returned any entry and 0 when it returned
     * none.
     */
    private static final String KEY_IS_BACKUP_EXIST = "key_is_backup_exist";
    private static final String RESULT = "result";

    /**
     * Result code of the latest listDir call; it is only meaningful right after
     * isBackupExistInCloud returns.
     */
    private int mListResult;

    public QueryMetaIntentService() {
        super("QueryMetaIntentService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Without a Xiaomi account nothing can be listed, so neither action runs.
        Account account = ExtraAccountManager.getXiaomiAccount(this);
        if (account == null) {
            XLogger.loge("account is null, stops querying");
            return;
        }

        if (ACTION_QUERY_META_ON_SETUP.equals(intent.getAction())) {
            XLogger.logv("HandleIntent ACTION_QUERY_META_ON_SETUP");
            List<FileStat> fsList = new ArrayList<>();
            // The same fsList feeds isCurrentDeviceBackupExist below, so one network listing
            // serves both checks.
            boolean isBackupExistInCloud = isBackupExistInCloud(account, CloudUtils.getMetadataRemoteDir(), fsList);
            XLogger.logv("is Backup exist in cloud: " + isBackupExistInCloud);
            // A failed listing tells nothing, so neither the flag nor the backup switch changes.
            if (mListResult != ErrorCode.OK) {
                return;
            }
            Settings.System.putInt(getContentResolver(), KEY_IS_BACKUP_EXIST, isBackupExistInCloud ? 1 : 0);

            boolean currentDeviceBackupExist = isCurrentDeviceBackupExist(fsList);
            // Records whether this device's own backup was found, independent of whether the user
            // has already handled it.
            CloudBackupUtils.setCoverCloudBackupFlag(getApplicationContext(), currentDeviceBackupExist);
            boolean hasHandledCoverBackup = CloudBackupUtils.hasHandledCoverBackup(getApplicationContext(), account);
            XLogger.logv("current device has backup: " + currentDeviceBackupExist + " has handled cover backup: " + hasHandledCoverBackup);
            // Runs for every successful listing: with no own backup, or with one already handled,
            // cloud backup is switched on.
            checkCloudBackupState(currentDeviceBackupExist, hasHandledCoverBackup);
            // Example: own backup true and handled false closes backup, notifies and schedules a
            // reminder; own backup true and handled true leaves backup on with no notification.
            if (mayCoverBackup(currentDeviceBackupExist, hasHandledCoverBackup)) {
                XLogger.logv("show found Backup notification");
                showFoundBackupNotification(getApplicationContext());
                showNotificationLaterIfCanceled(getApplicationContext(), account.name);
            }


        } else if ("com.miui.cloudbackup.queryMeta".equals(intent.getAction())) {
            if (CloudBackupUtils.isConnected(getApplicationContext())) {
                XLogger.logv("query metadata alarm comes, network connected");
                List<FileStat> fsList = new ArrayList<>();
                // The return value and mListResult are ignored here, so a failed listing leaves
                // fsList empty and reads as no own backup.
                isBackupExistInCloud(account, CloudUtils.getMetadataRemoteDir(), fsList);
                boolean currentDeviceBackupExist = isCurrentDeviceBackupExist(fsList);
                if (currentDeviceBackupExist) {
                    XLogger.logv("show found backup notification again");
                    showFoundBackupNotification(getApplicationContext());
                } else {
                    XLogger.logv("current backup does not exist");
                }
                // Clears the reminder flag set by showNotificationLaterIfCanceled whether or not
                // the notification was shown, so the reminder is one-shot.
                PrefUtils.saveBoolean(getApplicationContext(), account.name + "notify_cover_backup_again", false);
            } else {
                XLogger.logv("query metadata alarm comes, network is not connected, retry a hour later");
                // Offline: only the alarm is rescheduled, and the reminder flag stays set.
                CloudBackupUtils.setNextNotifyAlarm(getApplicationContext(), System.currentTimeMillis() + CloudConstants.HOU);
            }
        }
    }

    private void checkCloudBackupState(boolean isCurrentDeviceBackupExist, boolean hasHandledCoverBackup) {
        if (isCurrentDeviceBackupExist && !hasHandledCoverBackup) {
            XLogger.logv("may cover backup, turn cloudbackup off");
            CloudBackupUtils.closeCloudBackup(getApplicationContext(), TAG);
        } else {
            XLogger.logv("turn cloudbackup on directly");
            CloudBackupUtils.openCloudBackup(getApplicationContext(), TAG);
        }
    }

    private boolean isCurrentDeviceBackupExist(List<FileStat> fsList) {
        // The UDID is read after this init on each call.
        UdidManager.init(getApplicationContext());
        boolean currentDeviceBackupExist = false;

        for (FileStat fileStat : fsList) {
            // The UDID is compared with the name part before the first dot; for example a UDID abc
            // matches abc.meta, while a name without a dot is compared whole. The loop does not
            // stop at a match, and a null UDID matches nothing.
            if (CloudUtils.Device.getUDID() != null && CloudUtils.Device.getUDID().equals(fileStat.name.split("\\.")[0])) {
                currentDeviceBackupExist = true;
            }
        }
        return currentDeviceBackupExist;
    }

    /**
     * Returns true whenever the listing added at least one entry. The listDir result code is kept
     * in mListResult, since a failed listing that leaves fsList empty reads as no backup.
     */
    private boolean isBackupExistInCloud(Account account, String dir, List<FileStat> fsList) {
        boolean isBackupExistInCloud = true;
        CloudBackupCondition condition = new CloudBackupCondition(getApplicationContext(), false, false, CloudUtils.RetryIntervalLevel.LEVEL2);

        try {
            TransportService.init();
            // listDir appends the entries it finds into the caller's fsList and returns a code
            // that is compared with ErrorCode.OK.
            mListResult = NetworkUtils.listDir(account, dir, fsList, condition);
            XLogger.logv("list dir result: " + mListResult + "listsize: " + fsList.size());
        } catch (InterruptedException e) {
            // Interruption becomes an unchecked exception, so handling ends before any setting or
            // backup switch is changed.
            throw new IllegalStateException("query metadata failed");
        }
        // Existence depends only on the list size, not on mListResult.
        if (fsList.size() == 0) isBackupExistInCloud = false;
        return isBackupExistInCloud;
    }

    private boolean mayCoverBackup(boolean currentDeviceBackupExist, boolean hasHandledCoverBackup) {
        // Same condition that makes checkCloudBackupState close backup, so the notification
        // appears exactly when backup was turned off.
        return currentDeviceBackupExist & !hasHandledCoverBackup;
    }

    private void showFoundBackupNotification(Context context) {
        Notification.Builder builder = new Notification.Builder(context)
                .setContentTitle(context.getString(R.string.cloud_backup_have_data))
                .setContentText(context.getString(R.string.cloud_backup_select_recover))
                .setContentIntent(getIntent(context))
                .setSmallIcon(R.drawable.icon);
        Notification notification = builder.build();
        // Assigning replaces any flags the builder set; auto-cancel dismisses the notification
        // when tapped.
        notification.flags = Notification.FLAG_AUTO_CANCEL;
        NotificationManager manager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        // A fixed id makes the alarm path's re-post replace the earlier notification instead of
        // adding a second one.
        manager.notify(202, notification);
    }

    private void showNotificationLaterIfCanceled(Context context, String accountName) {
        // Reminder state is stored per account by prefixing the keys with the account name; the
        // alarm path clears this flag.
        PrefUtils.saveBoolean(context, accountName + "notify_cover_backup_again", true);
        PrefUtils.saveLong(context, accountName + "last_notify_cover_backup_time", System.currentTimeMillis());
        CloudBackupUtils.setNextNotifyAlarm(context, System.currentTimeMillis() + CloudConstants.A_DAY);
    }

    private PendingIntent getIntent(Context context) {
        Intent intent = CloudBackupUtils.getIntent("com.miui.cloudbackup", "com.miui.cloudbackup.choose_cover");
        intent.setFlags(Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
        // Request code 0 with FLAG_UPDATE_CURRENT reuses one PendingIntent across calls and
        // refreshes its contents.
        return PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
    }


}
