package restoreinfo;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One app of a backup as a restore sees it: its package and whether the launcher showed it, where
 * its APK comes from (the public resource, the market, or the personal cloud, either of which may
 * be missing), its size, the user it is restored for and where its icon is cached. extras() is
 * all of it as JSON, which fromExtras reads back.
 */
public class AppRestoreInfo {
    public final AppInfo appInfo;
    public final PublicResource publicResource;
    public final CloudInfo cloud;
    public final int userId;
    public final String iconPath;
    private final long mSize;

    public AppRestoreInfo(AppInfo appInfo, PublicResource publicResource, CloudInfo cloud, int userId, String iconPath,
            long size) {
        this.appInfo = appInfo;
        this.publicResource = publicResource;
        this.cloud = cloud;
        this.userId = userId;
        this.iconPath = iconPath;
        this.mSize = size;
    }

    public boolean isPublicResource() {
        return publicResource != null;
    }

    public boolean isPersonalCloud() {
        return cloud != null && cloud.fileId != null;
    }

    /**
     * The bytes of the APK (or packed file) the restore downloads.
     */
    public long getSize() {
        return mSize;
    }

    public JSONObject extras() {
        try {
            JSONObject json = new JSONObject().put("packageName", appInfo.packageInfo.packageName)
                    .put("versionCode", appInfo.packageInfo.versionCode).put("onLauncher", appInfo.launcher.onLauncher)
                    .put("size", mSize).put("userId", userId).putOpt("iconPath", iconPath);
            if (publicResource != null) {
                json.put("publicResource", new JSONObject().put("uri", publicResource.uri));
            }
            if (cloud != null) {
                json.put("cloud", new JSONObject().put("deviceId", cloud.deviceId).put("backupId", cloud.backupId)
                        .putOpt("fileId", cloud.fileId).putOpt("iconFileId", cloud.iconFileId));
            }
            return json;
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    public static AppRestoreInfo fromExtras(JSONObject json) throws JSONException {
        JSONObject publicResource = json.optJSONObject("publicResource");
        JSONObject cloud = json.optJSONObject("cloud");
        return new AppRestoreInfo(
                new AppInfo(new PackageInfo(json.getString("packageName"), json.optLong("versionCode")),
                        new LauncherInfo(json.optBoolean("onLauncher"))),
                publicResource == null ? null : new PublicResource(publicResource.getString("uri")),
                cloud == null ? null : new CloudInfo(cloud.getString("deviceId"), cloud.getLong("backupId"),
                        cloud.optString("fileId", null), cloud.optString("iconFileId", null)),
                json.optInt("userId"), json.optString("iconPath", null), json.optLong("size"));
    }

    public static class AppInfo {
        public final PackageInfo packageInfo;
        public final LauncherInfo launcher;

        public AppInfo(PackageInfo packageInfo, LauncherInfo launcher) {
            this.packageInfo = packageInfo;
            this.launcher = launcher;
        }
    }

    public static class PackageInfo {
        public final String packageName;
        public final long versionCode;

        public PackageInfo(String packageName, long versionCode) {
            this.packageName = packageName;
            this.versionCode = versionCode;
        }
    }

    public static class LauncherInfo {
        public final boolean onLauncher;

        public LauncherInfo(boolean onLauncher) {
            this.onLauncher = onLauncher;
        }
    }

    public static class PublicResource {
        public final String uri;

        public PublicResource(String uri) {
            this.uri = uri;
        }
    }
}
