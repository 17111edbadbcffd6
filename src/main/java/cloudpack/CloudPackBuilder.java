/*
 * Posts the device id, the installed package list and a WeChat-data flag to the build endpoint
 * through AccountHttpClient. The parsed response is captured in the handler's onResponse. After
 * the post returns, the code checks the response's code and data before reading "valid".
 */
package cloudpack;

import android.accounts.Account;
import android.content.Context;

import com.miui.cloudbackup.server.RemoteServiceException;
import com.miui.cloudbackup.server.protocol.ProtocolBadContentException;
import com.miui.cloudbackup.server.protocol.ipc.CloudBackupOperationFailedException;
import com.miui.cloudbackup.server.transport.CloudBackupNetwork;
import com.miui.cloudbackup.server.transport.client.AccountHttpClient;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

import request.RequestHandler;

/**
 * Rebuilds the device's cloud pack from the installed apps before a backup. The server answers
 * whether the pack is still valid, or refuses with its error code.
 */
public class CloudPackBuilder {
    private static final String URL_BUILD = "https://backup.example/v2/pack/build";

    public static boolean build(Context context, Account account, CloudBackupNetwork network, boolean isBackground,
            String deviceId, List<String> installedApps, boolean backupWeChatData, boolean weChatAppDataExistOnCloud)
            throws InterruptedException, RemoteServiceException, CloudBackupNetwork.NetworkNotAvailableException {
        final Map<String, String> params = new HashMap<>();
        params.put("deviceId", deviceId);
        params.put("apps", new JSONArray(installedApps).toString());
        // WeChat data is requested only when it is wanted and not yet on the cloud: true and false
        // sends "true", while true and true sends "false".
        params.put("backupWeChatData", String.valueOf(backupWeChatData && !weChatAppDataExistOnCloud));
        // A background build adds priority idle; a foreground build sends no priority at all.
        if (isBackground) {
            params.put("priority", "idle");
        }
        // A one-element array is used so the anonymous handler, which can capture only effectively
        // final locals, can hand the response back.
        final JSONObject[] answer = new JSONObject[1];
        AccountHttpClient.post(network, new RequestHandler() {
            @Override
            public Object createRequest(int attempt) {
                // Each attempt rebuilds the request from the same shared params.
                return new AccountHttpClient.PreparedRequest(URL_BUILD, params, null);
            }

            @Override
            public void handleResponse(int attempt, String response) {
            }

            @Override
            public void onResponse(int attempt, JSONObject response) {
                answer[0] = response;
            }
        });
        // A missing code counts as -1, so it is treated as a failure like any other nonzero code.
        int code = answer[0].optInt("code", -1);
        if (code != 0) {
            throw new CloudBackupOperationFailedException(code, answer[0].optString("description"));
        }
        JSONObject data = answer[0].optJSONObject("data");
        if (data == null) {
            throw new ProtocolBadContentException("no data: " + answer[0]);
        }
        // If the data has no "valid" field, the result is false.
        return data.optBoolean("valid");
    }
}
