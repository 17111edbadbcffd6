package request;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One call of the retrying HTTP clients: builds the request of each attempt and takes the answer.
 */
public interface RequestHandler {
    /**
     * RawHttpClient.UrlRequest (GET) or RawHttpClient.BaseRequest (POST) for RawHttpClient;
     * AccountHttpClient.PreparedRequest for AccountHttpClient.
     */
    Object createRequest(int attempt);

    /**
     * The body of an HTTP 200 answer (RawHttpClient).
     */
    void handleResponse(int attempt, String response);

    /**
     * The answer parsed as JSON (AccountHttpClient); handed on as text unless overridden.
     */
    default void onResponse(int attempt, JSONObject response) throws JSONException {
        handleResponse(attempt, response.toString());
    }
}
