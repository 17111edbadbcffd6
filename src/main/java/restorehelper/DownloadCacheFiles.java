package restorehelper;

import backupinfo.BackupFileInfo;

import com.miui.cloudbackup.infos.appdata.AppDataRegion;
import com.miui.cloudbackup.infos.appdata.AppDataStoredInfo;
import com.miui.cloudbackup.infos.appdata.AppStoredInfo;
import com.miui.cloudbackup.infos.appdata.SplitAppDataStoredInfo;

import common.TaskCache;

import java.io.File;

/**
 * Where app data files wait between transfer steps: in a cache folder, named after their content
 * hash. Tars are kept in the EXTERNAL folder, as backup builds them there.
 */
public final class DownloadCacheFiles {
    private DownloadCacheFiles() {
    }

    public static File fileFor(File dir, BackupFileInfo fileInfo) {
        return new File(dir, fileInfo.hash);
    }

    public static File getDownloadFile(TaskCache cache, AppDataStoredInfo info) {
        return fileFor(cache.getDir(info.dataInfo.region), info.fileInfo);
    }

    public static File getTarFile(TaskCache cache, AppStoredInfo info) {
        return fileFor(cache.getDir(AppDataRegion.EXTERNAL), info.tarInfo);
    }

    public static File getSplitFile(TaskCache cache, SplitAppDataStoredInfo info, int index) {
        return fileFor(cache.getDir(info.dataInfo.region), info.entries.get(index).fileInfo);
    }
}
