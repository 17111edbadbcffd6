package resource;

import android.app.Application;
import android.content.res.Configuration;

import logging.Logger;

/**
 * Logs the resource configuration the app starts with, once the density setup has run.
 */
public class ResourceHelper {
    public static void init(Application application) {
        Configuration config = application.getResources().getConfiguration();
        Logger.info("ResourceHelper", "densityDpi = " + config.densityDpi + ", locale = "
                + config.getLocales().get(0) + ", fontScale = " + config.fontScale);
    }
}
