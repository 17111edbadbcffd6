/*
 * Shows the cloud backup detail screen: an on/off switch, a "backup now" item with a progress
 * state, a backup-frequency chooser and an entry to space management, plus a description footer
 * under the list. Each time the screen is resumed it rereads the account's backup row from a
 * content provider and refreshes the preferences from those fields and from shared preferences.
 * Between onStart and onStop it binds to CloudBackupService and listens for an update broadcast. A
 * successful bind starts a background quota query whose result fills the manage summary. Turning
 * backup on can first ask the service whether this device already has a backup, and routes the
 * user to a restore choice if so.
 */
package com.miui.cloudbackup.ui;

import android.accounts.Account;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Parcel;
import android.os.ResultReceiver;
import android.preference.CheckBoxPreference;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.preference.PreferenceScreen;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.Toast;

import com.miui.cloudbackup.R;
import com.miui.cloudbackup.exceptions.AccountException;
import com.miui.cloudbackup.manager.Metadata;
import com.miui.cloudbackup.manager.MetadataManager;
import com.miui.cloudbackup.service.CloudBackupService;
import com.miui.cloudbackup.task.CloudTaskManager;
import com.miui.cloudbackup.utils.CloudBackupManageSpaceHelper;
import com.miui.cloudbackup.utils.CloudBackupUtils;
import com.miui.cloudbackup.utils.CloudConstants;
import com.miui.cloudbackup.utils.PrefUtils;
import com.xiaomi.mistatistic.sdk.MiStatInterface;
import com.xiaomi.opensdk.exception.AuthenticationException;
import com.xiaomi.opensdk.exception.RetriableException;
import com.xiaomi.opensdk.exception.UnretriableException;

import java.text.SimpleDateFormat;
import java.util.Date;

import miui.accounts.ExtraAccountManager;
import miui.app.ProgressDialog;
import miui.cloud.CloudSyncUtils;
import miui.cloud.common.XLogger;
import miui.os.Build;
import miui.preference.ValuePreference;

/**
 * Preference-based fragment; its state fields are loaded by getCloudBackupInfo and by updateState,
 * and they are read by the click handlers and the dialogs.
 */
public class CloudBackupDetailFragment extends PreferenceFragment {
    /**
     * Index values of the frequency dialog: item 0 is the long interval (normal) and item 1 is the
     * short interval (VIP), so the checked index can be compared with these constants directly.
     */
    private static final int FREQUENCE_VIP = 1;
    private static final int FREQUENCE_NORMAL = 0;

    private static final String TAG = "CloudBackupDetailFragment";

    /**
     * Keys that must match the preference entries in cloud_backup_detail_preference, because
     * findPreference looks them up by these strings.
     */
    private static final String PREF_CLOUD_BACKUP_STATE = "cloudBackupState";
    private static final String PREF_CLOUD_BACKUP_FREQUENCE = "cloudBackupFrequence";
    private static final String PREF_CLOUD_BACKUP_MANAGE = "cloudBackupManage";
    private static final String BACKUP_NOW = "backupNow";

    /**
     * Service action and extra keys shared with CloudBackupService for the metadata query made
     * when backup is switched on.
     */
    private static final String ACTION_QUERY_META = "com.miui.cloudbackup.query_all_metadata";
    private static final String QUERY_METADATA_RECEIVER = "QueryAllMetadataReceiver";
    private static final String QUERY_RESULT = "queryResult";
    private static final String ACTION_CHOOSE_COVER = "com.miui.cloudbackup.choose_cover";

    private static final String MI_STAT = "备份详情";
    private static final String CLOSE = "关闭";
    private static final String OPEN = "打开";
    private static final String TO_MANAGE_SPACE = "进入管理空间";
    private static final String CHOOSE_FREQUENCE = "选择备份频率";
    private static final String TO_SHARE_ACTIVITY = "进入会员购买页";

    private ProgressBarPreference mPrefBackupNow;
    private CheckBoxPreference mPrefCloudBackupState;
    private ValuePreference mPrefCloudBackupFrequence;
    private ValuePreference mPrefCloudBackupManage;

