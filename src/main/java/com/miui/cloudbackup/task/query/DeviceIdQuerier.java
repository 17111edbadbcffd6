/*
 * Obtains this device's id once in the background and keeps the outcome for main-thread callers.
 * startQuery runs a static task on a single-thread executor shared by all instances of this class.
 * The task holds the querier only weakly, so a querier that is no longer referenced can be
 * collected, and its result is then dropped. On finish or cancel the task delivers a result only
 * if the querier still exists and no other task is running. The querier then stores the result,
 * clears the task and notifies the listener.
 */
package com.miui.cloudbackup.task.query;

import android.content.Context;
import android.os.AsyncTask;

import common.MainThreadChecker;

import com.miui.cloudbackup.exception.UnsupportedHomeException;
import com.miui.cloudbackup.infos.DeviceId;

import java.lang.ref.WeakReference;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

import logging.Logger;

/**
 * 设备Id查询者类
 */
public class DeviceIdQuerier {
    private static final String TAG = "DeviceIdQuerier";
    private static final Executor QUERY_TASK_EXECUTOR = Executors.newSingleThreadExecutor();
    // 查询监听器
    private OnQueryStateChangedListener mListener;
    // 查询结果
    private QueryResult mQueryResult;
    private GetDeviceIdTask mQueryTask;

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
        public final DeviceId deviceId;

        public QuerySuccessResult(DeviceId deviceId) {
            this.deviceId = deviceId;
        }
    }

    static void notifyQueryFinished(DeviceIdQuerier deviceIdQuerier, QueryResult queryResult) {
        deviceIdQuerier.onQueryFinished(queryResult);
    }

    private static void checkRunInMainThread() {
        MainThreadChecker.checkMainThread("LocalSizeForBackupQuerier must be called in main thread");
    }

    private void onQueryFinished(QueryResult queryResult) {
        this.mQueryResult = queryResult;
        this.mQueryTask = null;
        if (this.mListener != null) {
            this.mListener.onQueryStateChanged();
        }
    }

    public void cancelQuery() {
        checkRunInMainThread();
        if (this.mQueryTask != null) {
            // The querier switches to a cancel result at once. The task's onCancelled later finds
            // mQueryTask null and delivers another QueryCancelResult, and that is when the
            // listener hears of the cancel.
            this.mQueryTask.cancel(true);
            this.mQueryTask = null;
            this.mQueryResult = new QueryCancelResult();
        }
    }

    /**
     * Null unless the last outcome was a failure, whose error is the UnsupportedHomeException
     * caught in the task.
     */
    public Throwable getQueryException() {
        QueryResult queryResult = this.mQueryResult;
        if (queryResult instanceof QueryFailResult) {
            return ((QueryFailResult) queryResult).error;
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

    public void startQuery(Context context) {
        checkRunInMainThread();
        // One query per instance: a running query makes a new start throw, but a cancelled one no
        // longer blocks, since cancelQuery clears mQueryTask.
        if (this.mQueryTask == null) {
            Logger.info(TAG, "start query");
            this.mQueryResult = null;
            // 创建查询任务
            this.mQueryTask = new GetDeviceIdTask(context, this);
            // 执行查询
            this.mQueryTask.executeOnExecutor(QUERY_TASK_EXECUTOR, new Void[0]);
            return;
        }
        throw new IllegalStateException("Query task is running.");
    }

    /**
     * 获取deviceId的task
     */
    private static class GetDeviceIdTask extends AsyncTask<Void, Void, QueryResult> {
        private final Context mContext;
        /**
         * A weak reference keeps a pending task from holding the querier, and through it the
         * listener, in memory.
         */
        private final WeakReference<DeviceIdQuerier> mQuerierRef;

        public GetDeviceIdTask(Context context, DeviceIdQuerier deviceIdQuerier) {
            this.mContext = context.getApplicationContext();
            this.mQuerierRef = new WeakReference<>(deviceIdQuerier);
        }

        private void onFinished(QueryResult queryResult) {
            DeviceIdQuerier deviceIdQuerier = this.mQuerierRef.get();
            // Accepts a result from the current task, or from any task once no task is current, as
            // after cancelQuery. A task replaced by a newer query is ignored.
            if (deviceIdQuerier != null && (deviceIdQuerier.mQueryTask == this
                    || deviceIdQuerier.mQueryTask == null)) {
                DeviceIdQuerier.notifyQueryFinished(deviceIdQuerier, queryResult);
            }
        }

        @Override
        protected void onCancelled() {
            super.onCancelled();
            onFinished(new QueryCancelResult());
        }

        @Override
        protected QueryResult doInBackground(Void... params) {
            try {
                // 调用createWithFallback()方法获取DeviceId对象，该对象封装了设备ID信息
                DeviceId deviceId = DeviceId.createWithFallback(this.mContext);
                Logger.info("successfully get deviceId");
                return new QuerySuccessResult(deviceId);
            } catch (UnsupportedHomeException e) {
                Logger.error(DeviceIdQuerier.TAG, "get selfDeviceId err : " + e);
                return new QueryFailResult(e);
            }
        }

        @Override
        protected void onPostExecute(QueryResult queryResult) {
            super.onPostExecute(queryResult);
            // 通知查询结果
            onFinished(queryResult);
        }
    }
}
