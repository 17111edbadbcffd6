package backupmodel;

import backupinfo.BackupAppInfo;

import java.util.List;

/**
 * The server's answer to a backup start: the working id of the backup and the apps whose APK it
 * must be sent.
 */
public class BackupStartResult {
    public final long workingId;
    public final boolean weChatBackupSupported;
    public final List<BackupAppInfo> appInfoList;

    public BackupStartResult(long workingId, boolean weChatBackupSupported, List<BackupAppInfo> appInfoList) {
        this.workingId = workingId;
        this.weChatBackupSupported = weChatBackupSupported;
        this.appInfoList = appInfoList;
    }
}
