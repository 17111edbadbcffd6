package base;

import android.app.Application;

import com.xiaomi.micloudsdk.request.Request;

/**
 * Sets up the cloud request layer the app's HTTP calls go through.
 */
public class AppHttpClient {
    public static void init(Application application) {
        Request.init(application);
    }
}
