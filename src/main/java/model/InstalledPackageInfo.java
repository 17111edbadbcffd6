package model;

/**
 * The server's answer for the APK of one installed app: whether the market serves this exact
 * APK, and whether the account's cloud already holds it.
 */
public class InstalledPackageInfo {
    public final boolean inMarket;
    public final boolean backedUp;

    public InstalledPackageInfo(boolean inMarket, boolean backedUp) {
        this.inMarket = inMarket;
        this.backedUp = backedUp;
    }

    /**
     * The market cannot serve this APK.
     */
    public boolean isInvalid() {
        return !inMarket;
    }

    /**
     * Neither the market nor the cloud has this APK, so a backup must upload it.
     */
    public boolean needBackupApk() {
        return !inMarket && !backedUp;
    }
}
