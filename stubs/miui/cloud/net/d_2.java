// Stand-in for the cloud SDK's text receive processor (not served by any registry), obfuscated name: the content is
// the body as a String.
package miui.cloud.net;

import com.xiaomi.micloudsdk.request.PlainTransport;

import java.io.IOException;
import java.io.InputStream;

public class d_2 implements XHttpClient.e_2 {
    private final String mEncoding;

    public d_2(String encoding) {
        mEncoding = encoding;
    }

    @Override
    public Object receive(InputStream body) throws IOException {
        return new String(PlainTransport.readAll(body), mEncoding);
    }
}
