package appinfo;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;

import com.miui.cloudbackup.server.protocol.ProtocolBadContentException;
import com.miui.cloudbackup.server.transport.CloudBackupNetwork;
import com.miui.cloudbackup.server.transport.RequestBadResponseException;
import com.miui.cloudbackup.server.transport.RequestIOException;
import com.miui.cloudbackup.server.transport.RequestServiceNotAvailableException;
import com.miui.cloudbackup.server.transport.client.AccountHttpClient;
import com.miui.cloudbackup.utils.Coder;
import com.miui.cloudbackup.utils.GetInstalledAppsHelper;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import model.AppIdentifiers;
import model.InstalledPackageInfo;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import request.RequestHandler;

/**
 * The installed apps a backup takes the APK of, and what the server knows of those APKs.
 */
public class AppInfoCollector {
    private static final String URL_QUERY_APPS = "https://backup.example/v2/apps/query";

    /**
     * Installed apps that are not part of the system image, other than this app.
     */
    public static Set<AppIdentifiers> getLocalApps(Context context)
            throws GetInstalledAppsHelper.GetInstalledAppsDeniedException, IOException {
        Set<AppIdentifiers> apps = new HashSet<>();
        for (Object installed : GetInstalledAppsHelper.getInstalledPackages2(context, 0, false)) {
            PackageInfo info = (PackageInfo) installed;
            if ((info.applicationInfo.flags & (ApplicationInfo.FLAG_SYSTEM | ApplicationInfo.FLAG_UPDATED_SYSTEM_APP)) != 0
                    || context.getPackageName().equals(info.packageName)) {
                continue;
            }
            File apk = new File(info.applicationInfo.sourceDir);
            apps.add(new AppIdentifiers(info.packageName, apk.length(), Coder.sha1(apk)));
        }
        return apps;
    }

    /**
     * Package name to the server's answer; packages the server does not answer for are left out.
     */
    public static Map<String, InstalledPackageInfo> queryInstalledPackageInfos(Context context,
            CloudBackupNetwork network, Set<AppIdentifiers> apps)
            throws InterruptedException, CloudBackupNetwork.NetworkNotAvailableException,
            RequestServiceNotAvailableException, RequestBadResponseException, RequestIOException,
            ProtocolBadContentException {
        JSONArray list = new JSONArray();
        for (AppIdentifiers app : apps) {
            Map<String, String> item = new HashMap<>();
            item.put("packageName", app.packageName);
            item.put("sha1", app.apkSha1);
            list.put(new JSONObject(item));
        }
        final Map<String, String> params = new HashMap<>();
        params.put("apps", list.toString());
        final JSONObject[] answer = new JSONObject[1];
        AccountHttpClient.post(network, new RequestHandler() {
            @Override
            public Object createRequest(int attempt) {
                return new AccountHttpClient.PreparedRequest(URL_QUERY_APPS, params, null);
            }

            @Override
            public void handleResponse(int attempt, String response) {
            }

            @Override
            public void onResponse(int attempt, JSONObject response) {
                answer[0] = response;
            }
        });
        try {
            if (answer[0].getInt("code") != 0) {
                throw new ProtocolBadContentException("code " + answer[0].getInt("code") + ": "
                        + answer[0].optString("description"));
            }
            Map<String, InstalledPackageInfo> infos = new HashMap<>();
            JSONArray answered = answer[0].getJSONObject("data").getJSONArray("apps");
            for (int i = 0; i < answered.length(); i++) {
                JSONObject app = answered.getJSONObject(i);
                infos.put(app.getString("packageName"),
                        new InstalledPackageInfo(app.getBoolean("inMarket"), app.getBoolean("backedUp")));
            }
            return infos;
        } catch (JSONException e) {
            throw new ProtocolBadContentException(e);
        }
    }
}
