package backupmodel;

import backupinfo.BackupAppInfo;
import backupinfo.BackupFileInfo;

/**
 * An APK (or packed file) the server asked a started backup to upload, with the local file.
 */
public class AppUploadInfo {
    public final BackupAppInfo appInfo;
    public final String filePath;
    public final BackupFileInfo fileInfo;

    public AppUploadInfo(BackupAppInfo appInfo, String filePath, BackupFileInfo fileInfo) {
        this.appInfo = appInfo;
        this.filePath = filePath;
        this.fileInfo = fileInfo;
    }
}
