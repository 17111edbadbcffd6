package restorelistener;

/**
 * The app list page's host: the restore is confirmed, or the detail page is wanted back.
 */
public interface RestoreConfirmListener {
    void checkNetworkBeforeRestore();

    void onRestoreDetailRequested();
}
