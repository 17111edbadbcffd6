// Stand-in for the cloud SDK's JSON send processor (not served by any registry), obfuscated name: writes a
// JSONObject as the body.
package miui.cloud.net;

import com.xiaomi.micloudsdk.request.PlainTransport;

import java.io.IOException;
import java.net.HttpURLConnection;

public class c_2 implements XHttpClient.g_2 {
    private final String mEncoding;

    public c_2(String encoding) {
        mEncoding = encoding;
    }

    @Override
    public void send(HttpURLConnection conn, Object data) throws IOException {
        PlainTransport.writeBody(conn, "application/json; charset=" + mEncoding, data.toString().getBytes(mEncoding));
    }
}
