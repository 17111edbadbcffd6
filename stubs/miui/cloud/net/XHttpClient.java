// Stand-in for the cloud SDK's HTTP client (not served by any registry): plain HTTP to the stand-in server (base URL
// in the system property cloudbackup.server). Two name sets of one API: the readable one (setDataProcessorFactor,
// syncGet, HttpResponse) and the obfuscated one (h, i, j, k, d_2) that the newer callers use.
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

    /** ISendDataProcessor under its obfuscated name. */
    public interface g_2 extends ISendDataProcessor {
    }

    /** IReceiveDataProcessor under its obfuscated name. */
    public interface e_2 extends IReceiveDataProcessor {
    }

    /** DataProcessorFactor under its obfuscated name: a = receive processor, b = send processor. */
    public abstract static class b_2 {
        public abstract e_2 a(Map headers, InputStream content);

        public abstract g_2 b(String url, Object data);
    }

    /** Supplies the token sent with each request (cookie serviceToken). */
    public interface f_2 {
        String a();
    }

    /** HttpResponse under its obfuscated name: a = error, b = HTTP status, g = content. */
    public static class d_2 {
        public Exception a;
        public int b;
        public Object g;
    }

    private b_2 mFactory;
    private f_2 mTokenSupplier;

    public void setDataProcessorFactor(final DataProcessorFactor factor) {
        h(new b_2() {
            @Override
            public e_2 a(Map headers, InputStream content) {
                return factor.getReceiveDataProcessor(headers, content)::receive;
            }

            @Override
            public g_2 b(String url, Object data) {
                return factor.getSendDataProcessor("utf-8", data)::send;
            }
        });
    }

    public void h(b_2 factory) {
        mFactory = factory;
    }

    public void i(f_2 tokenSupplier) {
        mTokenSupplier = tokenSupplier;
    }

    public HttpResponse syncGet(String url) throws InterruptedException {
        if (Thread.interrupted()) {
            throw new InterruptedException();
        }
        d_2 response = j(url);
        HttpResponse result = new HttpResponse();
        result.error = response.a;
        result.stateCode = response.b;
        result.content = response.g;
        return result;
    }

    /** GET; errors come back in the response, never thrown. */
    public d_2 j(String url) {
        return send("GET", url, null);
    }

    /** POST of data (a form Map or a JSONObject, as the factory's send processor expects). */
    public d_2 k(String url, Object data) {
        return send("POST", url, data);
    }

    private d_2 send(String method, String url, Object data) {
        d_2 response = new d_2();
        HttpURLConnection conn = null;
        try {
            conn = PlainTransport.open(url, method, null, mTokenSupplier == null ? null : mTokenSupplier.a());
            if ("POST".equals(method)) {
                mFactory.b(url, data).send(conn, data);
            }
            response.b = conn.getResponseCode();
            if (response.b / 100 == 2) {
                InputStream body = conn.getInputStream();
                try {
                    response.g = mFactory.a(conn.getHeaderFields(), body).receive(body);
                } finally {
                    body.close();
                }
            }
        } catch (IOException e) {
            response.a = e;
        } finally {
            if (conn != null) {
                conn.disconnect();
            }
        }
        return response;
    }
}
