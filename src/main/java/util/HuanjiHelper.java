package util;

import android.app.Activity;

/**
 * A phone set up by the phone-mover app has its data already; the setup that the mover starts says
 * so (the extra "from_huanji"), and the cloud restore step is skipped.
 */
public class HuanjiHelper {
    public static boolean shouldSkip(Activity activity) {
        return activity.getIntent().getBooleanExtra("from_huanji", false);
    }
}
