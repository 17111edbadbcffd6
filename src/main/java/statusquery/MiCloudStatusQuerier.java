/*
 * Requests the status URL through CloudUtils.getHttpResopnse with the locale as its only
 * parameter, checks the answer's code and parses its data object into a MiCloudStatusInfo.
 */
package statusquery;

import com.miui.cloudbackup.utils.CloudUtils;
import com.xiaomi.opensdk.exception.AuthenticationException;
import com.xiaomi.opensdk.exception.RetriableException;
import com.xiaomi.opensdk.exception.UnretriableException;

import java.util.Collections;

import org.json.JSONException;
import org.json.JSONObject;

import statusinfo.MiCloudStatusInfo;

/**
 * Asks the cloud service for the status of the signed-in account (accountName names it; a null
 * authToken means the session's own).
 */
public class MiCloudStatusQuerier {
    private static final String URL_STATUS = "https://cloudstatus.example/mic/status/v2/user/storage";

    public static MiCloudStatusInfo getMiCloudStatusInfo(String accountName, String authToken, String locale)
            throws RetriableException, UnretriableException, AuthenticationException {
        JSONObject answer = CloudUtils.getHttpResopnse(URL_STATUS, Collections.singletonMap("locale", locale), false);
        try {
            // Any nonzero code becomes an UnretriableException carrying the server's description,
            // or an empty one when there is none.
            if (answer.getInt("code") != 0) {
                throw new UnretriableException("status of " + accountName + " failed: " + answer.optString("description"));
            }
            return MiCloudStatusInfo.fromJson(answer.getJSONObject("data"));
        } catch (JSONException e) {
            throw new UnretriableException(e);
        }
    }
}
