package callback;

import java.util.List;

import model.RestoreItem;

/**
 * A backup was chosen to restore (with the others the user may pick from), or one is to be
 * restored now.
 */
public interface RestoreSelectionListener {
    void onRestoreSelected(RestoreItem selectedSet, boolean restoreWechatAppData, List backups);

    void startRestore(String deviceId, boolean isV1, boolean restoreWechatAppData);
}
