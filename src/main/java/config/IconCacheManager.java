package config;

import android.content.Context;
import android.net.Uri;

import java.io.File;
import java.io.IOException;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;

import common.FileUtils;

import logging.Logger;

/**
 * Keeps the downloaded restore icons, one dir per backed-up device (or package) under the cache
 * dir. A dir counts as valid only once its download completed; the most recently used ones are
 * kept across starts.
 */
public class IconCacheManager {
    private static final String TAG = "IconCacheManager";
    private static final String COMPLETE_MARK = ".complete";
    private static final int MAX_CACHED_DIRS = 3;

    private static final IconCacheManager sInstance = new IconCacheManager();

    private File mRootDir;

    public static IconCacheManager getInstance() {
        return sInstance;
    }

    /**
     * Removes dirs whose download a killed process left unfinished, and all but the most recently
     * used complete ones.
     */
    public synchronized void init(Context context) {
        mRootDir = new File(context.getCacheDir(), "icon_cache");
        File[] dirs = mRootDir.listFiles();
        if (dirs == null) {
            return;
        }
        Arrays.sort(dirs, new Comparator<File>() {
            @Override
            public int compare(File a, File b) {
                return Long.compare(new File(b, COMPLETE_MARK).lastModified(), new File(a, COMPLETE_MARK).lastModified());
            }
        });
        for (int i = 0; i < dirs.length; i++) {
            if (i >= MAX_CACHED_DIRS || !new File(dirs[i], COMPLETE_MARK).exists()) {
                Logger.info(TAG, "remove icon dir " + dirs[i].getName());
                removeDir(dirs[i]);
            }
        }
    }

    public File getIconDir(String key) {
        return new File(mRootDir, Uri.encode(key));
    }

    public File getIconDirFile(String deviceId) {
        return getIconDir(deviceId);
    }

    /**
     * Null unless a download into the device's dir completed.
     */
    public File getValidIconDir(String deviceId) {
        File dir = getIconDir(deviceId);
        return new File(dir, COMPLETE_MARK).exists() ? dir : null;
    }

    public boolean needDownloadIcons(String deviceId, List<?> appRestoreInfos) {
        return !appRestoreInfos.isEmpty() && getValidIconDir(deviceId) == null;
    }

    /**
     * Marks the dir as being filled: it is not valid until completeIconDir.
     */
    public void prepareIconDir(File dir) throws IOException {
        File mark = new File(dir, COMPLETE_MARK);
        if (!dir.isDirectory() || (mark.exists() && !mark.delete())) {
            throw new IOException("can not prepare icon dir " + dir);
        }
    }

    public void register(File dir) throws IOException {
        prepareIconDir(dir);
    }

    public File completeIconDir(File dir) {
        try {
            File mark = new File(dir, COMPLETE_MARK);
            if (!mark.createNewFile()) {
                mark.setLastModified(System.currentTimeMillis());
            }
        } catch (IOException e) {
            Logger.warn(TAG, "can not mark icon dir complete " + dir + ": " + e);
        }
        return dir;
    }

    public void markUsed(File dir) {
        completeIconDir(dir);
    }

    public void removeIconDir(String deviceId) {
        removeDir(getIconDir(deviceId));
    }

    private static void removeDir(File dir) {
        try {
            FileUtils.delete(dir);
        } catch (IOException e) {
            Logger.warn(TAG, "remove icon dir failed: " + e);
        }
    }
}
