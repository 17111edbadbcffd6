package callback;

/**
 * How the setup's restore went: finished, failed, lost its network, or to be tried again.
 */
public interface RestoreFlowCallback {
    void onRestoreFinished(String deviceId);

    void onRestoreError(Exception exc);

    void onNetworkLost();

    void onRetryRequested();
}
