// Stand-in for the cloud SDK's JSON send processor (not served by any registry): writes a JSONObject as the
// body.
package miui.cloud.net;

import com.xiaomi.micloudsdk.request.PlainTransport;

import java.io.IOException;
import java.net.HttpURLConnection;

public class XJSONSendProcessor implements XHttpClient.ISendDataProcessor {
    private final String mEncoding;

    public XJSONSendProcessor(String encoding) {
        mEncoding = encoding;
    }

    @Override
    public void send(HttpURLConnection conn, Object data) throws IOException {
        PlainTransport.writeBody(conn, "application/json; charset=" + mEncoding, data.toString().getBytes(mEncoding));
    }
}
