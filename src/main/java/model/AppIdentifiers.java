package model;

/**
 * What identifies the APK of an installed app to the server: the package, the size and the SHA-1
 * of the APK file.
 */
public class AppIdentifiers {
    public final String packageName;
    public final long apkSize;
    public final String apkSha1;

    public AppIdentifiers(String packageName, long apkSize, String apkSha1) {
        this.packageName = packageName;
        this.apkSize = apkSize;
        this.apkSha1 = apkSha1;
    }
}
