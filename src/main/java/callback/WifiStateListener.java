package callback;

/**
 * The device's Wi-Fi came or went.
 */
public interface WifiStateListener {
    void onWifiChanged();
}
