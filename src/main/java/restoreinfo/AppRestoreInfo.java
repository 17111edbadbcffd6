package restoreinfo;

/**
 * What a restore needs of one app of a backup: where its APK comes from, the public resource (the
 * market) or the personal cloud, either of which may be missing.
 */
public class AppRestoreInfo {
    public final PublicResource publicResource;
    public final CloudInfo cloud;

    public AppRestoreInfo(PublicResource publicResource, CloudInfo cloud) {
        this.publicResource = publicResource;
        this.cloud = cloud;
    }

    public boolean isPublicResource() {
        return publicResource != null;
    }

    public boolean isPersonalCloud() {
        return cloud != null && cloud.fileId != null;
    }

    public static class PublicResource {
        public final String uri;

        public PublicResource(String uri) {
            this.uri = uri;
        }
    }
}
