/*
 * Blocks until a server-side task stops running, for two request kinds built by
 * BackupRequestClient. Each public method creates its request and wraps it in an anonymous
 * PollingTask that keeps the latest poll response. It then loops in waitForCompletion, which calls
 * queryTaskInfo repeatedly and sleeps between calls, and returns the stored response with a cast.
 * The calling thread is blocked for the whole wait, and an interrupt surfaces as
 * InterruptedException.
 */
package com.miui.cloudbackup.utils;

import request.BackupRequestClient;

import android.content.Context;
import android.os.SystemClock;

import util.PageTracker;

import com.miui.cloudbackup.server.protocol.ProtocolBadContentException;
import com.miui.cloudbackup.server.transport.CloudBackupNetwork;
import com.miui.cloudbackup.server.transport.RequestBadResponseException;
import com.miui.cloudbackup.server.transport.client.AccountHttpClient;

import protocol.ServerTaskInfo;
import protocol.TaskQueryInfo;
import protocol.PollingResult;
import protocol.PollingRequest;
import protocol.CenterPollingResult;
import protocol.CenterPollingRequest;

public abstract class CloudCenterProtocolPollingUtils {


    public static PollingResult pollCenterQuery(
            final Context context,
            final CloudBackupNetwork network,
            final boolean isPrimary,
            final String action,
            final long params) throws ProtocolBadContentException,
            RequestBadResponseException, AccountHttpClient.AccountTransportClientException,
            AccountHttpClient.AccountTunnelException, PollingTimeoutException, InterruptedException {

        final PollingRequest request = BackupRequestClient.createQueryRequest(
                context, network, isPrimary, action, params);


        CloudCenterProtocolPollingUtils.PollingTask pollingTask = new CloudCenterProtocolPollingUtils.PollingTask() {

            // Overwritten on every poll, so after the loop it holds the response whose status
            // ended polling.
            PollingResult result;

            @Override
            public TaskQueryInfo getQueryInfo() {
                return request.queryInfo;
            }

            @Override
            public ServerTaskInfo queryTaskInfo()
                    throws ProtocolBadContentException, RequestBadResponseException,
                    AccountHttpClient.AccountTransportClientException,
                    AccountHttpClient.AccountTunnelException, InterruptedException {
                result = BackupRequestClient.pollQuery(network, request, isPrimary);
                return result.taskInfo;

            }

            @Override
            public PollingResult getResult() {
                return result;
            }
        };
        waitForCompletion(pollingTask);
        // The cast is needed because PollingTask.getResult returns Object.
        return (PollingResult) pollingTask.getResult();

    }

    public static CenterPollingResult pollCenterTask(
            final Context context, final CloudBackupNetwork network,
            final boolean isPrimary,
            final String action,
            final long params) throws ProtocolBadContentException, RequestBadResponseException,
            AccountHttpClient.AccountTransportClientException, AccountHttpClient.AccountTunnelException,
            PollingTimeoutException, InterruptedException, CloudBackupNetwork.NetworkNotAvailableException {

        final CenterPollingRequest request = BackupRequestClient.createTaskRequest(
                context, network, isPrimary, action, params);


        CloudCenterProtocolPollingUtils.PollingTask pollingTask = new CloudCenterProtocolPollingUtils.PollingTask() {

            CenterPollingResult result;

            @Override
            public TaskQueryInfo getQueryInfo() {
                return request.queryInfo;
            }

            @Override
            public ServerTaskInfo queryTaskInfo()
                    throws ProtocolBadContentException, RequestBadResponseException,
                    AccountHttpClient.AccountTransportClientException,
                    AccountHttpClient.AccountTunnelException, InterruptedException {
                result = BackupRequestClient.pollTask(network, request, isPrimary);
                return result.taskInfo;

            }

            @Override
            public CenterPollingResult getResult() {
                return result;
            }
        };
        waitForCompletion(pollingTask);
        // Same cast as in pollCenterQuery, here to the task result type.
        return (CenterPollingResult) pollingTask.getResult();

    }

    private static void waitForCompletion(PollingTask task) throws ProtocolBadContentException,
            RequestBadResponseException, AccountHttpClient.AccountTransportClientException,
            AccountHttpClient.AccountTunnelException, PollingTimeoutException, InterruptedException {
        // expireTime, pollInterval and taskId are read once from the request; only the task status
        // is fetched again each round.
        TaskQueryInfo request = task.getQueryInfo();
        long startTime = SystemClock.uptimeMillis();
        while (true) {

            ServerTaskInfo taskInfo = task.queryTaskInfo();
            long cost = SystemClock.uptimeMillis() - startTime;
            // There are two limits. The server's reported timestamp is checked against the
            // request's expireTime, and local uptime since the start is checked against one hour
            // (1000*60*60 = 3,600,000 ms). uptimeMillis does not advance in deep sleep.
            boolean clientTimeout = taskInfo.timestamp > request.expireTime;
            boolean serverTimeout = cost > 1000 * 60 * 60;
            String timeInfo = "ts=" + taskInfo.timestamp + ", expireTime=" + request.expireTime;
            // Any status other than RUNNING ends polling normally, whether it is success or
            // failure, and the caller reads the stored response. This check comes before the
            // timeout check, so a finished task is returned even if a limit has also passed.
            if (ServerTaskInfo.ServerTaskStatus.RUNNING != taskInfo.status) {
                PageTracker.trackPollingResult(taskInfo.status, request.pollInterval, timeInfo, cost);
                break;
            }
            // A task that is still running past either limit is recorded and ends with
            // PollingTimeoutException.
            if (clientTimeout || serverTimeout) {
                ServerTaskInfo.ServerTaskStatus status = clientTimeout ?
                        ServerTaskInfo.ServerTaskStatus.SERVER_TIMEOUT : ServerTaskInfo.ServerTaskStatus.CLIENT_TIMEOUT;
                PageTracker.trackPollingResult(status, request.pollInterval, timeInfo, cost);
                throw new CloudCenterProtocolPollingUtils.PollingTimeoutException("query task: " + request.taskId + " time out. "
                        + timeInfo + ", status=" + status + ", cost=" + cost);
            }

            // Sleeps for the server's pollInterval, capped at 60,000 ms. For example, 90,000
            // sleeps 60,000 and 5,000 sleeps 5,000.
            Thread.sleep(Math.min(request.pollInterval, 1000 * 60));
        }

    }


    /**
     * getQueryInfo supplies the timing limits, queryTaskInfo performs one poll, and getResult
     * returns the latest full response, which is null before the first poll.
     */
    public interface PollingTask{
        TaskQueryInfo getQueryInfo();
        ServerTaskInfo queryTaskInfo() throws ProtocolBadContentException, RequestBadResponseException,
                AccountHttpClient.AccountTransportClientException,
                AccountHttpClient.AccountTunnelException, InterruptedException;
        Object getResult();
    }


    public static class PollingTimeoutException extends Exception {
        public PollingTimeoutException(String m) {
            super(m);
        }
    }

}
