package files;

import logging.Logger;

/**
 * One log record per app data file that backup or restore scanned, moved or failed on, keyed by
 * its encoded path.
 */
public final class FileStatsReporter {
    private static final String TAG = "FileStats";

    private FileStatsReporter() {
    }

    public static void reportDirScanned(String path) {
        Logger.info(TAG, "dir scanned: " + path);
    }

    public static void reportScanFailed(String path, boolean isDir, Exception e) {
        Logger.warn(TAG, (isDir ? "list dir failed: " : "stat file failed: ") + path, e);
    }

    public static void reportFileMeta(String path, String name, long size, boolean notExist) {
        Logger.info(TAG, "file meta: " + path + ", name " + name + ", size " + size
                + (notExist ? ", to upload" : ", on server"));
    }

    public static void reportFileTransfer(String path, String hash, long size) {
        Logger.info(TAG, "file done: " + path + ", hash " + hash + ", size " + size);
    }

    public static void reportFailure(String path, Exception e) {
        Logger.warn(TAG, "file failed: " + path, e);
    }
}
