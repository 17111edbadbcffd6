package common;

import java.io.File;
import java.io.IOException;

/**
 * File and directory helpers of the backup and restore tasks. Each throws IOException when the
 * file system refuses the change.
 */
public final class FileUtils {
    private FileUtils() {
    }

    public static boolean notExists(File file) {
        return !file.exists();
    }

    public static void ensureDir(File dir) throws IOException {
        if (!dir.mkdirs() && !dir.isDirectory()) {
            throw new IOException("create dir failed: " + dir);
        }
    }

    public static void recreateDir(File dir) throws IOException {
        delete(dir);
        ensureDir(dir);
    }

    /**
     * Deletes everything in dir and keeps dir.
     */
    public static void clearDir(File dir) throws IOException {
        File[] files = dir.listFiles();
        if (files != null) {
            for (File file : files) {
                delete(file);
            }
        }
    }

    /**
     * Deletes a file, or a directory with all it holds. A missing file is no error.
     */
    public static void delete(File file) throws IOException {
        if (file.isDirectory()) {
            clearDir(file);
        }
        if (!file.delete() && file.exists()) {
            throw new IOException("delete failed: " + file);
        }
    }

    /**
     * Makes way for a new file: its directory exists and no old file is left at its path.
     */
    public static void prepareFile(File file) throws IOException {
        ensureDir(file.getParentFile());
        delete(file);
    }
}
