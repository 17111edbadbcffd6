// Stand-in for the cloud SDK's url-encoded send processor (not served by any registry): writes a Map as an
// x-www-form-urlencoded body.
package miui.cloud.net;

import com.xiaomi.micloudsdk.request.PlainTransport;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.util.Map;

public class XUrlencodedProcessor implements XHttpClient.ISendDataProcessor {
    private final String mEncoding;

    public XUrlencodedProcessor(String encoding) {
        mEncoding = encoding;
    }

    @Override
    @SuppressWarnings("unchecked")
    public void send(HttpURLConnection conn, Object data) throws IOException {
        String form = PlainTransport.encodeForm((Map<String, String>) data, mEncoding);
        PlainTransport.writeBody(conn, "application/x-www-form-urlencoded; charset=" + mEncoding, form.getBytes(mEncoding));
    }
}
