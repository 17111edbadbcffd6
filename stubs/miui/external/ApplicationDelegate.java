// Stand-in for the platform SDK's application shell (not served by any registry): the delegate that does the app's start-up work.
package miui.external;

import android.content.ContextWrapper;

public class ApplicationDelegate extends ContextWrapper {
    public ApplicationDelegate() {
        super(null);
    }

    void attach(Application application) {
        attachBaseContext(application);
    }

    public void onCreate() {
    }
}
