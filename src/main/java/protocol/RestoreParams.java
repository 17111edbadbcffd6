package protocol;

/**
 * What the user chose to restore of a pack: the flags (bit 2 the apps, bit 4 WeChat's data) and the
 * pack's content.
 */
public class RestoreParams {
    public final int restoreFlags;
    public final String restoreContent;

    public RestoreParams(int restoreFlags, String restoreContent) {
        this.restoreFlags = restoreFlags;
        this.restoreContent = restoreContent;
    }
}
