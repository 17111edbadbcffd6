package framework;

import android.app.Application;

import base.AppContextProvider;

/**
 * Base of the app's Application; keeps the application context for code that has no context
 * of its own.
 */
public class BaseApplication extends Application {
    @Override
    public void onCreate() {
        super.onCreate();
        AppContextProvider.set(this);
    }
}
