package base;

import android.content.Context;

/**
 * Holds the application context, set once when the Application is created.
 */
public class AppContextProvider {
    private static volatile Context sContext;

    public static void set(Context context) {
        sContext = context.getApplicationContext();
    }

    public static Context get() {
        return sContext;
    }
}
