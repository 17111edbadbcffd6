/*
 * Runs one query for the current user's device summary off the main thread. doInBackground builds
 * a device id from the given Context and passes it, with the network and background flag, to
 * PackPageFetcher. The outcome comes back as a QueryResult subtype, so callers branch on the
 * result's type instead of catching exceptions.
 */
package com.miui.cloudbackup.task.query;

import request.PackPageFetcher;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import com.miui.cloudbackup.exception.UnsupportedHomeException;
import com.miui.cloudbackup.infos.DeviceId;
import com.miui.cloudbackup.server.RemoteServiceException;
import com.miui.cloudbackup.server.transport.CloudBackupNetwork;

import logging.Logger;

import model.UserDeviceSummary;

public class QueryUserDeviceSummaryTask extends AsyncTask<Context, Void, QueryUserDeviceSummaryTask.QueryResult> {

    public static abstract class QueryResult {
    }

    public static class QuerySuccessResult extends QueryResult {
        public final UserDeviceSummary userDeviceSummary;

        public QuerySuccessResult(UserDeviceSummary userDeviceSummary) {
            this.userDeviceSummary = userDeviceSummary;
        }
    }

    public static class QueryFailResult extends QueryResult {
        public final Exception exception;

        public QueryFailResult(Exception exception) {
            this.exception = exception;
        }
    }

    public static class QueryCancelResult extends QueryResult {

    }

    /**
     * Passed through unchanged to the fetcher along with mNetwork.
     */
    private final boolean mIsBackground;
    private final CloudBackupNetwork mNetwork;

    public QueryUserDeviceSummaryTask(CloudBackupNetwork network, boolean isBackground) {
        mNetwork = network;
        mIsBackground = isBackground;
    }

    @Override
    protected QueryResult doInBackground(Context... contexts) {
        UserDeviceSummary userDeviceSummary = null;
        Exception exception = null;
        try {
            // Only the first Context is read; executing the task with no argument makes
            // contexts[0] throw instead of producing a QueryFailResult.
            String deviceId = DeviceId.createWithFallback(contexts[0]).toString();
            userDeviceSummary = PackPageFetcher.fetchUserDeviceSummary(mNetwork, mIsBackground, deviceId);
        } catch (UnsupportedHomeException | RemoteServiceException | InterruptedException | CloudBackupNetwork.NetworkNotAvailableException e) {
            exception = e;
        }

        // A fetcher that returns null without throwing still produces a QuerySuccessResult holding
        // null.
        if (exception != null) {
            Logger.error(Log.getStackTraceString(exception));
            return new QueryFailResult(exception);
        } else {
            return new QuerySuccessResult(userDeviceSummary);
        }
    }
}
