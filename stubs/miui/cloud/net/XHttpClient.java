// Stand-in for the cloud SDK's HTTP client (not served by any registry): plain HTTP to the stand-in server (base URL
// in the system property cloudbackup.server).
package miui.cloud.net;

import com.xiaomi.micloudsdk.request.PlainTransport;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.util.List;
import java.util.Map;

public class XHttpClient {
    /** Writes the request body (and its content type) for the data given to a POST. */
    public interface ISendDataProcessor {
        void send(HttpURLConnection conn, Object data) throws IOException;
    }

    /** Turns the body of a 2xx answer into the response content. */
    public interface IReceiveDataProcessor {
        Object receive(InputStream body) throws IOException;
    }

    public interface DataProcessorFactor {
        ISendDataProcessor getSendDataProcessor(String encoding, Object data);

        IReceiveDataProcessor getReceiveDataProcessor(Map<String, List<String>> header, InputStream data);
    }

    public static class HttpResponse {
        public Exception error;
        public int stateCode;
        public Object content;
    }

    /** Supplies the token sent with each request (cookie serviceToken). */
    public interface TokenSupplier {
        String getToken();
    }

    private DataProcessorFactor mFactory;
    private TokenSupplier mTokenSupplier;

    public void setDataProcessorFactor(DataProcessorFactor factor) {
        mFactory = factor;
    }

    public void setTokenSupplier(TokenSupplier tokenSupplier) {
        mTokenSupplier = tokenSupplier;
    }

    public HttpResponse syncGet(String url) throws InterruptedException {
        if (Thread.interrupted()) {
            throw new InterruptedException();
        }
        return get(url);
    }

    /** GET; errors come back in the response, never thrown. */
    public HttpResponse get(String url) {
        return send("GET", url, null);
    }

    /** POST of data (a form Map or a JSONObject, as the factory's send processor expects). */
    public HttpResponse post(String url, Object data) {
        return send("POST", url, data);
    }

    private HttpResponse send(String method, String url, Object data) {
        HttpResponse response = new HttpResponse();
        HttpURLConnection conn = null;
        try {
            conn = PlainTransport.open(url, method, null, mTokenSupplier == null ? null : mTokenSupplier.getToken());
            if ("POST".equals(method)) {
                mFactory.getSendDataProcessor("utf-8", data).send(conn, data);
            }
            response.stateCode = conn.getResponseCode();
            if (response.stateCode / 100 == 2) {
                InputStream body = conn.getInputStream();
                try {
                    response.content = mFactory.getReceiveDataProcessor(conn.getHeaderFields(), body).receive(body);
                } finally {
                    body.close();
                }
            }
        } catch (IOException e) {
            response.error = e;
        } finally {
            if (conn != null) {
                conn.disconnect();
            }
        }
        return response;
    }
}
