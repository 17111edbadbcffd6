// Stand-in for the cloud SDK's text receive processor (not served by any registry): the content is the body as a
// String.
package miui.cloud.net;

import com.xiaomi.micloudsdk.request.PlainTransport;

import java.io.IOException;
import java.io.InputStream;

public class XStringProcessor implements XHttpClient.IReceiveDataProcessor {
    private final String mEncoding;

    public XStringProcessor(String encoding) {
        mEncoding = encoding;
    }

    @Override
    public Object receive(InputStream body) throws IOException {
        return new String(PlainTransport.readAll(body), mEncoding);
    }
}
