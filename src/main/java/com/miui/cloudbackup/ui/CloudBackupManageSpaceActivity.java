/*
 * Shows how much cloud backup space the account uses and which devices hold backups, and lets the
 * user delete a device's backup. Binding to CloudBackupService in onResume leads to
 * onServiceConnected, which starts queryQuota. Its background step fetches total usage and device
 * model names, and its UI step rebuilds the device lists from MetadataManager and redraws. A
 * delete button opens a confirmation dialog, then removeDevice runs the removal in the background,
 * drops the device from the local lists on success and queries quota again without rebuilding
 * them. A broadcast receiver registered between onResume and onPause refreshes the page when an
 * update action arrives.
 */
package com.miui.cloudbackup.ui;

import android.accounts.Account;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.IBinder;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.miui.cloudbackup.CloudBackupCondition;
import com.miui.cloudbackup.R;
import com.miui.cloudbackup.exceptions.AccountException;
import com.miui.cloudbackup.manager.Metadata;
import com.miui.cloudbackup.manager.MetadataManager;
import com.miui.cloudbackup.recorder.CloudBackupRecorder;
import com.miui.cloudbackup.service.CloudBackupService;
import com.miui.cloudbackup.task.CloudTaskManager;
import com.miui.cloudbackup.utils.CloudBackupManageSpaceHelper;
import com.miui.cloudbackup.utils.CloudBackupUtils;
import com.miui.cloudbackup.utils.CloudConstants;
import com.miui.cloudbackup.utils.CloudUtils;
import com.miui.cloudbackup.utils.NetworkUtils;
import com.miui.cloudbackup.utils.Utils;
import com.xiaomi.accountsdk.account.XMPassport;
import com.xiaomi.accountsdk.account.data.DeviceModelInfo;
import com.xiaomi.accountsdk.request.AccessDeniedException;
import com.xiaomi.accountsdk.request.AuthenticationFailureException;
import com.xiaomi.accountsdk.request.InvalidResponseException;
import com.xiaomi.mistatistic.sdk.MiStatInterface;
import com.xiaomi.opensdk.exception.AuthenticationException;
import com.xiaomi.opensdk.exception.RetriableException;
import com.xiaomi.opensdk.exception.UnretriableException;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import miui.accounts.ExtraAccountManager;
import miui.app.Activity;
import miui.cloud.common.XLogger;

public class CloudBackupManageSpaceActivity extends Activity implements View.OnClickListener {
    private static final String TAG = "CloudManageSpaceActivity";
    private static final String MI_STAT = "管理空间";
    private static final String DELETE_BACKUP = "删除备份";
    /**
     * Result code shared by both task callbacks; the other codes in use are 0 for success, -1 for
     * a missing account and -10000 for a failed query or removal.
     */
    private static final int NETWORK_ERROR = -2;

    private AsyncTask<Boolean, Void, Integer> mQueryQuotaTask;
    private AsyncTask<String, Void, Integer> mRemoveDeviceSpaceTask;
    private String mUsed;
    private HashMap<String, DeviceModelInfo> mDeviceModelInfos;

    /**
     * Maps each other device's udid to its deviceName; rebuilt by calculateBackupSize and pruned
     * by removeOtherDeviceMeta.
     */
    private Map<String, String> mDeviceNameMap = new HashMap<String, String>();
    /**
     * Metadata of every device except this one, in MetadataManager order; list row positions index
     * straight into it.
     */
    private ArrayList<Metadata> mOtherDevicesData = new ArrayList<Metadata>();
    /**
     * Metadata whose udid matches this device's UDID; null hides the whole current-device section
     * in updateView.
     */
    private Metadata mCurrentDeviceData;
    /**
     * Backup size in bytes for each Metadata, filled by calculateBackupSize from getBackupSize and
     * read back with the same Metadata object as key.
     */
    public Map<Metadata, Long> mCloudSizeInfo = new HashMap<Metadata, Long>();
    /**
     * Server time taken at each quota query; start times are compared with it to tell a backup or
     * removal still in process from one that looks unfinished.
     */
    private long mServerTime;
    private BroadcastReceiver mBackupFinishReceiver;

