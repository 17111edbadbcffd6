/*
 * Fetches the pack list and the device summary, and carries the request path that the calls in
 * BackupRequestClient share. Each call builds a string parameter map and hands it to query. query
 * runs one request through AccountHttpClient with a RequestHandler, keeps the parsed JSON answer,
 * and returns only its data object when the code field is 0. Callers then read their fields from
 * data, turning a missing required field into ProtocolBadContentException.
 */
package request;

import com.miui.cloudbackup.exception.UnsupportedHomeException;
import com.miui.cloudbackup.infos.DeviceId;
import com.miui.cloudbackup.server.RemoteServiceException;
import com.miui.cloudbackup.server.protocol.ProtocolBadContentException;
import com.miui.cloudbackup.server.transport.CloudBackupNetwork;
import com.miui.cloudbackup.server.transport.RequestBadResponseException;
import com.miui.cloudbackup.server.transport.client.AccountHttpClient;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import model.PagePackResult;
import model.UserDeviceSummary;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import protocol.RestorePackInfo;

import logging.Logger;

/**
 * The backup centre's queries of the account's packs: the pack list page by page and the
 * summary. Answers are {"code": 0, "data": {...}}; any other code is a bad answer.
 */
public class PackPageFetcher {
    private static final String TAG = "PackPageFetcher";
    private static final String URL_PACKS = "https://backup.example/v2/packs";
    private static final String URL_SUMMARY = "https://backup.example/v2/summary";

    /**
     * A null offset asks for the first page.
     */
    public static PagePackResult fetchPage(CloudBackupNetwork network, boolean isBackground, String offset, int limit)
            throws InterruptedException, CloudBackupNetwork.NetworkNotAvailableException, RemoteServiceException {
        Map<String, String> params = new HashMap<>();
        if (offset != null) {
            params.put("offset", offset);
        }
        // limit is always sent as text, e.g. 20 becomes "20".
        params.put("limit", String.valueOf(limit));
        JSONObject data = query(network, isBackground, false, URL_PACKS, params);
        try {
            List<RestorePackInfo> packs = new ArrayList<>();
            JSONArray array = data.getJSONArray("packs");
            for (int i = 0; i < array.length(); i++) {
                JSONObject pack = array.getJSONObject(i);
                // packageName, version, deviceId and backupTime are required for every pack. isV1
                // and size default to false and 0, and a missing restoreContent stays null rather
                // than empty.
                packs.add(new RestorePackInfo(pack.getString("packageName"), pack.getLong("version"),
                        pack.getString("deviceId"), pack.optBoolean("isV1"), pack.getLong("backupTime"),
                        pack.optString("restoreContent", null), pack.optLong("size")));
            }
            // isLastPage is required, while a missing nextOffset becomes null.
            return new PagePackResult(packs, data.getBoolean("isLastPage"), data.optString("nextOffset", null));
        } catch (JSONException e) {
            throw new ProtocolBadContentException(e);
        }
    }

    /**
     * A device id of a launcher that backups do not support is refused before asking.
     */
    public static UserDeviceSummary fetchUserDeviceSummary(CloudBackupNetwork network, boolean isBackground, String deviceId)
            throws UnsupportedHomeException, InterruptedException, CloudBackupNetwork.NetworkNotAvailableException,
            RemoteServiceException {
        try {
            // The parsed result is not kept. A malformed id is rethrown as the unchecked
            // IllegalArgumentException, and no request is made.
            DeviceId.parseHome(deviceId);
        } catch (DeviceId.DeviceIdErrorFormatException e) {
            throw new IllegalArgumentException(e);
        }
        Map<String, String> params = new HashMap<>();
        params.put("deviceId", deviceId);
        JSONObject data = query(network, isBackground, false, URL_SUMMARY, params);
        try {
            // Both packCount and lastBackupTime are required.
            return new UserDeviceSummary(data.getInt("packCount"), data.getLong("lastBackupTime"));
        } catch (JSONException e) {
            throw new ProtocolBadContentException(e);
        }
    }

    /**
     * The network is checked before each attempt, inside AccountHttpClient. Also the backup centre's
     * other calls (BackupRequestClient, SfsUploadHelper) go through here.
     */
    public static JSONObject query(CloudBackupNetwork network, boolean isBackground, boolean post, final String url,
                                   final Map<String, String> params)
            throws InterruptedException, ProtocolBadContentException, RequestBadResponseException,
            AccountHttpClient.AccountTransportClientException, AccountHttpClient.AccountTunnelException {
        // params is changed in place, so the caller's map gains priority=idle and keeps it if
        // reused.
        if (isBackground) {
            params.put("priority", "idle");
        }
        // A one-element array lets the anonymous handler store the answer, since captured locals
        // must be effectively final. It is read only after post or get returns.
        final JSONObject[] answer = new JSONObject[1];
        RequestHandler handler = new RequestHandler() {
            @Override
            public Object createRequest(int attempt) {
                // Every attempt sends the same url and params; the attempt number is not used.
                return new AccountHttpClient.PreparedRequest(url, params, null);
            }

            @Override
            public void handleResponse(int attempt, String response) {
            }

            @Override
            public void onResponse(int attempt, JSONObject response) {
                answer[0] = response;
            }
        };
        // post only selects AccountHttpClient.post or get; the handler and its PreparedRequest are
        // the same either way.
        if (post) {
            AccountHttpClient.post(network, handler);
        } else {
            AccountHttpClient.get(network, handler);
        }
        // A missing code reads as -1 and a missing or non-object data as null, so both take the
        // bad-answer branch; e.g. {"code":0} alone is rejected.
        int code = answer[0].optInt("code", -1);
        JSONObject data = answer[0].optJSONObject("data");
        if (code != 0 || data == null) {
            Logger.warn(TAG, "bad answer of " + url + ": " + answer[0]);
            // optString gives an empty description when the key is absent, e.g. the message "code
            // -1: ".
            throw new ProtocolBadContentException("code " + code + ": " + answer[0].optString("description"));
        }
        return data;
    }
}
