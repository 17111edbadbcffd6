package model;

import backupinfo.InstalledAppInfo;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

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

    /**
     * The key the server answers an APK by: its package name and SHA-1, as JSON.
     */
    public static class PackageKeyFactory {
        public static String create(InstalledAppInfo appInfo) {
            return create(appInfo.backupAppInfo.packageName, appInfo.packageInfo.hash);
        }

        public static String create(AppIdentifiers app) {
            return create(app.packageName, app.apkSha1);
        }

        private static String create(String packageName, String sha1) {
            Map<String, String> key = new HashMap<>();
            key.put("packageName", packageName);
            key.put("sha1", sha1);
            return new JSONObject(key).toString();
        }
    }
}
