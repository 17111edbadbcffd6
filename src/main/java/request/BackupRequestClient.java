/*
 * Sends the backup centre's start, task and delete calls through PackPageFetcher.query, which
 * returns only the data object of a code-0 answer, and turns that data into result objects. A
 * query or merge takes two steps. A create call (POST) with the device id and backup id returns a
 * TaskQueryInfo, kept in a PollingRequest or CenterPollingRequest, and each later poll (GET) sends
 * only its task id. Poll answers share the status, errorCode and timestamp fields read by
 * taskInfo, plus one size field for each kind. JSON that lacks a required field becomes
 * ProtocolBadContentException.
 */
package request;

import android.content.Context;

import backupinfo.BackupAppInfo;

import backupmodel.AppUploadRequest;
import backupmodel.BackupRequestOptions;
import backupmodel.BackupStartResult;

import com.miui.cloudbackup.server.RemoteServiceException;
import com.miui.cloudbackup.server.protocol.ProtocolBadContentException;
import com.miui.cloudbackup.server.transport.CloudBackupNetwork;
import com.miui.cloudbackup.server.transport.RequestBadResponseException;
import com.miui.cloudbackup.server.transport.client.AccountHttpClient;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import protocol.CenterPollingRequest;
import protocol.CenterPollingResult;
import protocol.PollingRequest;
import protocol.PollingResult;
import protocol.ServerTaskInfo;
import protocol.TaskQueryInfo;

/**
 * The backup centre's calls of a newer backup: start a backup of a device, poll its result, poll
 * the merge of a backup before its app data is restored, and delete a backup. Answers are read as
 * PackPageFetcher reads them.
 */
public class BackupRequestClient {
    /**
     * Start, delete and both *_CREATE urls are posted; URL_QUERY and URL_MERGE are read by GET in
     * pollTask.
     */
    private static final String URL_BACKUP_START = "https://backup.example/v2/backup/start";
    private static final String URL_QUERY_CREATE = "https://backup.example/v2/task/query/create";
    private static final String URL_QUERY = "https://backup.example/v2/task/query";
    private static final String URL_MERGE_CREATE = "https://backup.example/v2/task/merge/create";
    private static final String URL_MERGE = "https://backup.example/v2/task/merge";
    private static final String URL_PACK_DELETE = "https://backup.example/v2/pack/delete";

    /**
     * Only the hashed IMEI is sent; the server answers with the working id and the apps whose
     * APK it needs.
     */
    public static BackupStartResult requestBackup(Context context, CloudBackupNetwork network, boolean isBackground,
            List<AppUploadRequest> apps, String deviceId, BackupRequestOptions options, String hashedImei,
            String imei) throws InterruptedException, RemoteServiceException {
        // Both building the app list and reading the answer can throw JSONException, so the whole
        // body sits in one try and any such failure surfaces as ProtocolBadContentException.
        try {
            JSONArray list = new JSONArray();
            for (AppUploadRequest app : apps) {
                // Each app is sent as its BackupAppInfo JSON with install source, install time,
                // APK size, data size and APK hash added as extra keys. Because put returns the
                // same object, the chain yields one object per app.
                list.put(app.backupAppInfo.toJson().put("fromMarket", app.installState.fromMarket)
                        .put("installTime", app.installState.installTime).put("apkSize", app.apkSize)
                        .put("appDataSize", app.appDataSize).put("apkHash", app.apkHash));
            }
            Map<String, String> params = new HashMap<>();
            params.put("deviceId", deviceId);
            // The app list travels as a single string parameter holding a JSON array, since the
            // parameter map holds only strings.
            params.put("apps", list.toString());
            // With a null hashedImei the key is left out rather than sent empty.
            if (hashedImei != null) {
                params.put("hashedImei", hashedImei);
            }
            // Posted; when isBackground is true, query also adds priority=idle to params.
            JSONObject data = PackPageFetcher.query(network, isBackground, true, URL_BACKUP_START, params);
            List<BackupAppInfo> uploads = new ArrayList<>();
            // appInfoList is required: if it is missing, getJSONArray throws and the call fails
            // with ProtocolBadContentException. An empty array gives an empty upload list.
            JSONArray answered = data.getJSONArray("appInfoList");
            for (int i = 0; i < answered.length(); i++) {
                uploads.add(BackupAppInfo.fromJson(answered.getJSONObject(i)));
            }
            // workingId is required, while a missing weChatBackupSupported key reads as false.
            return new BackupStartResult(data.getLong("workingId"), data.optBoolean("weChatBackupSupported"), uploads);
        } catch (JSONException e) {
            throw new ProtocolBadContentException(e);
        }
    }

    public static PollingRequest createQueryRequest(Context context, CloudBackupNetwork network, boolean isBackground,
            String deviceId, long workingId) throws ProtocolBadContentException, RequestBadResponseException,
            AccountHttpClient.AccountTransportClientException, AccountHttpClient.AccountTunnelException,
            InterruptedException {
        // The caller must keep the returned request, since every pollQuery call takes the task id
        // from its queryInfo.
        return new PollingRequest(createTask(network, isBackground, URL_QUERY_CREATE, deviceId, workingId));
    }

