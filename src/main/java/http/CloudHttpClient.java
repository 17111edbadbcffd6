package http;

import com.xiaomi.micloudsdk.request.Request;

import java.util.Map;

/**
 * Account-bound calls of the newer protocol, sent with the cloud SDK's request helper as the signed-in account; the
 * answer is the body text. The helper takes no headers, so headers are not sent. Its checked failures (IOException,
 * CloudServerException, cipher errors) pass through undeclared, as AccountHttpClient expects.
 */
public class CloudHttpClient {
    @SuppressWarnings("unchecked")
    public static String get(String url, Map params, Map headers, Object extra) {
        try {
            return Request.secureGet(url, params);
        } catch (Exception e) {
            throw CloudHttpClient.<RuntimeException>sneakyThrow(e);
        }
    }

    @SuppressWarnings("unchecked")
    public static String post(String url, Map params, Map headers, Object extra) {
        try {
            return Request.securePost(url, params);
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