    private ListView mListView;
    private CloudBackupDetailDiscription mCloudBackupDetailDiscription;
    private AsyncTask<Boolean, Void, Integer> mQueryQuotaTask;
    private ProgressDialog mProgressDialog;

    /**
     * Copied from the provider row by getCloudBackupInfo: column 0 as a flag (>0 means open) and
     * column 1 as the last backup time in milliseconds.
     */
    private boolean mIsCloudBackupOpen;
    private long mCloudBackupTime;
    /**
     * Columns 3 and 4 of the same row; needRestore combines them to decide whether switching on
     * must first offer a restore.
     */
    private int mCloudBackupFlag;
    private int mCloudBackupNoRestore;

    // 最新备份的文件数量
    private int quantity = 0;
    // 云空间占用情况
    private String mUsed;
    // 用户是否为VIP
    private boolean isVip = false;
    // 备份频率选择对话框中选择的备份频率
    private int choice;

    private String mDateFormatString;
    /**
     * Registered in onStart and unregistered in onStop, so broadcasts arrive only while the
     * fragment is started.
     */
    private BroadcastReceiver mBackupFinishReceiver;
    /**
     * Non-null only between onServiceConnected and onServiceDisconnected or doUnbindService; the
     * backup-now click depends on it being set.
     */
    private CloudBackupService mService = null;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        // Preferences must be inflated before the findPreference calls below, or every lookup
        // returns null.
        addPreferencesFromResource(R.xml.cloud_backup_detail_preference);
        mDateFormatString = getString(R.string.cloud_back_up_date_format);

        mPrefCloudBackupState = (CheckBoxPreference) findPreference(PREF_CLOUD_BACKUP_STATE);
        if (mPrefCloudBackupState != null) {
            mPrefCloudBackupState.setSummary(R.string.cloud_backup_detail_state_summary);
        }

        mPrefBackupNow = (ProgressBarPreference) findPreference(BACKUP_NOW);

        mPrefCloudBackupFrequence = (ValuePreference) findPreference(PREF_CLOUD_BACKUP_FREQUENCE);
        if (mPrefCloudBackupFrequence != null) {
            mPrefCloudBackupFrequence.setShowRightArrow(true);
        }

        mPrefCloudBackupManage = (ValuePreference) findPreference(PREF_CLOUD_BACKUP_MANAGE);
        if (mPrefCloudBackupManage != null) {
            mPrefCloudBackupManage.setSummary(getString(R.string.latest_backup_time_loading));
            mPrefCloudBackupManage.setShowRightArrow(true);
        }

        // The description view is attached as a list footer so it scrolls below the last
        // preference.
        mCloudBackupDetailDiscription = new CloudBackupDetailDiscription(getActivity());
        View view = inflater.inflate(R.layout.backup_detail_fragment, container, false);
        mListView = (ListView) view.findViewById(android.R.id.list);
        if (mListView != null) {
            mListView.addFooterView(mCloudBackupDetailDiscription);
        }

