/*
 * Registers one set of activity lifecycle callbacks on the application. They write a log line
 * whenever any activity of the app is created, resumed, paused or destroyed. Start, stop and
 * state-saving events are received but ignored. Call init only once, since each call registers
 * another set and every event would then be logged again.
 */
package lifecycle;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

import logging.Logger;

/**
 * Logs the lifecycle of the app's activities, so a log shows which screen the user was on.
 */
public class LifecycleHelper {
    private static final String TAG = "LifecycleHelper";

    public static void init(Application application) {
        application.registerActivityLifecycleCallbacks(new Application.ActivityLifecycleCallbacks() {
            @Override
            public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
                // getLocalClassName gives the class name relative to the app's package, which
                // keeps the log lines short.
                Logger.info(TAG, "created " + activity.getLocalClassName());
            }

            @Override
            public void onActivityStarted(Activity activity) {
            }

            @Override
            public void onActivityResumed(Activity activity) {
                Logger.info(TAG, "resumed " + activity.getLocalClassName());
            }

            @Override
            public void onActivityPaused(Activity activity) {
                Logger.info(TAG, "paused " + activity.getLocalClassName());
            }

            @Override
            public void onActivityStopped(Activity activity) {
            }

            @Override
            public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
            }

            @Override
            public void onActivityDestroyed(Activity activity) {
                Logger.info(TAG, "destroyed " + activity.getLocalClassName());
            }
        });
    }
}
