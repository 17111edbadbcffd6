/*
 * Lists the devices that have a home-screen cloud backup and lets the user pick one. Each resume
 * starts a QueryMetaTask that checks Wi-Fi, refreshes metadata through MetadataManager, filters
 * and sorts it into CloudPhoneDescription entries, then fetches model info for their product
 * names, retrying up to five times only on IOException. onPostExecute turns the result code into a
 * toast and finish, a network dialog, or a list bound to Step2Adapter. mCurrentPhoneDescription
 * holds the chosen entry and is shared by the task, the item click handler and the adapter, which
 * checks the radio button of the matching row; onPause cancels a running task.
 */
package com.miui.cloudbackup.ui;

import android.app.AlertDialog;
import android.app.ListFragment;
import android.content.Context;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Html;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.Toast;

import com.miui.cloudbackup.CloudBackupCondition;
import com.miui.cloudbackup.R;
import com.miui.cloudbackup.interfaces.CloudQueryRestoreStep2Listener;
import com.miui.cloudbackup.manager.CloudDataCenter;
import com.miui.cloudbackup.manager.Metadata;
import com.miui.cloudbackup.manager.MetadataManager;
import com.miui.cloudbackup.state.Listener;
import com.miui.cloudbackup.state.StateInfo;
import com.miui.cloudbackup.utils.CloudBackupUtils;
import com.miui.cloudbackup.utils.CloudUtils;
import com.xiaomi.accountsdk.account.XMPassport;
import com.xiaomi.accountsdk.account.data.DeviceModelInfo;
import com.xiaomi.accountsdk.request.AccessDeniedException;
import com.xiaomi.accountsdk.request.AuthenticationFailureException;
import com.xiaomi.accountsdk.request.InvalidResponseException;
import com.xiaomi.mistatistic.sdk.MiStatInterface;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

import miui.accounts.ExtraAccountManager;
import miui.cloud.common.XLogger;

public class QueryRestoreStep2BaseFragment extends ListFragment implements View.OnClickListener, Listener, AdapterView.OnItemClickListener
{
    private static String TAG = "QueryRestoreStep2BaseFragment";

    /**
     * Page name reported to the statistics SDK from onResume to onPause.
     */
    private static String MI_STAT = "设备列表";
    protected QueryRestoreBaseActivity mActivity;
    protected LinearLayout mEmptyLoadingLayout;
    /**
     * Written on the background thread in doInBackground and read by Step2Adapter by product name;
     * it stays null until a query succeeds, and the adapter is only set after success.
     */
    protected HashMap<String, DeviceModelInfo> mDeviceModelInfos;

    /**
     * Backing list of the adapter; replaced only when the task returns 0.
     */
    private List<CloudPhoneDescription> mBackupList = new ArrayList<CloudPhoneDescription>();
    /**
     * Selected entry; it survives a re-query because onPostExecute matches it again by udid.
     */
    protected CloudPhoneDescription mCurrentPhoneDescription;

    /**
     * Must be set through setCloudQueryRestoreStep2Listener before a back click, since onClick
     * calls it without a null check.
     */
    protected CloudQueryRestoreStep2Listener mStep2Listener;

    public void onClick(View view) {
        if (view.getId() == R.id.back_view) {
            mStep2Listener.onBack();
        }
    }

    public void onViewCreated(View view, Bundle savedInstanceState) {
        initCommonView(view);
    }

    public void onActivityCreated(Bundle savedInstanceState) {
        // The host activity must be a QueryRestoreBaseActivity or this cast throws; queryMetadata
        // and buildCloudPhoneDesc rely on this field.
        mActivity = (QueryRestoreBaseActivity)getActivity();

        super.onActivityCreated(savedInstanceState);
    }

    public void onResume() {
        XLogger.logv("wait query");
        // Runs on every resume so the list is rebuilt after returning to the page; onPause cancels
        // it if still running.
        queryMetadataList();
        MiStatInterface.recordPageStart(getActivity(), MI_STAT);
        super.onResume();
    }

