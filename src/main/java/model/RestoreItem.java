package model;

/**
 * A backup the setup may restore: the device it was made on and its time.
 */
public class RestoreItem {
    public final String deviceId;
    public final boolean isV1;
    public final long backupTime;

    public RestoreItem(String deviceId, boolean isV1, long backupTime) {
        this.deviceId = deviceId;
        this.isV1 = isV1;
        this.backupTime = backupTime;
    }
}
