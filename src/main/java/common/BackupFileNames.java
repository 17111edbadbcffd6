package common;

import java.util.UUID;

/**
 * Names of the files backup writes and restore reads back, so both sides agree on them.
 */
public final class BackupFileNames {
    private BackupFileNames() {
    }

    /**
     * A new name on every call, for a temporary file.
     */
    public static String create(String prefix) {
        return prefix + "_" + UUID.randomUUID();
    }

    /**
     * The zip a packed directory travels in, e.g. "home.zip".
     */
    public static String getFileName(String name) {
        return name + ".zip";
    }

    public static String getIconFileName(String packageName) {
        return packageName + ".png";
    }
}
