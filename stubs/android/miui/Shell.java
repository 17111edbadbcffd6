// Stand-in for the platform's android.miui.Shell (not served by any registry): runtime values shared across the process.
package android.miui;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class Shell {
    private static final Map<String, Long> sValues = new ConcurrentHashMap<>();

    public static boolean setRuntimeSharedValue(String key, long value) {
        sValues.put(key, value);
        return true;
    }

    /** 0 for a key that was never set. */
    public static long getRuntimeSharedValue(String key) {
        Long value = sValues.get(key);
        return value == null ? 0 : value;
    }
}
