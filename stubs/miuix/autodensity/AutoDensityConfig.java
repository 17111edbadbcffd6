// Stand-in for the platform UI library's display density adapter (not served by any registry): this host keeps the display's own density.
package miuix.autodensity;

import android.app.Application;

public class AutoDensityConfig {

    // Either density logic leaves the display's own density in place here
    public static void setUseDeprecatedDensityLogic(boolean useDeprecated) {
    }

    public static void init(Application application) {
    }
}
