/*
 * Builds and sends one form-encoded request to a market server URL and keeps its JSON answer. A
 * caller creates a Connection, creates a Parameter (which attaches itself), sets the flags, then
 * calls requestJSON, which merges the caller's values with optional device fields, sends them by
 * GET query or POST body and maps the outcome to a NetworkError. getResponse then returns the
 * parsed object.
 */
package com.miui.cloudbackup.market;

import android.content.Context;
import android.os.Build;
import android.provider.Settings;

import java.io.InputStream;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import miui.cloud.common.XLogger;
import miui.cloud.net.XHttpClient;
import miui.cloud.net.XJSONProcessor;
import miui.cloud.net.XUrlencodedProcessor;

import org.json.JSONObject;

/**
 * One request to the market server: the parameters (plus the base parameters and the device id when asked for)
 * go by GET or POST, the answer is read as a JSON object.
 */
public class Connection {
    /**
     * requestJSON returns NETWORK_ERROR when the client reports an error, SERVER_ERROR for any
     * status other than 200, RESULT_ERROR when the body gave no object, and OK otherwise.
     */
    public static enum NetworkError {
        OK,
        NETWORK_ERROR,
        SERVER_ERROR,
        RESULT_ERROR
    }

    /**
     * Keeps the context the base parameters and the device id are read from.
     */
    public static class Client {
        /**
         * Static and shared by all connections; once init has run it is used in preference to each
         * connection's own context.
         */
        private static Context sContext;

        public static void init(Context context) {
            // The application context is kept, so no activity is held for as long as this static
            // field lives.
            sContext = context.getApplicationContext();
        }
    }

    /**
     * The request's parameters; creating one attaches it to its connection.
     */
    public class Parameter {
        private final Map<String, String> mValues = new HashMap<String, String>();

        public Parameter() {
            // Registers on the enclosing connection; a second Parameter created for the same
            // connection replaces the first.
            mParameter = this;
        }

        public void add(String key, String value) {
            mValues.put(key, value);
        }
    }

    private final String mUrl;
    private final Context mContext;
    /**
     * Set only by Parameter's constructor; while null, no caller values are sent.
     */
    private Parameter mParameter;
    private boolean mUseGet;
    private boolean mNeedBaseParameter;
    private boolean mNeedId;
    /**
     * Holds the last successful answer; a request that fails leaves it as it was.
     */
    private JSONObject mResponse;

    public Connection(String url, Context context) {
        mUrl = url;
        mContext = context;
    }

    public void setUseGet(boolean useGet) {
        mUseGet = useGet;
    }

    public void setNeedBaseParameter(boolean needBaseParameter) {
        mNeedBaseParameter = needBaseParameter;
    }

    public void setNeedId(boolean needId) {
        mNeedId = needId;
    }

    public JSONObject getResponse() {
        return mResponse;
    }

    public NetworkError requestJSON() {
        // Values are merged in a fixed order, so base fields and the id overwrite caller values
        // with the same keys: a caller's "sdk" is replaced by the platform's.
        Map<String, String> params = new HashMap<String, String>();
        if (mParameter != null) {
            params.putAll(mParameter.mValues);
        }
        if (mNeedBaseParameter) {
            params.put("model", Build.MODEL);
            params.put("os", Build.VERSION.INCREMENTAL);
            params.put("sdk", String.valueOf(Build.VERSION.SDK_INT));
        }
        // Falls back to the connection's own context until Client.init has run; with neither, the
        // id is skipped even when asked for.
        Context context = Client.sContext != null ? Client.sContext : mContext;
        if (mNeedId && context != null) {
            // The id is the ANDROID_ID secure setting of the device.
            params.put("id", Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID));
        }

        XHttpClient client = new XHttpClient();
        // Requests are always url-encoded and answers parsed as UTF-8 JSON; the response headers
        // are not consulted.
        client.setDataProcessorFactor(new XHttpClient.DataProcessorFactor() {
            @Override
            public XHttpClient.ISendDataProcessor getSendDataProcessor(String encoding, Object data) {
                return new XUrlencodedProcessor(encoding);
            }

            @Override
            public XHttpClient.IReceiveDataProcessor getReceiveDataProcessor(Map<String, List<String>> header,
                    InputStream data) {
                return new XJSONProcessor("utf-8");
            }
        });
        // For GET the query is appended even when empty, giving a URL that ends in "?".
        XHttpClient.HttpResponse rsp = mUseGet ? client.get(mUrl + "?" + encode(params)) : client.post(mUrl, params);
        if (rsp.error != null) {
            XLogger.loge("market request failed: " + mUrl, rsp.error);
            return NetworkError.NETWORK_ERROR;
        }
        // Any status but 200, other 2xx codes included, counts as a server error.
        if (rsp.stateCode != 200) {
            XLogger.loge("market request failed: " + mUrl + " HTTP " + rsp.stateCode);
            return NetworkError.SERVER_ERROR;
        }
        // content is cast as the receive processor produced it; null here means the body gave no
        // object.
        mResponse = (JSONObject) rsp.content;
        return mResponse == null ? NetworkError.RESULT_ERROR : NetworkError.OK;
    }

    /**
     * Joins the non-null values as key=value with "&" and encodes only the values; order follows
     * HashMap iteration and is not fixed. For example {q="a b"} gives "q=a+b", since URLEncoder
     * turns a space into "+".
     */
    private static String encode(Map<String, String> params) {
        StringBuilder sb = new StringBuilder();
        for (Map.Entry<String, String> e : params.entrySet()) {
            if (e.getValue() != null) {
                sb.append(sb.length() > 0 ? "&" : "").append(e.getKey()).append('=')
                        .append(URLEncoder.encode(e.getValue(), StandardCharsets.UTF_8));
            }
        }
        return sb.toString();
    }
}
