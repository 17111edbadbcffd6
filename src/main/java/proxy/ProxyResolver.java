package proxy;

import com.miui.cloudbackup.server.transport.client.dns.HttpProxyException;

import java.net.MalformedURLException;
import java.net.URL;

/**
 * The address a proxied request goes to. This build has no HTTP-DNS or proxy service, so a well-formed URL is used as
 * it is.
 */
public class ProxyResolver {
    public static Resolved resolve(String url) throws HttpProxyException {
        try {
            new URL(url);
        } catch (MalformedURLException e) {
            throw new HttpProxyException("cannot resolve " + url + ": " + e.getMessage());
        }
        return new Resolved(url);
    }

    public static class Resolved {
        public final String url;

        Resolved(String url) {
            this.url = url;
        }
    }
}
