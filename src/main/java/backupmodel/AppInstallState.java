package backupmodel;

/**
 * How an app came onto the device, as the backup start request tells the server.
 */
public class AppInstallState {
    public final boolean fromMarket;
    public final boolean installTime;

    public AppInstallState(boolean fromMarket, boolean installTime) {
        this.fromMarket = fromMarket;
        this.installTime = installTime;
    }
}
