/*
 * Loads the list of app restore entries for a device on a background thread and holds the outcome
 * for main-thread callers. startQuery builds the network and the task on the main thread and runs
 * the task on a single-thread executor shared by all instances of this class. The task's
 * main-thread callbacks store a success, failure or cancel result, clear mQueryTask and notify the
 * listener. Unlike the other queriers, cancelQuery leaves mQueryTask set, so the querier stays
 * busy until the cancel callback arrives.
 */
package com.miui.cloudbackup.task.query;

import android.content.Context;
import android.os.AsyncTask;

import common.MainThreadChecker;

import com.miui.cloudbackup.server.RemoteServiceException;
import com.miui.cloudbackup.server.transport.CloudBackupNetwork;

import java.util.List;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

import restoreprovider.AppRestoreInfoProvider;
import restoreinfo.AppRestoreInfo;

// AppRestoreInfoQuerier类主要是用来查询app的恢复信息的
public class AppRestoreInfoQuerier {
    private static final Executor QUERY_TASK_EXECUTOR = Executors.newSingleThreadExecutor();
    // 监听器对象
    private OnQueryStateChangedListener mListener;
    // 查询的结果
    private QueryResult mQueryResult;
    // 查询的线程
    private AsyncTask mQueryTask;

    public static abstract class QueryResult {
    }

    public static class QueryCancelResult extends QueryResult {
    }

    public static class QueryFailResult extends QueryResult {
        public final Throwable error;

        public QueryFailResult(Throwable error) {
            this.error = error;
        }
    }

    public static class QuerySuccessResult extends QueryResult {
        public final List<AppRestoreInfo> appRestoreInfos;

        public QuerySuccessResult(List<AppRestoreInfo> list) {
            this.appRestoreInfos = list;
        }
    }

    /**
     * 当查询完成或者取消时调用该方法。
     */
    static void notifyQueryFinished(AppRestoreInfoQuerier appRestoreInfoQuerier, QueryResult queryResult) {
        appRestoreInfoQuerier.onQueryFinished(queryResult);
    }

    private static void checkRunInMainThread() {
        MainThreadChecker.checkMainThread("AppRestoreInfoQuerier must be called in main thread");
    }

    /**
     * Called only from the task's callbacks, which run on the main thread, so it touches fields on
     * the same thread the checked public methods use.
     */
    private void onQueryFinished(QueryResult queryResult) {
        this.mQueryResult = queryResult;
        this.mQueryTask = null;
        if (this.mListener != null) {
            this.mListener.onQueryStateChanged();
        }
    }

    /**
     * Only requests cancellation. isQuerying stays true, and startQuery keeps throwing, until
     * onCancelled calls back and clears mQueryTask.
     */
    public void cancelQuery() {
        checkRunInMainThread();
        if (this.mQueryTask != null) {
            this.mQueryTask.cancel(true);
        }
    }

    /**
     * Returns null unless the last query succeeded, including while a query runs, since startQuery
     * clears the result.
     */
    public List<AppRestoreInfo> getAppRestoreInfoList() {
        checkRunInMainThread();
        QueryResult queryResult = this.mQueryResult;
        if (queryResult instanceof QuerySuccessResult) {
            return ((QuerySuccessResult) queryResult).appRestoreInfos;
        }
        return null;
    }

    public QueryResult getQueryResult() {
        checkRunInMainThread();
        return this.mQueryResult;
    }

    public boolean isQuerying() {
        checkRunInMainThread();
        return this.mQueryTask != null;
    }

    public void setListener(OnQueryStateChangedListener onQueryStateChangedListener) {
        checkRunInMainThread();
        this.mListener = onQueryStateChangedListener;
    }

    public void startQuery(Context context, boolean isBackground, String deviceId, boolean isV1) {
        checkRunInMainThread();
        if (this.mQueryTask == null) {
            this.mQueryResult = null;
            // The network is created from the application context on the main thread before the
            // task starts. The task also holds only the application context.
            this.mQueryTask = new AppRestoreInfoLoadTask(context.getApplicationContext(), isBackground, deviceId, isV1, CloudBackupNetwork.createAnyQueryNetwork(context.getApplicationContext()));
            this.mQueryTask.executeOnExecutor(QUERY_TASK_EXECUTOR, new Void[0]);
            return;
        }
        // Thrown for a second start while a task is pending, including a cancelled task whose
        // callback has not yet run.
        throw new IllegalStateException("Query task is running.");
    }

    // 定义内部类AppRestoreInfoLoadTask，它是AsyncTask的子类，在该异步任务中进行数据的加载，通过AppRestoreInfoProvider的load()方法将数据加载出来并封装成QuerySuccessResult对象返回。
    private class AppRestoreInfoLoadTask extends AsyncTask<Void, Void, QueryResult> {
        private final Context mContext;
        private final boolean mIsBackground;
        private final boolean mIsV1;
        private final String mDeviceId;
        private final CloudBackupNetwork mNetwork;

        public AppRestoreInfoLoadTask(Context context, boolean isBackground, String deviceId, boolean isV1, CloudBackupNetwork cloudBackupNetwork) {
            this.mContext = context;
            this.mIsBackground = isBackground;
            this.mDeviceId = deviceId;
            this.mIsV1 = isV1;
            this.mNetwork = cloudBackupNetwork;
        }

        @Override
        protected void onCancelled() {
            super.onCancelled();
            // Notifies without checking which task is current. Because cancelQuery keeps
            // mQueryTask set, no newer task can have started by then.
            AppRestoreInfoQuerier.notifyQueryFinished(AppRestoreInfoQuerier.this, new QueryCancelResult());
        }

        @Override
        protected QueryResult doInBackground(Void... params) {
            try {
                // Any result, even an empty list, is wrapped as a success. The isBackground and
                // isV1 flags pass straight to the provider.
                return new QuerySuccessResult(AppRestoreInfoProvider.loadAppRestoreInfos(this.mContext, this.mIsBackground, this.mDeviceId, this.mIsV1, this.mNetwork));
            } catch (InterruptedException e) {
                // An interrupt from cancel(true) maps to a cancel result. For a cancelled task,
                // AsyncTask calls onCancelled instead of onPostExecute.
                return new QueryCancelResult();
            } catch (RemoteServiceException e) {
                return new QueryFailResult(e);
            } catch (CloudBackupNetwork.NetworkNotAvailableException e) {
                return new QueryFailResult(e);
            }
        }

        @Override
        protected void onPostExecute(QueryResult queryResult) {
            super.onPostExecute(queryResult);
            AppRestoreInfoQuerier.notifyQueryFinished(AppRestoreInfoQuerier.this, queryResult);
        }
    }
}
