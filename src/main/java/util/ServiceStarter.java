package util;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

/**
 * Starts a service that puts itself in the foreground, with the extras given, if any.
 */
public abstract class ServiceStarter {

    public static void startService(Context context, Class<? extends Service> serviceClass, Bundle extras) {
        Intent intent = new Intent(context, serviceClass);
        if (extras != null) {
            intent.putExtras(extras);
        }
        context.startForegroundService(intent);
    }
}
