package common;

import android.content.Context;

import com.miui.cloudbackup.infos.appdata.AppDataRegion;

import java.io.File;
import java.io.IOException;

import logging.Logger;

/**
 * A named scratch folder of a task, one per data region: in the app's internal cache dir for
 * INTERNAL and in its external cache dir for EXTERNAL, so files made there sit on the same file
 * system as the app data they come from or go to.
 */
public class TaskCache {
    private static final String TAG = "TaskCache";

    private final Context mContext;
    private final String mName;

    public TaskCache(Context context, String name) {
        mContext = context.getApplicationContext();
        mName = name;
    }

    public File getDir(AppDataRegion region) {
        File cacheDir = AppDataRegion.INTERNAL == region
                ? mContext.getCacheDir() : mContext.getExternalCacheDir();
        return new File(cacheDir, mName);
    }

    /**
     * Leaves the folder of every region empty, creating it if needed.
     */
    public void reset() throws IOException {
        for (AppDataRegion region : AppDataRegion.values()) {
            FileUtils.recreateDir(getDir(region));
        }
    }

    /**
     * Deletes the folders. A failure is only logged.
     */
    public void clear() {
        for (AppDataRegion region : AppDataRegion.values()) {
            try {
                FileUtils.delete(getDir(region));
            } catch (IOException e) {
                Logger.warn(TAG, "clear " + getDir(region) + " failed", e);
            }
        }
    }
}
