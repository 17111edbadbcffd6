// Stand-in for the cloud SDK's IO helper (not served by any registry): quiet close.
package miui.cloud.common;

import java.io.Closeable;

import miui.util.IOUtils;

public class IOUtil {
    public static void closeQuietly(Closeable closeable) {
        IOUtils.closeQuietly(closeable);
    }
}
