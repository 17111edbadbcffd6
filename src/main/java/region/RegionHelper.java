package region;

import miui.os.Build;

/**
 * Whether this is the international build, which has no ICP filing.
 */
public class RegionHelper {
    public static boolean isInternational() {
        return Build.IS_INTERNATIONAL_BUILD;
    }
}
