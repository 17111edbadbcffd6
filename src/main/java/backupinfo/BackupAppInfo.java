package backupinfo;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * What a backup says of one app: its package, label, version and the SHA-1 of its APK (or of the
 * packed file that stands for it, such as the launcher's data).
 */
public class BackupAppInfo {
    public final String packageName;
    public final String label;
    public final String versionName;
    public final int versionCode;
    public final String hash;

    public BackupAppInfo(String packageName, String label, String versionName, int versionCode, String hash) {
        this.packageName = packageName;
        this.label = label;
        this.versionName = versionName;
        this.versionCode = versionCode;
        this.hash = hash;
    }

    public JSONObject toJson() throws JSONException {
        return new JSONObject().put("packageName", packageName).put("label", label)
                .put("versionName", versionName).put("versionCode", versionCode).put("hash", hash);
    }

    public static BackupAppInfo fromJson(JSONObject json) throws JSONException {
        return new BackupAppInfo(json.getString("packageName"), json.optString("label"),
                json.optString("versionName"), json.optInt("versionCode"), json.getString("hash"));
    }

    @Override
    public String toString() {
        return "BackupAppInfo{" + packageName + " " + versionName + "(" + versionCode + ") " + hash + "}";
    }
}
