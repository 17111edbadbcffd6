package auth;

import android.text.TextUtils;

/**
 * An account auth token in the form "<service token>,<security>", split into its two parts.
 */
public class ExtendedAuthToken {
    public final String token;
    public final String secret;

    private ExtendedAuthToken(String token, String secret) {
        this.token = token;
        this.secret = secret;
    }

    /**
     * Null for a null token and for one that does not hold both parts.
     */
    public static ExtendedAuthToken parse(String authToken) {
        if (authToken == null) {
            return null;
        }
        String[] parts = authToken.split(",");
        if (parts.length != 2 || TextUtils.isEmpty(parts[0]) || TextUtils.isEmpty(parts[1])) {
            return null;
        }
        return new ExtendedAuthToken(parts[0], parts[1]);
    }
}
