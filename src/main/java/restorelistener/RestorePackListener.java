package restorelistener;

import protocol.RestorePackInfo;

/**
 * The device page's host: a pack was chosen, or the screen is left.
 */
public interface RestorePackListener {
    void onRestorePackSelected(RestorePackInfo packInfo);

    void onFinishRequested();
}
