// Stand-in for the platform's account SDK (not served by any registry): asks the account server (here the cloud
// server stand-in, over plain HTTP) for the marketing names of device models.
package com.xiaomi.accountsdk.account;

import android.text.TextUtils;

import com.xiaomi.accountsdk.account.data.DeviceModelInfo;
import com.xiaomi.accountsdk.request.AccessDeniedException;
import com.xiaomi.accountsdk.request.AuthenticationFailureException;
import com.xiaomi.accountsdk.request.InvalidResponseException;
import com.xiaomi.micloudsdk.exception.CloudServerException;
import com.xiaomi.micloudsdk.request.PlainTransport;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

public class XMPassport {
    /** Use the account service's preview (staging) servers. */
    public static boolean USE_PREVIEW = false;

    private static final String URL_DEVICE_MODELS = "https://account.example/passport/v1/device/models";

    /** product -> model info for the products the server knows; the others are left out. */
    public static HashMap<String, DeviceModelInfo> getDeviceModelInfos(List<String> products)
            throws AccessDeniedException, AuthenticationFailureException, IOException, InvalidResponseException {
        String body;
        try {
            body = PlainTransport.call("GET", URL_DEVICE_MODELS,
                    Collections.singletonMap("products", TextUtils.join(",", products)), null);
        } catch (CloudServerException e) {
            if (e.getStatusCode() == 401) {
                throw new AuthenticationFailureException(e.getMessage());
            } else if (e.getStatusCode() == 403) {
                throw new AccessDeniedException(e.getMessage());
            }
            throw new IOException(e);
        }
        HashMap<String, DeviceModelInfo> infos = new HashMap<>();
        try {
            JSONObject answer = new JSONObject(body);
            if (answer.getInt("code") != 0) {
                throw new InvalidResponseException("code " + answer.getInt("code") + ": " + answer.optString("description"));
            }
            JSONObject models = answer.getJSONObject("data").getJSONObject("models");
            for (Iterator<String> it = models.keys(); it.hasNext(); ) {
                String product = it.next();
                infos.put(product, new DeviceModelInfo(models.getString(product)));
            }
        } catch (JSONException e) {
            throw new InvalidResponseException("bad answer: " + e.getMessage());
        }
        return infos;
    }
}