    protected void initCommonView(View view) {
        mEmptyLoadingLayout = (LinearLayout)view.findViewById(R.id.lyt_detecting);
        // The detecting layout stays visible while the list has no adapter or an empty one, which
        // covers the whole query.
        getListView().setEmptyView(mEmptyLoadingLayout);
    }

    public void onStateChange(StateInfo stateInfo) {
    }

    /**
     * The dialog cannot be cancelled and its only button finishes the activity, so without Wi-Fi
     * the user can only leave.
     */
    private void showNetworkUnavailableWarn() {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(getString(R.string.app_name))
                .setMessage(getString(R.string.open_wifi_description))
                .setIconAttribute(android.R.attr.alertDialogIcon)
                .setCancelable(false)
                .setPositiveButton(R.string.cloud_back_up_ok_btn,
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                getActivity().finish();
                            }
                        }).create().show();
    }

    /**
     * Runs on the task's background thread and asks MetadataManager to refresh the metadata of the
     * current Xiaomi account before getAllMetadata reads it.
     */
    private void queryMetadata() {
        CloudBackupCondition cloudBackupCondition = new CloudBackupCondition(
                mActivity,
                true,
                false,
                CloudUtils.RetryIntervalLevel.LEVEL2);
        cloudBackupCondition.setInProvision(true);

        MetadataManager.getInstance().queryAndUpdateMetadata(
                ExtraAccountManager.getXiaomiAccount(mActivity),
                cloudBackupCondition);
    }

    private void queryMetadataList() {
        // A new task is made each time because an AsyncTask instance can execute only once; the
        // thread pool executor lets it run alongside other tasks.
        mWaitQueryTask = new QueryMetaTask();
        mWaitQueryTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    AsyncTask<Void, Void, Integer> mWaitQueryTask;
    protected class QueryMetaTask extends AsyncTask<Void, Void, Integer>
    {
        /**
         * Result codes: 0 success, NO_META for nothing to show, -10003 for no Wi-Fi, -10000 for
         * any other failure.
         */
        private final int NO_META = -10005;

        private List<CloudPhoneDescription> mResultList;

        @Override
        protected Integer doInBackground(Void... arg0) {
            // Checked before any network work; -10003 makes onPostExecute show the network dialog.
            if (!CloudBackupUtils.isWifiConnected(getActivity())) {
                XLogger.logv("net work is unavailable when query meta");
                return -10003;
            }

            // Creates the data center if nothing has yet, before queryMetadata uses
            // MetadataManager.
            if (CloudDataCenter.getInstance() == null) {
                CloudDataCenter.init(getActivity());
            }
            queryMetadata();

            Metadata[] metadatas = MetadataManager.getInstance().getAllMetadata();
            if (metadatas == null || metadatas.length == 0) {
                XLogger.logv("empty meta, no meta");
                return NO_META;
            }
            XLogger.logv("query meta finished, meta count: " + metadatas.length);
            // Filtering can drop every entry, so a non-empty metadata array can still end as
            // NO_META.
            mResultList = fillBackupList(metadatas);
            if (mResultList.isEmpty()) {
                XLogger.logv("empty meta, have meta but don't satisfy display condition");
                return NO_META;
            }
            XLogger.logv("backup list size: " + mResultList.size());
            // retry only on IO errors
            for (int i = 0; i < 5; i++) {
                // The model list is rebuilt on each attempt, one product per entry, so three
                // entries give three names, duplicates included.
                ArrayList<String> models = new ArrayList<String>();
                for (CloudPhoneDescription description : mResultList) {
                    models.add(description.mProduct);
                }
                try {
                    // Success returns 0 at once; the access, authentication and invalid response
                    // errors return -10000 without retry, while IOException falls through to the
                    // next of five attempts.
                    mDeviceModelInfos = XMPassport.getDeviceModelInfos(models);
                    return 0;
                } catch (AccessDeniedException e) {
                    XLogger.loge("AccessDeniedException in queryQuota, getDeviceModelInfos: " + e);
                    return -10000;
                } catch (AuthenticationFailureException e) {
                    XLogger.loge("AuthenticationFailureException in queryQuota, getDeviceModelInfos: " + e);
                    return -10000;
                } catch (IOException e) {
                    XLogger.loge("IOException in queryQuota, getDeviceModelInfos: " + e);
                } catch (InvalidResponseException e) {
                    XLogger.loge("InvalidResponseException in queryQuota, getDeviceModelInfos: " + e);
                    return -10000;
                }
            }

            XLogger.logv("getDeviceModelInfos failed after retries");
            return -10000;
        }

        @Override
        protected void onPostExecute(Integer integer) {
            XLogger.logv("show backup list [onPostExecute] result: " + integer);
            // The fragment may be detached by the time the task finishes, and then no UI is
            // touched.
            if (getActivity() == null) {
                return;
            }

            if (integer == NO_META) {
                Toast.makeText(getActivity(), R.string.cloud_app_no_data, Toast.LENGTH_LONG).show();
                getActivity().finish();
            } else if (integer == 0) {
                // mBackupList and the adapter's list are the same object here, so getView's index
                // into mBackupList matches getItem.
                mBackupList = mResultList;
                // Keeps the entry chosen earlier if it is still listed, else preselects the first
                // entry, which is the newest because fillBackupList sorts by time, newest first.
                CloudPhoneDescription selected = mResultList.get(0);
                for (CloudPhoneDescription d : mResultList) {
                    if (mCurrentPhoneDescription != null
                            && d.mUdid.equals(mCurrentPhoneDescription.mUdid)) {
                        selected = d;
                        break;
                    }
                }
                // With the list [B, A] and A chosen earlier, A stays checked even though B is
                // newer.
                mCurrentPhoneDescription = selected;
                getListView().setAdapter(
                        new Step2Adapter(getActivity(), R.layout.list_item_view,
                                R.id.item_view, mBackupList));
                // Row clicks are only handled after a successful load.
                getListView().setOnItemClickListener(QueryRestoreStep2BaseFragment.this);
            } else if (integer == -10003) {
                showNetworkUnavailableWarn();
            } else {
                Toast.makeText(getActivity(), R.string.error_unknown, Toast.LENGTH_LONG).show();
            }
        }
    }

    @Override
    public void onPause() {
        XLogger.logv("onPause");
        // Only a RUNNING task is cancelled; a cancelled AsyncTask skips onPostExecute, so a
        // finished query no longer touches the page.
        if (mWaitQueryTask != null
                && mWaitQueryTask.getStatus().equals(AsyncTask.Status.RUNNING)) {
            XLogger.logv("cancel mWaitQueryTask");
            mWaitQueryTask.cancel(true);
        }
        MiStatInterface.recordPageEnd();
        super.onPause();
    }

    private String getDateStr(long timeStamp) {
        return CloudBackupUtils.getTimeString(timeStamp);
    }

    /**
     * Keeps each valid metadata whose device has a com.miui.home data info with a positive backup
     * time or data size, adding it once thanks to the break. buildCloudPhoneDesc runs for every
     * valid metadata, even ones then dropped, so its side effect for this device happens either
     * way.
     */
    private List<CloudPhoneDescription> fillBackupList(Metadata[] metadatas) {
        List<CloudPhoneDescription> mCloudPhoneDescriptions = new ArrayList<CloudPhoneDescription>();
        for (Metadata md : metadatas) {
            if (!isValidMetadata(md)) {
                continue;
            }

            CloudPhoneDescription d = buildCloudPhoneDesc(md.product, md.udid, md.updateTime);
            for (CloudDataInfo info : MetadataManager.getInstance().getDeviceCloudDataInfos(md.udid)) {
                if ("com.miui.home".equals(info.pkgName)) {
                    if (info.backupTime > 0 || info.dataSize > 0) {
                        mCloudPhoneDescriptions.add(d);
                        break;
                    }
                }
            }
        }
        // Uses CloudPhoneDescription.compareTo, which puts the newest first.
        Collections.sort(mCloudPhoneDescriptions);
        return mCloudPhoneDescriptions;
    }

    private boolean isValidMetadata(Metadata metadata) {
        // Strictly greater: updateTime 200 and startRemoveTime 100 pass, while 100 and 100 do not.
        return metadata.updateTime > metadata.startRemoveTime;
    }

    protected CloudPhoneDescription buildCloudPhoneDesc(String product, String udid, long updateTime) {
        CloudPhoneDescription d = new CloudPhoneDescription();
        d.mProduct = product;
        d.mUdid = udid;
        d.mTime = updateTime;
        // For this device the self-phone label is appended to the row and its update time is
        // stored as the last backup time.
        if (CloudUtils.Device.getUDID().equals(udid)) {
            d.mDeviceName = " (" + mActivity.getString(R.string.self_phone) +")";
            CloudBackupUtils.setLastBackupTime(mActivity, updateTime);
        } else {
            d.mDeviceName = "";
        }
        return d;
    }

    /**
     * One row of the device list; toString returns the udid, but Step2Adapter replaces the row
     * text anyway.
     */
    protected class CloudPhoneDescription implements Comparable<CloudPhoneDescription>
    {
        String mProduct;
        String mUdid;
        long mTime;
        String mDeviceName;

        @Override
        public int compareTo(CloudPhoneDescription another) {
            // Newest first: a larger mTime sorts earlier. Equal times return 0.
            return Long.compare(another.mTime, mTime);
        }

        @Override
        public String toString() {
            return mUdid;
        }
    }

    public void onItemClick(AdapterView<?> parent, View view, int position,
            long id) {
        ArrayAdapter adapter = (ArrayAdapter) parent.getAdapter();
        // The clicked row becomes the selection that Step2Adapter compares udids against.
        mCurrentPhoneDescription = (CloudPhoneDescription) adapter.getItem(position);
        MiStatInterface.recordCountEvent("选择", mCurrentPhoneDescription.mProduct);
        // set current backup record index first before change check state
        adapter.notifyDataSetChanged();
    }

    /**
     * Each row is the superclass view with the item_view RadioButton's text replaced by HTML: the
     * backup date, a line break, then the device name in small type.
     */
    protected class Step2Adapter extends ArrayAdapter<CloudPhoneDescription> {

        public Step2Adapter(Context context, int resource,
                int textViewResourceId, List<CloudPhoneDescription> objects) {
            super(context, resource, textViewResourceId, objects);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View v = super.getView(position, convertView, parent);
            RadioButton checkedTextView = (RadioButton) v.findViewById(R.id.item_view);
            if (checkedTextView != null) {
                // Uses the model name from mDeviceModelInfos when the product has one, else the
                // raw product, then appends mDeviceName, for example date, break, name and self
                // label.
                checkedTextView.setText(Html.fromHtml(
                        new StringBuilder()
                                .append(getDateStr(mBackupList.get(position).mTime))
                                .append("<br /><small>")
                                .append(
                                    CloudBackupUtils.
                                    getDeviceName(getActivity(), mDeviceModelInfos.get(mBackupList.get(position).mProduct) != null ?
                                                    mDeviceModelInfos.get(mBackupList.get(position).mProduct).getModelName() :
                                                    mBackupList.get(position).mProduct))
                                .append(mBackupList.get(position).mDeviceName)
                                .append("</small>")
                                .toString()));
                // Only rows whose udid equals the selection's are checked;
                // mCurrentPhoneDescription is never null here because onPostExecute sets it before
                // the adapter.
                checkedTextView
                        .setChecked(((CloudPhoneDescription) getItem(position)).mUdid
                                .equals(mCurrentPhoneDescription.mUdid));
            }
            return v;
        }
    }

    public void setCloudQueryRestoreStep2Listener(CloudQueryRestoreStep2Listener step2Listener) {
        mStep2Listener = step2Listener;
    }
}
