package request;

import android.content.Context;

import appdata.AppDataInfo;

import com.miui.cloudbackup.server.RemoteServiceException;
import com.miui.cloudbackup.server.protocol.ProtocolBadContentException;
import com.miui.cloudbackup.server.transport.CloudBackupNetwork;

import common.AppDataSource;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The app data that a device's backup holds, per package.
 */
public class AppDataFetcher {
    private static final String URL_SUMMARY = "https://backup.example/v2/appdata/summary";

    public static Map<String, AppDataInfo> fetch(Context context, CloudBackupNetwork network, boolean isBackground,
            String deviceId, AppDataSource source)
            throws InterruptedException, CloudBackupNetwork.NetworkNotAvailableException, RemoteServiceException {
        Map<String, String> params = new HashMap<>();
        params.put("deviceId", deviceId);
        JSONObject data = PackPageFetcher.query(network, isBackground, false, URL_SUMMARY, params);
        try {
            Map<String, AppDataInfo> infos = new HashMap<>();
            JSONArray apps = data.getJSONArray("apps");
            for (int i = 0; i < apps.length(); i++) {
                JSONObject app = apps.getJSONObject(i);
                infos.put(app.getString("packageName"), new AppDataInfo(app.getString("packageName"), app.getLong("dataSize")));
            }
            return infos;
        } catch (JSONException e) {
            throw new ProtocolBadContentException(e);
        }
    }
}
