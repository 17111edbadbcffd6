/*
 * Asks an app market service for APK download URLs, either for a given package and file MD5 or for
 * the newest version of a package in the device locale. One shared instance is created by init and
 * then read back by getInstance. Both lookups build a Connection, apply the common settings in
 * configConnection, send the request, and pass the JSON reply to a parser that joins the reply's
 * host with a path field.
 */
package com.miui.cloudbackup.market;

import android.content.Context;

import java.util.Locale;

import miui.cloud.common.XLogger;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CloudMarketHelper {
    private static final String TAG = "CloudMarketHelper";
    private static final String HOST = "host";
    private static final String URL = "url";

    private static CloudMarketHelper sSelf;

    private Context mContext;

    public static enum Result {
        OK,
        Error,
        Cancel,
        NetTimeout,
        INTERRUPTED
    }

    private CloudMarketHelper(Context context) {
        mContext = context;
    }

    /**
     * Returns null until init has run once.
     */
    public static CloudMarketHelper getInstance() {
        return sSelf;
    }

    /**
     * Synchronized, so concurrent first calls still create only one instance. A later call keeps
     * the first Context and ignores the new one.
     */
    public synchronized static CloudMarketHelper init(Context context) {
        if (sSelf == null) {
            sSelf = new CloudMarketHelper(context);
        }

        return sSelf;
    }

    /**
     * Returns an empty string when the request does not report OK or the reply cannot be parsed.
     */
    public String getBackupVerUrl(String pkgName, String fileMd5) {
        Connection connection = new Connection("https://market.example/urlandsize", mContext);
        configConnection(connection);

        Connection.Parameter param = connection.new Parameter();
        param.add("packageName", pkgName);
        param.add("md5", fileMd5);

        if (connection.requestJSON() != Connection.NetworkError.OK) {
            XLogger.loge("[getBackupVerUrl] query packages and sizes failed");
            return "";
        }

        JSONObject response = connection.getResponse();
        String url = parseResponse(response);

        return url;
    }

    /**
     * Returns an empty string on a request failure but null when the reply or its listApp entry is
     * missing, so callers must handle both values.
     */
    public String getLatestVerUrl(String mPkgName) {
        Locale locale = Locale.getDefault();
        Connection connection = new Connection("https://market.example/app/package", mContext);
        configConnection(connection);

        Connection.Parameter param = connection.new Parameter();
        param.add("packages", mPkgName);
        param.add("la", locale.getLanguage());
        param.add("co", locale.getCountry());

        if (connection.requestJSON() != Connection.NetworkError.OK) {
            XLogger.loge("[getBackupVerUrl] query latest version url failed");
            return "";
        }

        JSONObject response = connection.getResponse();
        String url = parseResultJson(response);

        return url;
    }

    private void configConnection(Connection connection) {
        connection.setUseGet(true);
        connection.setNeedBaseParameter(true);
        connection.setNeedId(true);
    }

    private String parseResponse(JSONObject response){
        if (response == null) {
            return "";
        }

        String url = "";
        try {
            String host = response.getString(HOST);
            String urlApp = response.getString(URL);
            url = host + urlApp;
        } catch (JSONException ex) {
            /* Ignored */
        }

        return url;
    }

    private String parseResultJson(JSONObject response){
        if (response == null) {
            XLogger.loge("the result Json is null");
            return null;
        }

        String host = response.optString("host");
        JSONArray listApp = response.optJSONArray("listApp");
        // Only the first app in listApp is used.
        JSONObject mlistApp = listApp == null ? null : listApp.optJSONObject(0);
        if (mlistApp == null) {
            XLogger.loge("the listApp is null in result JSONObject");
            return null;
        }
        String url = mlistApp.optString("apk");
        // optString yields an empty string for a missing host, so the result is then just the apk
        // value.
        url = host + url;

        return url;
    }
}
