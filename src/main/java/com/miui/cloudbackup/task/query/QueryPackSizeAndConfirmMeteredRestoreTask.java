/*
 * Computes how many bytes restoring a device's backup would download, then hands the total to a
 * Fragment or Activity listener. onPreExecute shows a non-cancelable progress dialog while
 * doInBackground sums pack sizes and app data sizes, each part chosen by a bit of the restore
 * flag. onPostExecute dismisses the dialog, then shows a failure toast for -1 or delivers the
 * size. The listener is held weakly and is only called if its UI is still alive.
 */
package com.miui.cloudbackup.task.query;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.os.AsyncTask;
import android.text.TextUtils;

import androidx.fragment.app.Fragment;

import common.BackupSizeQuerier;
import common.AppDataSource;
import common.ToastHelper;

import com.miui.cloudbackup.server.RemoteServiceException;
import com.miui.cloudbackup.server.transport.CloudBackupNetwork;

import java.lang.ref.WeakReference;
import java.util.Map;
import java.util.Set;

import request.AppDataFetcher;

import appdata.AppDataInfo;

import com.miui.cloudbackup.R;

import logging.Logger;

import restoreprovider.AppRestoreInfoProvider;
import core.NsUtils;

import restoreinfo.AppRestoreInfo;

public class QueryPackSizeAndConfirmMeteredRestoreTask extends AsyncTask<Void, Void, Long> {
    public interface OnSizeQueryDoneListener {
        public void onSizeQueryDone(long packSize);
    }

    private static final String TAG = "QueryPackSizeAndConfirmMeteredRestoreTask";

    private final String mDeviceId;
    private final boolean mIsV1;
    private final boolean mIsBackground;
    private final int mRestoreFlag;

    /**
     * Held weakly so a pending query doesn't keep a closed screen in memory.
     */
    private final WeakReference<OnSizeQueryDoneListener> mListenerWeakRef;

    /**
     * Application context, used for strings, toasts and network work but not for the dialog
     * window.
     */
    private final Context mContext;

    private ProgressDialog mProgressDialog;

    public QueryPackSizeAndConfirmMeteredRestoreTask(Context context,
            OnSizeQueryDoneListener listener, String deviceId, boolean isV1, int restoreFlag, boolean isBackground) {
        mContext = context.getApplicationContext();
        mListenerWeakRef = new WeakReference<>(listener);
        mDeviceId = deviceId;
        mIsV1 = isV1;
        mRestoreFlag = restoreFlag;
        mIsBackground = isBackground;
    }

    /**
     * Indeterminate and not cancelable by the user; the window needs the listener's Activity,
     * while the text comes from mContext.
     */
    private void showProgressDialog(Context context) {
        mProgressDialog = ProgressDialog.show(context, null,
                mContext.getString(R.string.querying_pack_size), true, false);
    }

    @Override
    protected void onCancelled() {
        // the dialog is not shown when the listener was already gone
        if (mProgressDialog != null) {
            mProgressDialog.dismiss();
        }
    }

    @Override
    protected void onPreExecute() {
        OnSizeQueryDoneListener listener = mListenerWeakRef.get();
        // Listeners that are neither a Fragment nor an Activity get no dialog.
        if (listener instanceof Fragment) {
            Fragment f = (Fragment) listener;
            if (!f.isDetached()) {
                showProgressDialog(f.getActivity());
            }
        } else if (listener instanceof Activity) {
            Activity activity = (Activity) listener;
            if (!activity.isFinishing()) {
                showProgressDialog(activity);
            }
        }
    }

    @Override
    protected Long doInBackground(Void... params) {
        long totalSize = 0;
        try {
            Map<AppRestoreInfo, Long> appRestoreInfo = BackupSizeQuerier.queryPackSizes(mContext, mIsBackground,
                    mDeviceId, mIsV1,
                    CloudBackupNetwork.createAnyQueryNetwork(mContext));
            // Bit value 2 of the flag adds the sizes of packs that will be restored.
            if ((mRestoreFlag & 2) != 0) {
                for (Map.Entry<AppRestoreInfo, Long> appRestoreInfoEntry : appRestoreInfo.entrySet()) {
                    AppRestoreInfo info = appRestoreInfoEntry.getKey();
                    String packageName = info.appInfo.packageInfo.packageName;
                    // A pack counts if its package always restores, is the fixed package named
                    // here, or passes the restore option derived from the flag.
                    if (NsUtils.shouldAlwaysRestore(packageName)
                            || TextUtils.equals("com.miui.cloudbackup.icons", packageName)
                            || AppRestoreInfoProvider.needRestore(mContext, info, AppRestoreInfoProvider.getRestoreOption(mRestoreFlag))) {

                        totalSize += appRestoreInfoEntry.getValue();
                    }
                }
            }

            // Bit value 4 adds every app data entry's size, fetched over a second query network.
            // Example: flag 6 with packs of 100 and 50 bytes, where only the first qualifies, plus
            // 30 bytes of data gives 130; flag 0 gives 0.
            if ((mRestoreFlag & 4) != 0) {
                Set<? extends Map.Entry<?, AppDataInfo>> appDataInfoSet = AppDataFetcher.fetch(mContext,
                        CloudBackupNetwork.createAnyQueryNetwork(mContext), mIsBackground, mDeviceId, AppDataSource.DEFAULT).entrySet();
                for (Map.Entry<?, AppDataInfo> appDataInfoEntry : appDataInfoSet) {
                    AppDataInfo dataInfo = appDataInfoEntry.getValue();
                    totalSize += dataInfo.dataSize;
                }
            }

            Logger.info(TAG, "Need download " + totalSize + " bytes");
            return totalSize;
        } catch (InterruptedException | RemoteServiceException
                | CloudBackupNetwork.NetworkNotAvailableException e) {
            Logger.error(TAG, "Query pack size error: " + e);
            // -1 is the failure marker that onPostExecute checks.
            return -1L;
        }
    }

    @Override
    protected void onPostExecute(Long packSize) {
        if (mProgressDialog != null) {
            mProgressDialog.dismiss();
        }
        // Failure is shown as a toast through the application context, even if the listener is
        // gone.
        if (packSize == -1) {
            ToastHelper.showToast(mContext, R.string.query_pack_size_failed);
        } else {
            OnSizeQueryDoneListener listener = mListenerWeakRef.get();
            if (listener instanceof Fragment) {
                Fragment f = (Fragment) listener;
                // A Fragment must still be attached to its Activity; otherwise the size is dropped
                // without notice.
                if (f.isAdded() && !f.isDetached()) {
                    listener.onSizeQueryDone(packSize);
                }
            } else if (listener instanceof Activity) {
                Activity activity = (Activity) listener;
                if (!activity.isFinishing()) {
                    listener.onSizeQueryDone(packSize);
                }
            }
        }
    }
}
