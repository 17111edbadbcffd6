package model;

/**
 * The server's summary of the account's backups: how many packs it holds, and when this device
 * last backed up (0 when it never did).
 */
public class UserDeviceSummary {
    public final int packCount;
    public final long lastBackupTime;

    public UserDeviceSummary(int packCount, long lastBackupTime) {
        this.packCount = packCount;
        this.lastBackupTime = lastBackupTime;
    }
}
