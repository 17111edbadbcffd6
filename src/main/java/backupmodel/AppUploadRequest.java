package backupmodel;

import backupinfo.BackupAppInfo;

/**
 * One app of a backup start request. appDataSize is -1 when the app's data is not backed up.
 */
public class AppUploadRequest {
    public final BackupAppInfo backupAppInfo;
    public final AppInstallState installState;
    public final long apkSize;
    public final long appDataSize;
    public final String apkHash;

    public AppUploadRequest(BackupAppInfo backupAppInfo, AppInstallState installState, long apkSize,
                            long appDataSize, String apkHash) {
        this.backupAppInfo = backupAppInfo;
        this.installState = installState;
        this.apkSize = apkSize;
        this.appDataSize = appDataSize;
        this.apkHash = apkHash;
    }
}
