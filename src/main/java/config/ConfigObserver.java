package config;

import android.content.ComponentCallbacks;
import android.content.Context;
import android.content.res.Configuration;

import logging.Logger;

/**
 * Watches configuration changes of the running app and logs what the app now runs with.
 */
public class ConfigObserver implements ComponentCallbacks {
    private static final ConfigObserver sInstance = new ConfigObserver();

    public static ConfigObserver getInstance() {
        return sInstance;
    }

    public void register(Context context) {
        context.getApplicationContext().registerComponentCallbacks(this);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        Logger.info("ConfigObserver", "configuration changed: " + newConfig);
    }

    @Override
    public void onLowMemory() {
    }
}