    private TextView mTotalSpaceTv;

    private ViewGroup mCurrentDevice;
    private TextView mSize;
    private Button mDelete;
    private LinearLayout mCurrentDeviceDetailLayout;

    private ViewGroup mOtherDevices;
    private ListView mList;
    private BaseAdapter mAdapter;
    private LinearLayout mLoadingLayout;

    /**
     * Set by getDialogMessage just before the dialog shows and read when the user confirms, so the
     * confirm handler knows whether to cancel running restore tasks first.
     */
    boolean needCancelTask = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        initView();
    }

    private void registerFinishReceiver() {
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("com.miui.cloudbackup.action.update");
        mBackupFinishReceiver = new BackupFinishReceiver();
        registerReceiver(mBackupFinishReceiver, intentFilter);
    }

    private void initView() {
        setContentView(R.layout.cloud_app_manage_space);
        getActionBar().setTitle(getString(R.string.app_name));

        mSize = (TextView) findViewById(R.id.size);
        mDelete = (Button) findViewById(R.id.delete);
        mCurrentDevice = (ViewGroup) findViewById(R.id.current_device);
        mCurrentDeviceDetailLayout = (LinearLayout) findViewById(R.id.current_device_detail);
        mOtherDevices = (ViewGroup) findViewById(R.id.other_devices);
        mList = (ListView) findViewById(R.id.list);
        mTotalSpaceTv = (TextView) findViewById(R.id.total_space);
        mLoadingLayout = (LinearLayout) findViewById(R.id.loading);

        mAdapter = new OtherDevicesDataAdapter(getLayoutInflater());
        mList.setAdapter(mAdapter);

        mTotalSpaceTv.setText(String.format(getString(R.string.managespace_total_space), getString(R.string.latest_backup_time_loading)));
    }

    @Override
    protected void onResume() {
        // Guarded by mIsBound, so coming back to the page does not bind twice; the first
        // connection triggers the initial quota query.
        doBindService(this);
        // Registered here and unregistered in onPause, so update broadcasts refresh the page only
        // while it is in front; the service binding, by contrast, lasts until onDestroy.
        registerFinishReceiver();
        MiStatInterface.recordPageStart(this, MI_STAT);
        super.onResume();
    }

    @Override
    protected void onPause() {
        unregisterReceiver(mBackupFinishReceiver);
        MiStatInterface.recordPageEnd();
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        // Cancelling with interruption stops the background work, and a cancelled AsyncTask skips
        // onPostExecute, so no views are touched after destroy.
        if (mQueryQuotaTask != null && mQueryQuotaTask.getStatus() == AsyncTask.Status.RUNNING) {
            mQueryQuotaTask.cancel(true);
        }

        if (mRemoveDeviceSpaceTask != null && mRemoveDeviceSpaceTask.getStatus() == AsyncTask.Status.RUNNING) {
            mRemoveDeviceSpaceTask.cancel(true);
        }
        hideLoadingView();
        doUnbindService(this);
        super.onDestroy();
    }

    /**
     * Shows nothing when there is no connection; the appear animation plays only on a change from
     * GONE, so repeated calls do not restart it.
     */
    private void showLoadingView() {
        if (!CloudBackupUtils.isConnected(this)) {
            return;
        }
        if (mLoadingLayout.getVisibility() == View.GONE) {
            mLoadingLayout.startAnimation(AnimationUtils.loadAnimation(this, R.anim.appear));
        }
        mLoadingLayout.setVisibility(View.VISIBLE);
    }

    private void hideLoadingView() {
        if (mLoadingLayout.getVisibility() == View.VISIBLE) {
            mLoadingLayout.startAnimation(AnimationUtils.loadAnimation(this, R.anim.disappear));
        }
        mLoadingLayout.setVisibility(View.GONE);
    }

    @Override
    public void onClick(View v) {
        // Only delete buttons reach here, each tagged with its device Metadata by
        // showDeleteButton. Taps are ignored while a removal task is running.
        if (v instanceof Button) {
            MiStatInterface.triggerUploadManually();
            final Metadata device = (Metadata) v.getTag();
            if (mRemoveDeviceSpaceTask == null || mRemoveDeviceSpaceTask.getStatus() != AsyncTask.Status.RUNNING) {
                String message = getDialogMessage(device);
                showConvirmDeleteDialog(device, message);
            }
        }
    }

    /**
     * Picks one of four prompts. If the device matches the udid in the saved task state, a restore
     * is using it: needCancelTask is set and the prompt warns about the running restore on this
     * device or the restore from that device. Otherwise the plain delete prompt names the current
     * device or the looked-up model name, and a delete count event is recorded.
     */
    private String getDialogMessage(final Metadata device) {
        String message;
        String udid = CloudBackupUtils.getTaskState(getApplicationContext());
        if (device.udid.equals(udid)) {
            needCancelTask = true;
            if (CloudUtils.Device.getUDID().equals(device.udid)) {
                XLogger.logv("remove the back up data from which the device is restoring");
                message = String.format(getString(R.string.cloud_task_in_process),
                        getString(R.string.cloud_restore_task));
            } else {
                message = String.format(getString(R.string.cloud_restore_from_other_device),
                        getDeviceName(device));
            }
        } else {
            needCancelTask = false;
            if (CloudUtils.Device.getUDID().equals(device.udid)) {
                MiStatInterface.recordCountEvent(DELETE_BACKUP,
                        getString(R.string.cloud_app_current_device));
                message = String.format(getString(R.string.device_delete_prompt),
                        getString(R.string.cloud_app_current_device));
            } else {
                MiStatInterface.recordCountEvent(DELETE_BACKUP, getDeviceName(device));
                message = String.format(getString(R.string.device_delete_prompt), getDeviceName(device));
            }
        }
        return message;
    }

    private void showConvirmDeleteDialog (final Metadata device, String message) {
        new AlertDialog.Builder(this)
        .setMessage(message)
        .setIconAttribute(android.R.attr.alertDialogIcon)
        .setCancelable(true)
        .setNegativeButton(R.string.button_cancel, null)
        .setPositiveButton(R.string.button_delete, new DialogInterface.OnClickListener() {
            // The spinner stays up through the removal and the follow-up quota query; queryQuota's
            // callback or a failed removal hides it. Restore tasks are cancelled before the
            // removal request starts.
            public void onClick(DialogInterface dialog, int which) {
                showLoadingView();
                MiStatInterface.recordCountEvent("点击按钮", "确定");
                if (needCancelTask) {
                    CloudTaskManager.getInstance().cancelTask("applist");
                    CloudTaskManager.getInstance().cancelAllRestoreTask();
                }
                removeDevice(device.udid);
            }
        }).create().show();
    }

    /**
     * Uses the model name fetched for the device's product when one was found, otherwise the raw
     * product string, and lets CloudBackupUtils format the result.
     */
    private String getDeviceName(Metadata device) {
        String deviceName = mDeviceModelInfos.get(device.product) != null ? mDeviceModelInfos
                .get(device.product).getModelName() : device.product;
        return CloudBackupUtils.getDeviceName(getApplicationContext(), deviceName);
    }

    /**
     * Redraws from fields filled by the query and calculateBackupSize: total usage text, the
     * current-device section only when its metadata exists, and the other-devices list only when
     * it is non-empty.
     */
    private void updateView() {
        mTotalSpaceTv.setText(String.format(getString(R.string.managespace_total_space), mUsed));
        if (mCurrentDeviceData != null) {
            mCurrentDeviceDetailLayout.setVisibility(View.VISIBLE);
            mCurrentDevice.setVisibility(View.VISIBLE);
            showDeleteButton(mDelete, mCurrentDeviceData, CloudBackupManageSpaceActivity.this);
            showBackupDevice(mCurrentDeviceData, mSize);
        } else {
            mCurrentDeviceDetailLayout.setVisibility(View.GONE);
            mCurrentDevice.setVisibility(View.GONE);
        }

        if (mOtherDevicesData.size() > 0) {
            mOtherDevices.setVisibility(View.VISIBLE);
            mAdapter.notifyDataSetChanged();
        } else {
            mOtherDevices.setVisibility(View.GONE);
        }

    }

    private void showDeleteButton(Button deleteBtn, Metadata device, View.OnClickListener listener) {
        deleteBtn.setTag(device);
        deleteBtn.setOnClickListener(listener);
    }

    /**
     * Backup in process is checked before removal, so a device with both flags set shows the
     * backup state.
     */
    private void showBackupDevice(Metadata device, TextView size) {
        if (isBackingup(device)) {
            showBackupStateView(device, size);
        } else if (isRemoving(device)) {
            showRemoveStateView(device, size);
        } else {
            showBackupFinishedView(device, size);
        }
    }

    private void showRemoveStateView(Metadata device, TextView size) {
        // Example: with server time 1000, startRemoveTime 400 and a span of 500, the elapsed 600
        // exceeds the span and the removal shows as unfinished rather than in process.
        if (mServerTime - device.startRemoveTime > CloudConstants.PROCESS_SPAN) {
            size.setText(R.string.remove_task_unfinished);
        } else {
            size.setText(R.string.remove_task_in_process);
        }
    }

    private void showBackupStateView(Metadata device, TextView size) {
        if (mServerTime - device.startBackupTime > CloudConstants.PROCESS_SPAN) {
            size.setText(R.string.back_up_task_unfinished);
        } else {
            size.setText(R.string.back_up_task_in_process);
        }
    }

    private void showBackupFinishedView(Metadata device, TextView size) {
        String start = getString(R.string.backup_size);
        // The size comes from mCloudSizeInfo, so this view is correct only after
        // calculateBackupSize has run for the same Metadata object.
        size.setText(String.format(start, Utils.getQuantityStringWithUnit(mCloudSizeInfo.get(device))));
    }

    /**
     * A removal started after the last update counts as pending; startRemoveTime 200 with
     * updateTime 100 gives true, and equal times give false.
     */
    private boolean isRemoving(Metadata md) {
        return md.startRemoveTime > md.updateTime;
    }

    /**
     * Same rule for backups: pending only while startBackupTime is strictly later than updateTime.
     */
    private boolean isBackingup(Metadata md) {
        return md.startBackupTime > md.updateTime;
    }

    /**
     * Rows for other devices, read straight from mOtherDevicesData; getView resets each row's
     * name, status text and delete button.
     */
    private class OtherDevicesDataAdapter extends BaseAdapter {

        private LayoutInflater mInflater;
        public OtherDevicesDataAdapter (LayoutInflater inflater) {
            mInflater = inflater;
        }

        @Override
        public int getCount() {
            return mOtherDevicesData.size();
        }

        @Override
        public Object getItem(int position) {
            return null;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Recycled rows are reused, and every view in them is set again below, so data from an
            // earlier device does not carry over.
            if (convertView == null) {
                convertView = mInflater.inflate(R.layout.cloud_app_manage_space_item, parent, false);
            }
            Metadata device = mOtherDevicesData.get(position);

            TextView deviceName = (TextView) convertView.findViewById(R.id.name);
            deviceName.setText(getDeviceName(device));

            TextView size = (TextView) convertView.findViewById(R.id.size);
            showBackupDevice(device, size);

            Button deleteBtn = (Button) convertView.findViewById(R.id.delete);
            showDeleteButton(deleteBtn, device, CloudBackupManageSpaceActivity.this);

            // The row is tagged with the udid, while its delete button carries the full Metadata
            // that onClick reads.
            convertView.setTag(device.udid);
            return convertView;
        }
    }

    /**
     * The flag decides whether onPostExecute rebuilds the device lists from MetadataManager and is
     * also passed as the task parameter. The task runs on the thread pool executor rather than the
     * serial one.
     */
    private void queryQuota(final boolean needCalBackupSize) {
        mQueryQuotaTask = new AsyncTask<Boolean, Void, Integer>() {

            @Override
            protected Integer doInBackground(Boolean... params) {
                // Reads the bound service once into a local, as onServiceDisconnected can null the
                // field; when unbound the query goes on without tryQuery.
                CloudBackupService service = mService;
                if (service != null) {
                    service.tryQuery();
                }
                int queryResult;
                // Fields written here are read in onPostExecute on the UI thread.
                mServerTime = NetworkUtils.serverTimeNow();
                try {
                    mUsed = getTotalUsedSize();
                } catch (AccountException e) {
                    XLogger.loge("account is null");
                    queryResult = -1;
                    return queryResult;
                }
                // A null total means the quota call failed or gave up after its retries; it maps
                // to -10000.
                if (mUsed == null) {
                    queryResult = -10000;
                    return queryResult;
                }

                // Reached only with a usage value, so 0 here means both usage and model names were
                // fetched.
                queryResult = getDeviceModelInfos();

                return queryResult;
            }

            @Override
            protected void onPostExecute(Integer result) {
                XLogger.logv("queryQuota onPostExecute result: " + result);

                hideLoadingView();
                // -1 shows the account error; every other nonzero code, NETWORK_ERROR included,
                // shows the unknown error.
                switch (result) {
                    case -1 :
                        Toast.makeText(CloudBackupManageSpaceActivity.this, getString(R.string.account_error), Toast.LENGTH_LONG).show();
                        break;
                    case 0 :
                        // False after a successful removal: the local lists were already edited,
                        // so they are not rebuilt from metadata. They back the adapter, so they
                        // change only on this UI thread.
                        if (needCalBackupSize) {
                            calculateBackupSize();
                        }
                        updateView();
                        break;
                    case NETWORK_ERROR :
                    default :
                        Toast.makeText(CloudBackupManageSpaceActivity.this, getString(R.string.error_unknown), Toast.LENGTH_LONG).show();
                        break;

                }
            }
        };

        mQueryQuotaTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, needCalBackupSize);
    }

    /**
     * Rebuilds all per-device state from MetadataManager: the entry matching this device's UDID
     * becomes mCurrentDeviceData, the rest fill the list and name map, and every entry, the
     * current one included, gets a size. Every caller shown here runs on the UI thread.
     */
    private void calculateBackupSize() {
        mCurrentDeviceData = null;
        mOtherDevicesData.clear();
        mDeviceNameMap.clear();
        mCloudSizeInfo.clear();
        for (Metadata metadata : MetadataManager.getInstance().getAllMetadata()) {
            if (CloudUtils.Device.getUDID().equals(metadata.udid)) {
                mCurrentDeviceData = metadata;
            } else {
                mOtherDevicesData.add(metadata);
                mDeviceNameMap.put(metadata.udid, metadata.deviceName);
            }

            long tempSize = getBackupSize(metadata);
            mCloudSizeInfo.put(metadata, tempSize);
        }
        mAdapter.notifyDataSetChanged();
    }

    /**
     * Tries up to five times. A RetriableException sleeps 10 seconds before the next try, so five
     * failures cost about 50 seconds and return null. An unretriable or authentication error, or
     * an interrupt during the sleep, stops at once with null. A missing account throws
     * AccountException out of the loop, which queryQuota maps to -1.
     */
    private String getTotalUsedSize () throws AccountException {
        int retryCount = 0;
        String totalUsed = null;
        while (retryCount < 5) {
            try {
                Account account = ExtraAccountManager.getXiaomiAccount(this);
                if (account == null) {
                    throw new AccountException();
                }
                totalUsed = CloudBackupManageSpaceHelper.queryQuota(account);
                break;
            } catch (UnretriableException e) {
                XLogger.loge("UnretriableException in CloudBackupManageSpaceHelper.queryQuota()", e);
                break;
            } catch (RetriableException e) {
                try {
                    Thread.sleep(10000);
                } catch (InterruptedException e1) {
                    XLogger.loge("InterruptedException when sleep", e1);
                    // Restores the interrupt flag so the caller can still see it.
                    Thread.currentThread().interrupt();
                    break;
                }
                retryCount++;
            } catch (AuthenticationException e) {
                XLogger.loge("AuthenticationException in CloudBackupManageSpaceHelper.queryQuota()", e);
                break;
            }
        }
        return totalUsed;
    }

    /**
     * Requests model info for the products of all other devices; the current device is left out,
     * and its prompts use a fixed string instead. Success keeps 0, and each listed exception maps
     * to -10000 with mDeviceModelInfos left as it was. Every path leaves the loop after the first
     * call.
     */
    private int getDeviceModelInfos () {
        int retryCount = 0;
        int queryResult = 0;
        while (retryCount < 5) {
            ArrayList<String> products = new ArrayList<String>();
            for (Metadata metadata : MetadataManager.getInstance().getAllMetadata()) {
                if (!CloudUtils.Device.getUDID().equals(metadata.udid)) {
                    products.add(metadata.product);
                }
            }
            try {
                mDeviceModelInfos = XMPassport.getDeviceModelInfos(products);
                break;
            } catch (AccessDeniedException e) {
                XLogger.loge("AccessDeniedException in queryQuota, getDeviceModelInfos: " + e);
                queryResult = -10000;
                break;
            } catch (AuthenticationFailureException e) {
                XLogger.loge("AuthenticationFailureException in queryQuota, getDeviceModelInfos: " + e);
                queryResult = -10000;
                break;
            } catch (IOException e) {
                XLogger.loge("IOException in queryQuota, getDeviceModelInfos: " + e);
                queryResult = -10000;
                break;
            } catch (InvalidResponseException e) {
                XLogger.loge("InvalidResponseException in queryQuota, getDeviceModelInfos: " + e);
                queryResult = -10000;
                break;
            }
        }
        return queryResult;
    }

    /**
     * Counts only parts that were uploaded, meaning they have a remote ID. Example: base data of
     * 100 with a remote ID, an apk of 50 with a remote ID and an icon without one give 150, plus
     * the length of the cached metadata file for that udid.
     */
    private long getBackupSize(Metadata metadata) {
        long size = 0;
        for (Metadata.App app : metadata.getApps()) {
            if (app.baseData != null && !TextUtils.isEmpty(app.baseData.remoteID)) {
                size += app.baseData.dataSize;
            }

            if (!TextUtils.isEmpty(app.appDesc.apkRemoteID)) {
                size += app.appDesc.apkSize;
            }

            if (!TextUtils.isEmpty(app.appDesc.iconRemoteID)) {
                size += app.appDesc.iconSize;
            }
        }

        size += getMetadataSize(metadata.udid);

        return size;
    }

    /**
     * Adds the size of the device's locally cached metadata file, looked up under the current
     * account, to the backup total.
     */
    protected long getMetadataSize(String udid) {
        return CloudUtils.getMetadataFileForCache(getApplicationContext(),
                ExtraAccountManager.getXiaomiAccount(this),
                udid).length();
    }

    /**
     * The condition checker uses the application context and the LEVEL2 retry interval, and the
     * helper's result code drives onPostExecute. An InterruptedException maps to -10000; otherwise
     * the single call's result is returned.
     */
    private void removeDevice(final String udid) {
        mRemoveDeviceSpaceTask = new AsyncTask<String, Void, Integer>() {

            @Override
            protected Integer doInBackground(String... params) {
                int retryCount = 0;
                int queryResult = 0;
                while (retryCount < 5) {
                    try {
                        CloudBackupCondition conditionCheckerAlways = new CloudBackupCondition(getApplicationContext(), false, true, CloudUtils.RetryIntervalLevel.LEVEL2);
                        queryResult = CloudBackupManageSpaceHelper.removeDevice(udid, conditionCheckerAlways, isNeedUploadMeta());
                        break;
                    } catch (InterruptedException e) {
                        XLogger.loge("InterruptedException: ",e);
                        queryResult = -10000;
                        break;
                    }
                }
                return queryResult;
            }

            @Override
            protected void onPostExecute(Integer result) {
                XLogger.logv("removeDevice onPostExecute result: " + result);
                // On success the device is dropped from the local lists instead of re-reading
                // metadata, the view redraws, and queryQuota(false) refreshes only the total usage
                // and hides the spinner.
                if (result == 0) {
                    if (currentDevice(udid)) {
                        removeCurrentDeviceMeta();
                    } else {
                        removeOtherDeviceMeta(udid);
                    }
                    updateView();
                    queryQuota(false);
                } else {
                    // NETWORK_ERROR shows the no-network toast; any code other than -10001 also
                    // shows the unknown-error toast, and -10001 shows neither.
                    hideLoadingView();
                    if (result == NETWORK_ERROR) {
                        Toast.makeText(CloudBackupManageSpaceActivity.this, getString(R.string.cloud_app_no_network), Toast.LENGTH_LONG).show();
                    }
                    if (result != -10001) {
                        Toast.makeText(CloudBackupManageSpaceActivity.this, getString(R.string.error_unknown), Toast.LENGTH_LONG).show();
                    }
                }
            }

            // Asks the helper to upload metadata only when the device's last backup started after
            // its last update, so a backup is still marked as running; updateTime 300 with
            // startBackupTime 250 gives false. With no MetadataManager instance it stays true.
            public boolean isNeedUploadMeta() {
                XLogger.log("udid: " + udid);
                boolean needUploadMeta = true;
                if (MetadataManager.getInstance() != null) {
                    Metadata device = MetadataManager.getInstance().getMetadata(udid);
                    XLogger.log("updateTime: " + device.updateTime + " startBackupTime: " + device.startBackupTime + " startRemoveTime " + device.startRemoveTime);
                    if (device.updateTime >= device.startBackupTime) {
                        needUploadMeta = false;
                    }
                }
                return needUploadMeta;
            }

        };


        mRemoveDeviceSpaceTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Removes the first entry with this udid from the list, the name map and the size map; an
     * unknown udid leaves all three unchanged.
     */
    private void removeOtherDeviceMeta(String udid) {
        for (Iterator<Metadata> it = mOtherDevicesData.iterator(); it.hasNext();) {
            Metadata otherMetadata = it.next();
            if (otherMetadata.udid.equals(udid)) {
                it.remove();
                mDeviceNameMap.remove(otherMetadata.udid);
                mCloudSizeInfo.remove(otherMetadata);
                break;
            }
        }
    }

    /**
     * Besides dropping the current device's size and hiding its section on the next redraw, clears
     * the local record held by CloudBackupRecorder.
     */
    private void removeCurrentDeviceMeta() {
        mCloudSizeInfo.remove(mCurrentDeviceData);
        mCurrentDeviceData = null;
        CloudBackupRecorder.getInstance().clearLocalRecord();
    }

    /**
     * Compares with the loaded current-device metadata rather than the live UDID, so it is false
     * whenever that metadata is not loaded.
     */
    private boolean currentDevice(String udid) {
        if (mCurrentDeviceData != null && mCurrentDeviceData.udid.equals(udid)) {
            return true;
        }
        return false;
    }

    private CloudBackupService mService;
    private boolean mIsBound;
    /**
     * The bindService result is stored, so a bind that failed is tried again on the next onResume.
     */
    private void doBindService(Context context) {
        if (!mIsBound) {
            Intent intent = new Intent(context, CloudBackupService.class);
            mIsBound = context.bindService(intent, mConnection, Context.BIND_AUTO_CREATE);
        }
    }

    private void doUnbindService(Context context) {
        // Unbinds only while bound; unbindService throws when not
        // bound.
        if (mIsBound) {
            context.unbindService(mConnection);
            mIsBound = false;
        }
    }

    /**
     * Every connect, including a reconnect after the service restarts, starts a full quota query
     * that rebuilds the lists.
     */
    private ServiceConnection mConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            mService = ((CloudBackupService.LocalBinder) service).getService();
            XLogger.logv("service bounded ");
            queryQuota(true);
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            mService = null;
            XLogger.logv("service unbounded ");
        }
    };

    /**
     * Handles only the update action it is registered for: it requests a full query and also
     * rebuilds the lists from current metadata right away, before that query returns.
     */
    private final class BackupFinishReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            if ("com.miui.cloudbackup.action.update".equals(intent.getAction())) {
                queryQuota(true);
                calculateBackupSize();
            }
        }
    }
}