    public static PollingResult pollQuery(CloudBackupNetwork network, PollingRequest request, boolean isBackground)
            throws ProtocolBadContentException, RequestBadResponseException,
            AccountHttpClient.AccountTransportClientException, AccountHttpClient.AccountTunnelException,
            InterruptedException {
        JSONObject data = pollTask(network, isBackground, URL_QUERY, request.queryInfo);
        // backupSize and backupSuccessTime read as 0 when absent, whereas status and timestamp are
        // required by taskInfo.
        return new PollingResult(taskInfo(data), data.optLong("backupSize"), data.optLong("backupSuccessTime"));
    }

    public static CenterPollingRequest createTaskRequest(Context context, CloudBackupNetwork network,
            boolean isBackground, String deviceId, long backupId) throws ProtocolBadContentException,
            RequestBadResponseException, AccountHttpClient.AccountTransportClientException,
            AccountHttpClient.AccountTunnelException, InterruptedException {
        // Same two-step pattern as createQueryRequest, for the merge task of backupId; its answers
        // are polled with the pollTask overload that takes a CenterPollingRequest.
        return new CenterPollingRequest(createTask(network, isBackground, URL_MERGE_CREATE, deviceId, backupId));
    }

    /**
     * Java picks the overload by parameter types, so this public pollTask with a
     * CenterPollingRequest calls the private one taking a TaskQueryInfo, not itself.
     */
    public static CenterPollingResult pollTask(CloudBackupNetwork network, CenterPollingRequest request,
            boolean isBackground) throws ProtocolBadContentException, RequestBadResponseException,
            AccountHttpClient.AccountTransportClientException, AccountHttpClient.AccountTunnelException,
            InterruptedException {
        JSONObject data = pollTask(network, isBackground, URL_MERGE, request.queryInfo);
        // totalSize reads as 0 when missing.
        return new CenterPollingResult(taskInfo(data), data.optLong("totalSize"));
    }

    /**
     * Deletes the backup of the pack packageName (a device id) with this version (backup id).
     */
    public static void execute(CloudBackupNetwork network, boolean deleteLocal, String packageName, long version)
            throws InterruptedException, RemoteServiceException, CloudBackupNetwork.NetworkNotAvailableException {
        Map<String, String> params = new HashMap<>();
        params.put("packageName", packageName);
        // All values go as strings, e.g. version 42 and deleteLocal true become "42" and "true".
        params.put("version", String.valueOf(version));
        params.put("deleteLocal", String.valueOf(deleteLocal));
        // Always sent at normal priority and posted. The answer's data is not read, so success
        // means only that query did not throw.
        PackPageFetcher.query(network, false, true, URL_PACK_DELETE, params);
    }

    /**
     * Shared by both create calls: posts deviceId and backupId to url and reads taskId, expireTime
     * and pollInterval. All three are required, and a missing one gives
     * ProtocolBadContentException.
     */
    private static TaskQueryInfo createTask(CloudBackupNetwork network, boolean isBackground, String url,
            String deviceId, long backupId) throws ProtocolBadContentException, RequestBadResponseException,
            AccountHttpClient.AccountTransportClientException, AccountHttpClient.AccountTunnelException,
            InterruptedException {
        Map<String, String> params = new HashMap<>();
        params.put("deviceId", deviceId);
        params.put("backupId", String.valueOf(backupId));
        // query throws its own exceptions, so only the field reads below need the JSONException
        // wrapper.
        JSONObject data = PackPageFetcher.query(network, isBackground, true, url, params);
        try {
            return new TaskQueryInfo(data.getString("taskId"), data.getLong("expireTime"), data.getLong("pollInterval"));
        } catch (JSONException e) {
            throw new ProtocolBadContentException(e);
        }
    }

    /**
     * Each poll is a GET whose only parameter is the task id, plus priority=idle in the
     * background; the expireTime and pollInterval in queryInfo are not sent.
     */
    private static JSONObject pollTask(CloudBackupNetwork network, boolean isBackground, String url,
            TaskQueryInfo queryInfo) throws ProtocolBadContentException, RequestBadResponseException,
            AccountHttpClient.AccountTransportClientException, AccountHttpClient.AccountTunnelException,
            InterruptedException {
        Map<String, String> params = new HashMap<>();
        params.put("taskId", queryInfo.taskId);
        return PackPageFetcher.query(network, isBackground, false, url, params);
    }

    /**
     * The status string must match a ServerTaskStatus constant name exactly, since valueOf is
     * case-sensitive. Its IllegalArgumentException is caught with JSONException, so an unknown
     * status is reported as bad content. errorCode reads as 0 when absent.
     */
    private static ServerTaskInfo taskInfo(JSONObject data) throws ProtocolBadContentException {
        try {
            return new ServerTaskInfo(ServerTaskInfo.ServerTaskStatus.valueOf(data.getString("status")),
                    data.optInt("errorCode"), data.getLong("timestamp"));
        } catch (JSONException | IllegalArgumentException e) {
            throw new ProtocolBadContentException(e);
        }
    }
}