        return view;
    }

    @Override
    public void onStart() {
        // Registration and binding happen together here and are undone together in onStop; the
        // unbind there requires that this bind ran first.
        registerFinishReceiver();
        doBindService(getActivity());
        super.onStart();
    }

    @Override
    public void onResume() {
        // The provider is read before updateState so the switch and the summaries reflect the
        // current row rather than values from the previous resume.
        getCloudBackupInfo();
        updateState();
        // 入口统计
        MiStatInterface.recordPageStart(getActivity(), MI_STAT);
        super.onResume();
    }

    @Override
    public void onPause() {
        // 入口统计
        MiStatInterface.recordPageEnd();
        super.onPause();
    }

    /**
     * Caches the VIP flag and the default frequency index first, because updateBackupSummary and
     * the frequency dialog both read the cached isVip field.
     */
    private void updateState() {
        isVip = isVip();
        choice = getDefaultChoice();
        mPrefCloudBackupState.setChecked(mIsCloudBackupOpen);
        setPreferencesEnabled(mIsCloudBackupOpen);

        // Before the service connects, the progress state is left unchanged here;
        // onServiceConnected sets it once the bind completes.
        if (mService != null)
            mPrefBackupNow.setTaskInprogress(CloudTaskManager.getInstance().taskExists("applist"));
        updateBackupSummary();
    }


    /**
     * The frequency summary follows isVip and the stored normal-frequency flag; the backup-now
     * summary shows the last backup time, or nothing when that time is 0 or less.
     */
    private void updateBackupSummary() {
        mPrefCloudBackupFrequence.setSummary(getBackupInterval());

        mPrefBackupNow.setSummary(mCloudBackupTime > 0 ?
                String.format(getString(R.string.cloud_backup_detail_time), getTime(mCloudBackupTime)) : null);
    }

    /**
     * Listens only for the update action; BackupFinishReceiver reacts to it.
     */
    private void registerFinishReceiver() {
        IntentFilter filter = new IntentFilter();
        filter.addAction("com.miui.cloudbackup.action.update");
        mBackupFinishReceiver = new BackupFinishReceiver();
        getActivity().registerReceiver(mBackupFinishReceiver, filter);
    }

    @Override
    public void onStop() {
        // Cancelling with interrupt set also stops the retry sleep in getTotalUsedSize, so a
        // stopped screen does not keep waiting on the quota server.
        if (mQueryQuotaTask != null && mQueryQuotaTask.getStatus() == AsyncTask.Status.RUNNING)
            mQueryQuotaTask.cancel(true);

        getActivity().unregisterReceiver(mBackupFinishReceiver);
        doUnbindService(getActivity());
        super.onStop();
    }


    /**
     * BIND_AUTO_CREATE starts the service if needed; the connection callback below then fills
     * mService and starts the quota query.
     */
    private void doBindService(Context context) {
        Intent intent = new Intent(context, CloudBackupService.class);
        context.bindService(intent, mConnection, Context.BIND_AUTO_CREATE);
    }

    /**
     * mService is cleared by hand because onServiceDisconnected is not called for a normal unbind.
     */
    private void doUnbindService(Context context) {
        context.unbindService(mConnection);
        mService = null;
    }

    /**
     * Each completed bind, so each onStart, triggers a fresh quota query and resyncs the progress
     * state with any running "applist" task.
     */
    private ServiceConnection mConnection = new ServiceConnection() {
        public void onServiceConnected(ComponentName className, IBinder service) {
            mService = ((CloudBackupService.LocalBinder) service).getService();
            mPrefBackupNow.setTaskInprogress(CloudTaskManager.getInstance().taskExists("applist"));
            queryQuota(true);
        }

        public void onServiceDisconnected(ComponentName className) {
            mService = null;
        }
    };

    /**
     * Dispatches by which preference was clicked. Backup-now guard failures return false early
     * without calling super; the other branches fall through to the default handling.
     */
    @Override
    public boolean onPreferenceTreeClick(PreferenceScreen preferenceScreen, Preference preference) {
        boolean handled = false;
        if (preference == mPrefCloudBackupState) {
            // The checkbox has already toggled by the time this runs, so isChecked is the state
            // the user asked for.
            if (mPrefCloudBackupState.isChecked()) {
                XLogger.logv("try to open cloud backup, cover flag: " + mCloudBackupFlag
                        + " handle cover: " + mCloudBackupNoRestore);
                // In the cover case, backup is not opened here; giveChanceToRestore opens it
                // later, only if the service reports no backup for this device.
                if (needRestore()) {
                    XLogger.logv("in cover state");
                    giveChanceToRestore();
                } else {
                    XLogger.logv("not in cover state, open directly");
                    setPreferencesEnabled(true);
                    // 入口统计记录
                    MiStatInterface.recordCountEvent("点击按钮", OPEN);
                    CloudBackupUtils.openCloudBackup(getActivity(), TAG);
                }
            } else {
                XLogger.logv("try to close cloud backup");
                setPreferencesEnabled(false);
                // 入口统计记录
                MiStatInterface.recordCountEvent("点击按钮", CLOSE);
                CloudBackupUtils.closeCloudBackup(getActivity(), TAG);
            }
        } else if (preference == mPrefBackupNow) {
            // Guards run in order: service bound, user mode, Wi-Fi, no pending restore. Each
            // failure shows a toast (except the first) and starts nothing.
            if (mService == null)
                return false;

            if (Build.getUserMode() == 1) {
                Toast.makeText(getActivity(),
                        R.string.can_not_backup_in_lite_mode, Toast.LENGTH_SHORT).show();
                return false;
            }

            if (!CloudBackupUtils.isWifiConnected(getActivity())) {
                Toast.makeText(getActivity(), getString(R.string.open_wifi), Toast.LENGTH_SHORT).show();
                return false;
            }

            if (CloudTaskManager.getInstance().existRestoreTask()) {
                Toast.makeText(getActivity(), getString(R.string.restore_task_unfinished), Toast.LENGTH_SHORT).show();
                return false;
            }

            // A second tap while an "applist" task exists does nothing, so only one such backup is
            // queued at a time.
            if (CloudTaskManager.getInstance().taskExists("applist"))
                return false;
            else {
                CloudTaskManager.getInstance().backupApplist();
                mPrefBackupNow.setTaskInprogress(true);
            }
        } else if (preference == mPrefCloudBackupFrequence) {
            // 入口统计记录
            MiStatInterface.recordCountEvent("点击按钮", CHOOSE_FREQUENCE);
            showBackupFrequenceChoice();
        } else if (preference == mPrefCloudBackupManage) {
            // 入口统计记录
            MiStatInterface.recordCountEvent("点击按钮", TO_MANAGE_SPACE);
            Intent intent = new Intent(getActivity(), CloudBackupManageSpaceActivity.class);
            getActivity().startActivity(intent);
        }
        // The result of the default handling is returned for every branch that reaches here,
        // including the ones that acted above.
        handled = super.onPreferenceTreeClick(preferenceScreen, preference);
        return handled;
    }

    /**
     * Disabling also clears the progress indicator so a switched-off screen never shows a running
     * backup.
     */
    private void setPreferencesEnabled(boolean enabled) {
        mPrefCloudBackupFrequence.setEnabled(enabled);
        mPrefBackupNow.setEnabled(enabled);
        if (!enabled)
            mPrefBackupNow.setTaskInprogress(false);
    }

    /**
     * Example: flag 1 and no-restore -1 gives true; flag 1 with no-restore 0, or flag 0 with any
     * value, gives false.
     */
    private boolean needRestore() {
        return mCloudBackupFlag > 0 && mCloudBackupNoRestore < 0;
    }

    /**
     * Choice is reset to the stored default before showing, so a dialog closed without OK leaves
     * no stale selection for the next one.
     */
    private void showBackupFrequenceChoice() {
        choice = getDefaultChoice();
        new AlertDialog.Builder(getActivity())
                .setTitle(getString(R.string.cloud_back_up_frequence_choice_title))
                .setSingleChoiceItems(new String[] {
                        getString(R.string.cloud_back_up_frequence_long),
                        getString(R.string.cloud_back_up_frequence_short)
                }, getDefaultChoice(), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        XLogger.logv("backup frequency choice: " + choice);
                        choice = which;
                    }
                })
                .setIconAttribute(android.R.attr.alertDialogIcon)
                .setCancelable(true)
                .setPositiveButton(R.string.cloud_back_up_ok_btn, new DialogInterface.OnClickListener() {
                    // Only a non-VIP user who picks VIP sees the membership dialog. A VIP user's
                    // pick is saved and the service is asked to reopen backup. A non-VIP user
                    // picking normal changes nothing, because normal is already that user's only
                    // frequency.
                    public void onClick(DialogInterface dialog, int which) {
                        if (choice == FREQUENCE_VIP) {
                            XLogger.logv("choose vip frequency");
                            if (isVip) {
                                XLogger.logv("user is vip");
                                PrefUtils.saveBoolean(getActivity(), "freqence_normal", false);
                                updateBackupSummary();
                                Intent intent = new Intent(getActivity(), CloudBackupService.class);
                                intent.setAction("open_cloud_back_up");
                                getActivity().startService(intent);
                            } else {
                                XLogger.logv("show share Activity to become vip");
                                showShareActivityDialog();
                            }
                        } else if (choice == FREQUENCE_NORMAL && isVip) {
                            XLogger.logv("vip user choose frequency normal");
                            PrefUtils.saveBoolean(getActivity(), "freqence_normal", true);
                            updateBackupSummary();
                            Intent intent = new Intent(getActivity(), CloudBackupService.class);
                            intent.setAction("open_cloud_back_up");
                            getActivity().startService(intent);
                        }
                    }
                })
                .setNegativeButton(R.string.button_cancel, null)
                .create()
                .show();
    }

    /**
     * The confirm button opens the membership purchase page for this package; cancel just closes
     * the dialog.
     */
    private void showShareActivityDialog() {
        new AlertDialog.Builder(getActivity())
                .setTitle(getString(R.string.cloud_back_up_share_activity_title))
                .setMessage(getString(R.string.cloud_back_up_share_activity_discription))
                .setIconAttribute(android.R.attr.alertDialogIcon)
                .setCancelable(true)
                .setPositiveButton(R.string.cloud_back_up_share_activity_confirm, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        MiStatInterface.recordCountEvent("点击按钮", TO_SHARE_ACTIVITY);
                        CloudSyncUtils.startMiCloudMemberActivity(getActivity(), "com.miui.cloudbackup");
                    }
                })
                .setNegativeButton(R.string.button_cancel, null)
                .create()
                .show();
    }

    /**
     * Without Wi-Fi the metadata query is not attempted and the user is sent to the warning
     * dialog, which turns backup back off.
     */
    private void giveChanceToRestore() {
        if (CloudBackupUtils.isWifiConnected(getActivity())) {
            mProgressDialog = ProgressDialog.show(getActivity(), null, getString(R.string.cloud_back_up_opening));
            XLogger.logv("start cloud back up service to get self meta");
            Intent queryMetaIntent = new Intent(getActivity(), CloudBackupService.class);
            queryMetaIntent.setAction(ACTION_QUERY_META);
            // The receiver is built on the main looper, so onReceiveResult runs on the UI thread
            // and can touch views and start activities.
            queryMetaIntent.putExtra(QUERY_METADATA_RECEIVER, receiverForSending(
                    new ResultReceiver(new Handler(Looper.getMainLooper())) {
                        @Override
                        protected void onReceiveResult(int resultCode, Bundle resultData) {
                            // The result can arrive after the screen is gone, so nothing is done
                            // when there is no live activity.
                            if (getActivity() == null || getActivity().isDestroyed()) {
                                XLogger.log("activity is destroyed");
                            } else {
                                // Only RESULT_OK is acted on. It dismisses the progress dialog and
                                // then either opens the cover page or switches backup on and
                                // clears the cover flag.
                                if (resultCode == Activity.RESULT_OK) {
                                    if (mProgressDialog != null)
                                        mProgressDialog.dismiss();

                                    // True means the service found an existing backup for this
                                    // device, so the user chooses on the cover page instead of
                                    // backup being opened here.
                                    if (resultData.getBoolean(QUERY_RESULT)) {
                                        XLogger.logv("current device has backup, show handle cover page");
                                        Intent startRestorePageIntent = new Intent(getActivity(), QueryRestoreInSystemActivity.class);
                                        startRestorePageIntent.setAction(ACTION_CHOOSE_COVER);
                                        getActivity().startActivity(startRestorePageIntent);
                                        CloudBackupUtils.cancelNotification(getActivity(), 202);
                                    } else {
                                        XLogger.logv("current device does not have backup, turn cloudbackup on");
                                        CloudBackupUtils.openCloudBackup(getActivity(), TAG);
                                        setPreferencesEnabled(true);
                                        CloudBackupUtils.setCoverCloudBackupFlag(getActivity(), false);
                                    }
                                }
                            }
                        }
                    }
            ));
            getActivity().startService(queryMetaIntent);
        } else {
            XLogger.logv("wifi is not connected, pop dialog");
            showNetworkUnavailableWarn();
        }
    }

    /**
     * Writing a ResultReceiver to a parcel stores only its binder, and reading it back yields a
     * plain ResultReceiver. The receiving side therefore never needs the anonymous subclass, and a
     * send on the copy is forwarded to the original receiver's handler.
     */
    private static ResultReceiver receiverForSending(ResultReceiver actualReceiver) {
        Parcel parcel = Parcel.obtain();
        actualReceiver.writeToParcel(parcel, 0);
        parcel.setDataPosition(0);
        ResultReceiver receiverForSending = ResultReceiver.CREATOR.createFromParcel(parcel);
        parcel.recycle();
        return receiverForSending;
    }

    /**
     * Not cancelable, so the only way out is OK, which unchecks the switch and closes backup to
     * match.
     */
    private void showNetworkUnavailableWarn() {
        new AlertDialog.Builder(getActivity())
                .setTitle(getString(R.string.app_name))
                .setMessage(getString(R.string.cloud_back_up_no_network_warn))
                .setIconAttribute(android.R.attr.alertDialogIcon)
                .setCancelable(false)
                .setPositiveButton(R.string.cloud_back_up_ok_btn, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        mPrefCloudBackupState.setChecked(false);
                        CloudBackupUtils.closeCloudBackup(getActivity(), TAG);
                    }
                })
                .create()
                .show();
    }

    /**
     * Result codes: 0 means success, -1 means no account, -10000 means the used size came back
     * null. onPostExecute maps each code to a summary or a toast.
     */
    private void queryQuota(boolean needCalBackupSize) {
        mQueryQuotaTask = new AsyncTask<Boolean, Void, Integer>() {
            @Override
            protected Integer doInBackground(Boolean... params) {
                // Runs on a pool thread and reads mService, which is set only after
                // onServiceConnected.
                mService.tryQuery();
                quantity = getBackupQuantity();

                try {
                    mUsed = getTotalUsedSize();
                } catch (AccountException e1) {
                    XLogger.loge("account is null");
                    return -1;
                }

                // Any path in getTotalUsedSize that ends without a result, including exhausted
                // retries, reaches here as null and becomes -10000.
                return mUsed == null ? -10000 : 0;
            }

            @Override
            protected void onPostExecute(Integer result) {
                XLogger.logv("queryQuota onPostExecute result: " + result);
                // On success the summary carries only the used size when the count is 0, and both
                // the count and the size otherwise.
                switch (result) {
                    case 0:
                        String s = quantity == 0 ? String.format(getString(R.string.backup_size_summary), mUsed) :
                                String.format(getString(R.string.cloud_backup_detail_manage_summary), quantity, mUsed) ;
                        mPrefCloudBackupManage.setSummary(s);
                        break;
                    case -1:
                        Toast.makeText(getActivity(), getString(R.string.account_error),
                                Toast.LENGTH_LONG).show();
                        break;
                    default:
                        Toast.makeText(getActivity(), getString(R.string.error_unknown),
                                Toast.LENGTH_LONG).show();
                        break;
                }
            }

            // Counts metadata whose update time is later than both its backup-start and
            // remove-start times. Example: update 200, backup start 100, remove start 150 counts;
            // update 200 with backup start 250 does not.
            public int getBackupQuantity() {
                quantity = 0;
                // When no MetadataManager instance exists the count stays 0, and the summary then
                // shows the size alone.
                if (MetadataManager.getInstance() != null) {
                    for (Metadata appMetadata : MetadataManager.getInstance().getAllMetadata()) {
                        if (appMetadata.updateTime > appMetadata.startBackupTime &&
                                appMetadata.updateTime > appMetadata.startRemoveTime)
                            quantity++;
                    }
                }
                return quantity;
            }
        };
        mQueryQuotaTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, needCalBackupSize);
    }

    /**
     * Makes at most five attempts. Only RetriableException leads to another try, after a 10-second
     * sleep, so five retriable failures cost about 50 seconds. Success and the other caught
     * exceptions end the loop.
     */
    private String getTotalUsedSize() throws AccountException {
        String result = null;
        Account account;
        for (int i = 0; i < 5; i++) {
            try {
                // A missing account throws AccountException, which doInBackground turns into
                // result -1.
                if ((account = ExtraAccountManager.getXiaomiAccount(getActivity())) == null)
                    throw new AccountException();

                result = CloudBackupManageSpaceHelper.queryQuota(account);
                break;
            } catch (UnretriableException e) {
                XLogger.loge("UnretriableException in CloudBackupManageSpaceHelper.queryQuota()", e);
            } catch (RetriableException e) {
                // An interrupt, such as the one cancel(true) sends from onStop, ends this wait
                // and the loop, so no further attempt is made.
                try {
                    Thread.sleep(10 * 1000);
                } catch (InterruptedException e1) {
                    XLogger.loge("InterruptedException when sleep", e1);
                    Thread.currentThread().interrupt();
                    break;
                }
                continue;
            } catch (AuthenticationException e) {
                XLogger.loge("AuthenticationException in CloudBackupManageSpaceHelper.queryQuota()", e);
            }
            // Reached after a success or after a non-retriable failure; only the retriable branch
            // skips it with continue.
            break;
        }
        return result;
    }

    /**
     * With no account, or no matching row, the fields keep their previous values, which start as
     * false and 0.
     */
    private void getCloudBackupInfo() {
        ContentResolver resolver = getActivity().getContentResolver();
        Cursor cursor = null;
        Account account = ExtraAccountManager.getXiaomiAccount(getActivity());
        if (account != null) {
            try {
                cursor = resolver.query(CloudConstants.URI_CLOUD_BACKUP_INFO, null,
                        "account_name=?", new String[]{account.name}, null);
                // Only the first row is read. The columns are taken by position, so the provider's
                // column order must stay as used here.
                if (cursor != null && cursor.moveToFirst()) {
                    mIsCloudBackupOpen = cursor.getInt(0) > 0;
                    mCloudBackupTime = cursor.getLong(1);
                    mCloudBackupFlag = cursor.getInt(3);
                    mCloudBackupNoRestore = cursor.getInt(4);
                    XLogger.logv("cloud backup info: isOpen: " + mIsCloudBackupOpen + " cover flag: "
                            + mCloudBackupFlag + " handle cover: " + mCloudBackupNoRestore);
                }
            } finally {
                if (cursor != null) cursor.close();
            }
        }
    }

    /**
     * A new formatter is built on each call with the pattern from resources, using the default
     * locale and time zone.
     */
    private String getTime(long milliseconds) {
        return new SimpleDateFormat(mDateFormatString).format(new Date(milliseconds));
    }

    /**
     * Short interval only when the user is VIP and has not stored a preference for normal
     * frequency; every other case shows the long interval.
     */
    private String getBackupInterval() {
        if (isVip && !PrefUtils.getBoolean(getActivity(), "freqence_normal", false)) {
            return String.format(getString(R.string.cloud_backup_detail_frequence_day)
                    , getString(R.string.cloud_back_up_interval_short));
        } else {
            return String.format(getString(R.string.cloud_backup_detail_frequence_day)
                    , getString(R.string.cloud_back_up_interval_long));
        }
    }

    /**
     * Reads the stored VIP flag, defaulting to false when it was never saved.
     */
    private boolean isVip() {
        return PrefUtils.getBoolean(getActivity(), "isVIP", false);
    }

    /**
     * The stored flag defaults to "not VIP", so with nothing saved a non-VIP user gets NORMAL (0)
     * and a VIP user gets VIP (1).
     */
    private int getDefaultChoice() {
        return PrefUtils.getBoolean(getActivity(), "freqence_normal", (!isVip())) ?
                FREQUENCE_NORMAL : FREQUENCE_VIP;
    }

    /**
     * Handles the update broadcast registered in onStart by clearing the progress state, showing a
     * success toast and reloading the backup time into the summaries.
     */
    private class BackupFinishReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            if ("com.miui.cloudbackup.action.update".equals(intent.getAction())) {
                mPrefBackupNow.setTaskInprogress(false);
                Toast.makeText(getActivity(), getString(R.string.backup_successfully), Toast.LENGTH_SHORT).show();
                // Only the summaries are refreshed; the switch and the enabled states are left as
                // they are until the next updateState.
                getCloudBackupInfo();
                updateBackupSummary();
            }
        }
    }
}
