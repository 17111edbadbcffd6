/*
 * Sends one device report to the account server as an authenticated POST. The fields are collected
 * in a sorted map and signed with HMAC-SHA256 keyed by the secret. They are then posted as a form
 * together with that signature. Server statuses 401 and 403 become the account SDK's
 * authentication and access exceptions. The reply's JSON code field decides the result.
 */
package deviceinfo;

import android.util.Base64;

import com.xiaomi.accountsdk.request.AccessDeniedException;
import com.xiaomi.accountsdk.request.AuthenticationFailureException;
import com.xiaomi.accountsdk.request.CipherException;
import com.xiaomi.accountsdk.request.InvalidResponseException;
import com.xiaomi.micloudsdk.exception.CloudServerException;
import com.xiaomi.micloudsdk.request.PlainTransport;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.util.Map;
import java.util.TreeMap;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

/**
 * Reports data about this device to the account server, as the account that owns the token.
 */
public class DeviceInfoUploader {
    private static final String URL_DEVICE_INFO = "https://account.example/passport/v1/user/deviceinfo";

    /**
     * Posts the data (sent as JSON) for the device; the parameters are signed with the token's
     * secret. True when the server accepts the report.
     */
    public static boolean uploadDeviceInfo(String userId, String encryptedUserId, String token, String secret,
            String deviceId, Map<String, Object> data) throws IOException, AccessDeniedException, CipherException,
            AuthenticationFailureException, InvalidResponseException {
        // A TreeMap iterates keys in sorted order (data, deviceId, encryptedUserId), so the form
        // that gets signed is built in a fixed key order.
        Map<String, String> params = new TreeMap<>();
        params.put("encryptedUserId", encryptedUserId);
        params.put("deviceId", deviceId);
        params.put("data", new JSONObject(data).toString());
        String form = PlainTransport.encodeForm(params, "UTF-8");
        // The signature covers only the three fields above. It is added after signing and is
        // posted in the body alongside them.
        params.put("signature", sign(form, secret));

        HttpURLConnection conn = PlainTransport.open(URL_DEVICE_INFO, "POST", userId, token);
        String body;
        try {
            PlainTransport.writeBody(conn, "application/x-www-form-urlencoded; charset=utf-8",
                    PlainTransport.encodeForm(params, "UTF-8").getBytes(StandardCharsets.UTF_8));
            PlainTransport.checkStatus(conn);
            body = new String(PlainTransport.readAll(conn.getInputStream()), StandardCharsets.UTF_8);
        } catch (CloudServerException e) {
            // 401 means the token was refused and 403 that access is denied; any other server
            // status is wrapped in an IOException.
            if (e.getStatusCode() == 401) {
                throw new AuthenticationFailureException(e.getMessage());
            } else if (e.getStatusCode() == 403) {
                throw new AccessDeniedException(e.getMessage());
            }
            throw new IOException(e);
        } finally {
            // Runs on success and on failure, so the connection is released before the reply is
            // parsed.
            conn.disconnect();
        }
        try {
            // Code 0 means accepted and any other code returns false. A body that is not JSON or
            // lacks code throws instead.
            return new JSONObject(body).getInt("code") == 0;
        } catch (JSONException e) {
            throw new InvalidResponseException("bad answer: " + e.getMessage());
        }
    }

    private static String sign(String form, String secret) throws CipherException {
        try {
            Mac mac = Mac.getInstance("HmacSHA256");
            mac.init(new SecretKeySpec(secret.getBytes(StandardCharsets.UTF_8), "HmacSHA256"));
            // NO_WRAP leaves out line breaks, so the Base64 signature stays a single form value.
            return Base64.encodeToString(mac.doFinal(form.getBytes(StandardCharsets.UTF_8)), Base64.NO_WRAP);
        } catch (GeneralSecurityException e) {
            throw new CipherException(e.getMessage());
        }
    }
}
