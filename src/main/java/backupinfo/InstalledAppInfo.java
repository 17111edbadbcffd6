package backupinfo;

/**
 * An app (or a packed file that stands for one) that a backup takes: what the backup says of it,
 * the file that is uploaded for it and where that file lies.
 */
public class InstalledAppInfo {
    public final BackupAppInfo backupAppInfo;
    public final BackupFileInfo packageInfo;
    public final boolean installTime;
    public final String apkPath;
    public final boolean systemApp;

    public InstalledAppInfo(BackupAppInfo backupAppInfo, BackupFileInfo packageInfo, boolean installTime,
                            String apkPath, boolean systemApp) {
        this.backupAppInfo = backupAppInfo;
        this.packageInfo = packageInfo;
        this.installTime = installTime;
        this.apkPath = apkPath;
        this.systemApp = systemApp;
    }
}
