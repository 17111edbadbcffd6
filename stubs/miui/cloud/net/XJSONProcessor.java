// Stand-in for the cloud SDK's JSON receive processor (not served by any registry): the content is a JSONObject.
package miui.cloud.net;

import java.io.IOException;
import java.io.InputStream;

import org.json.JSONException;
import org.json.JSONObject;

public class XJSONProcessor extends XStringProcessor {
    public XJSONProcessor(String encoding) {
        super(encoding);
    }

    @Override
    public Object receive(InputStream body) throws IOException {
        try {
            return new JSONObject((String) super.receive(body));
        } catch (JSONException e) {
            throw new IOException(e);
        }
    }
}
