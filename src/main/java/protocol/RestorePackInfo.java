package protocol;

/**
 * One backup pack on the server. packageName is the pack's name, the device id string of the
 * device it was made on; version is its backup id; size is the bytes it holds.
 */
public class RestorePackInfo {
    public final String packageName;
    public final long version;
    public final String deviceId;
    public final boolean isV1;
    public final long backupTime;
    public final String restoreContent;
    public final long size;

    public RestorePackInfo(String packageName, long version, String deviceId, boolean isV1, long backupTime,
                           String restoreContent, long size) {
        this.packageName = packageName;
        this.version = version;
        this.deviceId = deviceId;
        this.isV1 = isV1;
        this.backupTime = backupTime;
        this.restoreContent = restoreContent;
        this.size = size;
    }
}
