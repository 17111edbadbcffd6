/*
 * Runs one fetch of per-app data summaries for a device off the main thread and keeps the outcome
 * for main-thread callers. startQuery submits a task to a single-thread executor shared by every
 * instance of this class, so queries run one after another. The task's callbacks run on the main
 * thread. They store a success, failure or cancel result, clear the running task and notify the
 * listener. Every public method checks the main thread, directly or through cancelQuery and
 * setListener.
 */
package com.miui.cloudbackup.task.query;

import android.content.Context;
import android.os.AsyncTask;

import common.MainThreadChecker;
import common.AppDataSource;

import com.miui.cloudbackup.server.RemoteServiceException;
import com.miui.cloudbackup.server.transport.CloudBackupNetwork;

import java.util.Map;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

import appdata.AppDataInfo;
import request.AppDataFetcher;

/**
 * app数据数据的查询对象
 */
public class AppDataSummaryInfoQuerier {
    private static final Executor QUERY_TASK_EXECUTOR = Executors.newSingleThreadExecutor();
    // 监听器
    private OnQueryStateChangedListener mListener;
    // 查询结果
    private QueryResult mQueryResult;
    // 查询任务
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
        public final Map<String, AppDataInfo> appDataSummaryInfos;

        public QuerySuccessResult(Map<String, AppDataInfo> map) {
            this.appDataSummaryInfos = map;
        }
    }

    /**
     * Static package-level entry point the inner task uses to deliver a result into the outer
     * instance.
     */
    static void notifyQueryFinished(AppDataSummaryInfoQuerier appDataSummaryInfoQuerier, QueryResult queryResult) {
        // 查询结束
        appDataSummaryInfoQuerier.onQueryFinished(queryResult);
    }

    private static void checkRunInMainThread() {
        MainThreadChecker.checkMainThread("AppRestoreInfoQuerier must be called in main thread");
    }

    /**
     * Runs on the main thread via the task callbacks. Clearing mQueryTask makes isQuerying false
     * and lets startQuery run again.
     */
    private void onQueryFinished(QueryResult queryResult) {
        // 回调监听方法
        this.mQueryResult = queryResult;
        this.mQueryTask = null;
        if (this.mListener != null) {
            // 通知
            this.mListener.onQueryStateChanged();
        }
    }

    /**
     * The task's later onCancelled callback can still store a QueryCancelResult here, but the
     * listener is already removed, so no one is notified.
     */
    public void cancelAndResetQuery() {
        // 取消查询
        cancelQuery();
        // 移除监听
        setListener(null);
        // 查询结果重置
        this.mQueryResult = null;
    }

    public void cancelQuery() {
        checkRunInMainThread();
        if (this.mQueryTask != null) {
            AsyncTask asyncTask = this.mQueryTask;
            // 取消任务
            asyncTask.cancel(true);
            // Clearing the field at once makes isQuerying false and lets a new query start before
            // the cancelled task's callback runs.
            this.mQueryTask = null;
        }
    }

    /**
     * Null covers no query yet, a running query, a failure and a cancel.
     */
    public Map<String, AppDataInfo> getAppDataSummaryInfoMapOrNull() {
        checkRunInMainThread();
        QueryResult queryResult = this.mQueryResult;
        if (queryResult instanceof QuerySuccessResult) {
            // 获取得到的数据
            return ((QuerySuccessResult) queryResult).appDataSummaryInfos;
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

    public void startQuery(Context context, String deviceId, Boolean isBackground) {
        checkRunInMainThread();
        // Only one query at a time per instance, and a second start while one runs throws. The old
        // result is dropped, so getQueryResult reads null until the new one arrives.
        if (this.mQueryTask == null) {
            this.mQueryResult = null;
            // 创建查询任务
            this.mQueryTask = new AppRestoreInfoLoadTask(context.getApplicationContext(), deviceId, isBackground);
            // 执行查询任务
            this.mQueryTask.executeOnExecutor(QUERY_TASK_EXECUTOR, new Void[0]);
            return;
        }
        throw new IllegalStateException("Query task is running.");
    }

    /**
     * Task查询任务(后台查询)
     */
    private class AppRestoreInfoLoadTask extends AsyncTask<Void, Void, QueryResult> {
        private final Context mContext;
        private final String mDeviceId;
        private final Boolean mIsBackground;

        public AppRestoreInfoLoadTask(Context context, String deviceId, Boolean isBackground) {
            this.mContext = context;
            this.mDeviceId = deviceId;
            this.mIsBackground = isBackground;
        }

        @Override
        protected void onCancelled() {
            super.onCancelled();
            // 通知取消查询
            if (mQueryTask == null || mQueryTask == this) {
                AppDataSummaryInfoQuerier.notifyQueryFinished(AppDataSummaryInfoQuerier.this, new QueryCancelResult());
            }
        }

        @Override
        protected QueryResult doInBackground(Void... params) {
            try {
                // The network object is created here, on the worker thread, for each attempt.
                Context context = this.mContext;
                // 查询app数据摘要信息
                return new QuerySuccessResult(AppDataFetcher.fetch(context, CloudBackupNetwork.createAnyQueryNetwork(context), this.mIsBackground, this.mDeviceId, AppDataSource.DEFAULT));
            } catch (InterruptedException e) {
                // cancel(true) interrupts the worker, which the fetch can surface as
                // InterruptedException. AsyncTask then runs onCancelled rather than onPostExecute
                // for a cancelled task.
                return new QueryCancelResult();
            } catch (RemoteServiceException e) {
                // 返回失败结果
                return new QueryFailResult(e);
            } catch (CloudBackupNetwork.NetworkNotAvailableException e) {
                return new QueryFailResult(e);
            }
        }

        @Override
        protected void onPostExecute(QueryResult queryResult) {
            // onPostExecute runs only for tasks that were not cancelled, so it notifies without
            // checking mQueryTask.
            super.onPostExecute(queryResult);
            // 通知查询完成
            AppDataSummaryInfoQuerier.notifyQueryFinished(AppDataSummaryInfoQuerier.this, queryResult);
        }
    }
}
