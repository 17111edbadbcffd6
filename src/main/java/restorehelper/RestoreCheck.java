package restorehelper;

import java.util.List;

/**
 * Whether the restore first lists the apps of the pack: when the apps are restored and some of them
 * will not be.
 */
public class RestoreCheck {
    public static boolean shouldShowPackList(boolean restoreApps, List noPermApps) {
        return restoreApps && noPermApps != null && !noPermApps.isEmpty();
    }
}
