/*
 * Computes, off the main thread, how many bytes a backup would add locally. That is the APK sizes
 * of local apps the server still needs, plus the data size of one fixed package. startQuery
 * launches one LoadTask on a shared single-thread executor. Completion and cancellation both land
 * in onQueryFinished, which stores the result, clears the running task and notifies the listener.
 * Public methods must be called on the main thread, where the AsyncTask callbacks also run, so
 * mQueryTask and mQueryResult are only touched from that thread.
 */
package com.miui.cloudbackup.task.query;

import android.content.Context;
import android.content.pm.PackageManager;
import android.database.SQLException;
import android.os.AsyncTask;

import common.MainThreadChecker;

import com.miui.cloudbackup.server.protocol.ProtocolBadContentException;
import com.miui.cloudbackup.server.transport.CloudBackupNetwork;
import com.miui.cloudbackup.server.transport.RequestBadResponseException;
import com.miui.cloudbackup.server.transport.RequestIOException;
import com.miui.cloudbackup.server.transport.RequestServiceNotAvailableException;
import com.miui.cloudbackup.utils.AppUsageHelper;
import com.miui.cloudbackup.utils.GetInstalledAppsHelper;

import java.io.IOException;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

import event.DownloadStatEvent;
import logging.Logger;
import stat.BackupSessionStat;
import stat.ErrorDetail;
import appinfo.AppInfoCollector;
import model.AppIdentifiers;
import model.InstalledPackageInfo;

public class LocalSizeForBackupQuerier {

    /**
     * Base type for the success, failure and cancel outcomes stored in mQueryResult.
     */
    public static abstract class QueryResult {}

    public static class QuerySuccessResult extends QueryResult {
        /**
         * Summed APK bytes of local apps that the server lacks or marks as needing a backup; 0 if
         * the lookup failed.
         */
        public final long apkSize;
        public final long weChatDataSize;

        public QuerySuccessResult(long apkSize, long weChatDataSize) {
            this.apkSize = apkSize;
            this.weChatDataSize = weChatDataSize;
        }
    }

    public static class QueryFailResult extends QueryResult {
        public final Throwable error;

        public QueryFailResult(Throwable error) {
            this.error = error;
        }
    }

    public static class QueryCancelResult extends QueryResult {
    }

    private static final String TAG = "LocalSizeForBackupQuerier";

    /**
     * Static, so queries from every instance run one at a time on a single background thread.
     */
    private static final Executor QUERY_TASK_EXECUTOR = Executors.newSingleThreadExecutor();

    private class LoadTask extends AsyncTask<Void, Void, QueryResult> {

        private Context mContext;

        public LoadTask(Context context) {
            mContext = context;
        }

        @Override
        protected void onCancelled() {
            super.onCancelled();

            // cancelQuery clears mQueryTask before this callback runs, so null means this task was
            // cancelled through it. If a newer task has since started, this stale cancellation
            // must not overwrite that task's state.
            if (mQueryTask == null || mQueryTask == this) {
                onQueryFinished(new QueryCancelResult());
            }
        }

        @Override
        protected QueryResult doInBackground(Void... params) {
            long apkSize = 0;
            try {
                Set<AppIdentifiers> appIdentifiers = AppInfoCollector.getLocalApps(mContext);

                Map<String, InstalledPackageInfo> installedAppsMap =
                        AppInfoCollector.queryInstalledPackageInfos(mContext, CloudBackupNetwork.createAnyNetwork(mContext), appIdentifiers);

                // count the apk only when it is unknown remotely or still needs a backup
                for (AppIdentifiers appIdentifier : appIdentifiers) {
                    InstalledPackageInfo info = installedAppsMap.get(appIdentifier.packageName);
                    // Example: apps of 10, 20 and 30 MB give 10 + 0 + 30 = 40 MB when the first is
                    // missing from the map, the second reports no need and the third needs a
                    // backup.
                    apkSize += info == null || info.needBackupApk() ? appIdentifier.apkSize : 0;
                }
            } catch (IOException | InterruptedException | ProtocolBadContentException
                    | RequestServiceNotAvailableException | CloudBackupNetwork.NetworkNotAvailableException
                    | RequestBadResponseException | RequestIOException
                    | GetInstalledAppsHelper.GetInstalledAppsDeniedException e) {
                // Network, server and permission failures are only logged. An error from either
                // lookup call leaves apkSize at 0, and the query still succeeds.
                Logger.warn(TAG, "get apk size has error, IGNORE ", e);
            } catch (SQLException e) {
                // SQLite failures are also reported as a stat event, then ignored the same way.
                DownloadStatEvent.ANDROID_DATABASE_SQLITE_EXCEPTION.report(BackupSessionStat.LOCAL_SIZE_FOR_BACKUP_QUERIER,
                        ErrorDetail.ANDROID_SYSTEM_SQLITE_DATABASE, e.getMessage());
                Logger.warn(TAG, "get apk size has error, IGNORE ", e);
            }

            long weChatDataSize = 0;
            try {
                // Data size of one fixed package; if it is absent or its usage can't be read, the
                // size stays 0.
                weChatDataSize = AppUsageHelper.getAppDataSize(mContext, "com.tencent.mm");
            } catch (IOException | PackageManager.NameNotFoundException
                    | AppUsageHelper.AppUsageDeniedException e) {
                Logger.warn(TAG, "wechat not installed or error occurred, IGNORE ", e);
            }

            // Always a success result, even when both parts failed and report 0.
            return new QuerySuccessResult(apkSize, weChatDataSize);
        }

        @Override
        protected void onPostExecute(QueryResult result) {
            super.onPostExecute(result);

            // Runs on the main thread, so it can update state shared with the public methods.
            onQueryFinished(result);
        }
    }

    private OnQueryStateChangedListener mListener;

    private AsyncTask mQueryTask;
    private QueryResult mQueryResult;

    /**
     * Single place where a run ends: stores the result and marks no task running before notifying,
     * so a listener reading isQuerying sees false.
     */
    private void onQueryFinished(QueryResult result) {
        mQueryResult = result;
        mQueryTask = null;

        if (mListener != null) {
            mListener.onQueryStateChanged();
        }
    }

    /**
     * Does nothing when no task runs. Otherwise it stores a cancel result at once, and
     * LoadTask.onCancelled later notifies the listener because mQueryTask is null by then.
     */
    public void cancelQuery() {
        checkRunInMainThread();
        if (mQueryTask != null) {
            mQueryTask.cancel(true);
            mQueryTask = null;

            mQueryResult = new QueryCancelResult();
        }
    }

    /**
     * Null before the first start and while a query runs, since startQuery clears it.
     */
    public QueryResult getQueryResult() {
        checkRunInMainThread();
        return mQueryResult;
    }

    public boolean isQuerying() {
        checkRunInMainThread();
        return mQueryTask != null;
    }

    public void setListener(OnQueryStateChangedListener listener) {
        checkRunInMainThread();
        mListener = listener;
    }

    public void startQuery(Context context) {
        checkRunInMainThread();
        // Only one run at a time per instance; call cancelQuery first to restart.
        if (mQueryTask != null) {
            throw new IllegalStateException("Query task is running.");
        }

        mQueryResult = null;

        // Keeps the application context rather than the caller's, so the background task doesn't
        // hold an Activity.
        mQueryTask = new LoadTask(context.getApplicationContext());
        mQueryTask.executeOnExecutor(QUERY_TASK_EXECUTOR, (Void[]) null);
    }

    private static void checkRunInMainThread() {
        MainThreadChecker.checkMainThread(LocalSizeForBackupQuerier.class.getSimpleName()
                        + " must be called in main thread");
    }
}
