/*
 * Runs one asynchronous query for the user's device summary at a time and keeps its last outcome
 * for callers to read. startQuery launches a QueryUserDeviceSummaryTask subclass on the AsyncTask
 * thread pool. Its onPostExecute runs on the main thread, stores the result, clears the running
 * task and notifies the listener. The stored result is a success, failure or cancel object, and
 * each getter picks its value out by type, so at most one getter returns non-null.
 */
package com.miui.cloudbackup.task.query;

import android.content.Context;
import android.os.AsyncTask;

import common.MainThreadChecker;

import com.miui.cloudbackup.server.transport.CloudBackupNetwork;

import model.UserDeviceSummary;

public class UserDeviceSummaryQuerier {
    private OnQueryStateChangedListener mListener;
    private final CloudBackupNetwork mNetwork;
    private QueryUserDeviceSummaryTask.QueryResult mQueryResult;
    /**
     * Non-null exactly while a query runs, and isQuerying reads this.
     */
    private QueryTask mQueryTask;
    private final boolean mIsBackground;

    public UserDeviceSummaryQuerier(CloudBackupNetwork network, boolean isBackground) {
        if (network == null) {
            throw new NullPointerException("Param network can not be null");
        }

        this.mNetwork = network;
        this.mIsBackground = isBackground;
    }

    private static void checkRunInMainThread() {
        MainThreadChecker.checkMainThread(UserDeviceSummaryQuerier.class.getSimpleName() + " must be called in main thread");
    }

    public void cancelQuery() {
        if (mQueryTask != null) {
            // A cancelled AsyncTask does not get onPostExecute, so the cancel result is recorded
            // here and the listener is not called.
            mQueryTask.cancel(true);
            mQueryTask = null;
            mQueryResult = new QueryUserDeviceSummaryTask.QueryCancelResult();
        }
    }

    public Exception getQueryException() {
        if (mQueryResult instanceof QueryUserDeviceSummaryTask.QueryFailResult) {
            return ((QueryUserDeviceSummaryTask.QueryFailResult) mQueryResult).exception;
        }

        return null;
    }

    public UserDeviceSummary getUserDeviceSummary() {
        if (mQueryResult instanceof QueryUserDeviceSummaryTask.QuerySuccessResult) {
            return ((QueryUserDeviceSummaryTask.QuerySuccessResult) mQueryResult).userDeviceSummary;
        }

        return null;
    }

    public boolean isQuerying() {
        return mQueryTask != null;
    }


    public void setListener(OnQueryStateChangedListener listener) {
        checkRunInMainThread();
        mListener = listener;
    }

    public void startQuery(Context context) {
        if (mQueryTask != null) {
            throw new IllegalStateException("Query task is running.");
        }

        mQueryTask = new QueryTask();
        // Cleared so both getters return null until the new query finishes.
        mQueryResult = null;
        // Only the application context is handed to the background task.
        mQueryTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, context.getApplicationContext());
    }

    private class QueryTask extends QueryUserDeviceSummaryTask {
        public QueryTask() {
            super(mNetwork, mIsBackground);
        }

        @Override
        public void onPostExecute(QueryResult result) {
            // Cleared before the listener runs, so a listener may call startQuery again without
            // hitting the running check.
            mQueryTask = null;
            mQueryResult = result;
            if (mListener != null) {
                mListener.onQueryStateChanged();
            }
        }
    }
}
