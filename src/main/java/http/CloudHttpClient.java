package http;

import com.xiaomi.micloudsdk.request.Request;

import java.util.Map;

/**
 * Account-bound calls of the newer protocol, sent with the cloud SDK's request helper as the signed-in account; the
 * answer is the body text. The helper takes no headers, so headers are not sent. Its checked failures (IOException,
 * CloudServerException, cipher errors) pass through undeclared, as AccountHttpClient expects.
 */
public class CloudHttpClient {
    public static String get(String url, Map params, Map headers, Object extra) {
        return send(false, url, params);
    }

    public static String post(String url, Map params, Map headers, Object extra) {
        return send(true, url, params);
    }

    @SuppressWarnings("unchecked")
    private static String send(boolean post, String url, Map params) {
        try {
            return post ? Request.securePost(url, params) : Request.secureGet(url, params);
        } catch (Exception e) {
            throw CloudHttpClient.<RuntimeException>sneakyThrow(e);
        }
    }

    // Rethrows a checked exception without declaring it.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
