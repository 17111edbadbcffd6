package restoreinfo;

/**
 * Where an app's files lie in the personal cloud: the backup (device id, backup id) and the ids of
 * its APK and icon there.
 */
public class CloudInfo {
    public final String deviceId;
    public final long backupId;
    public final String fileId;
    public final String iconFileId;

    public CloudInfo(String deviceId, long backupId, String fileId, String iconFileId) {
        this.deviceId = deviceId;
        this.backupId = backupId;
        this.fileId = fileId;
        this.iconFileId = iconFileId;
    }
}
