package restorelistener;

/**
 * The host of a page shown when a restore ends or is left: restart the home screen of the
 * restored device, go back to the device page (with or without the chosen pack), or leave.
 */
public interface RestoreFinishListener {
    void onRestartHomeRequested(String homeDeviceId);

    void onRestoreDismissed();

    void onRestoreReset();

    void onPageDismissed();
}
