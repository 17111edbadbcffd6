package appdata;

/**
 * The size of one app's data in a device's backup.
 */
public class AppDataInfo {
    public final String packageName;
    public final long dataSize;

    public AppDataInfo(String packageName, long dataSize) {
        this.packageName = packageName;
        this.dataSize = dataSize;
    }
}
