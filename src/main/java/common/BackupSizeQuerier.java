/*
 * Fetches the restore infos of one device's backup and maps each to its size.
 */
package common;

import android.content.Context;

import com.miui.cloudbackup.server.RemoteServiceException;
import com.miui.cloudbackup.server.transport.CloudBackupNetwork;

import java.util.HashMap;
import java.util.Map;

import restoreinfo.AppRestoreInfo;

import restoreprovider.AppRestoreInfoProvider;

/**
 * The bytes each app of a device's backup would download.
 */
public class BackupSizeQuerier {
    public static Map<AppRestoreInfo, Long> queryPackSizes(Context context, boolean isBackground, String deviceId,
            boolean isV1, CloudBackupNetwork network) throws InterruptedException, RemoteServiceException {
        Map<AppRestoreInfo, Long> sizes = new HashMap<>();
        // The fetch may block on the network; InterruptedException and RemoteServiceException pass
        // straight to the caller, so no partial map is returned.
        for (AppRestoreInfo info : AppRestoreInfoProvider.fetchRestoreInfos(context, isBackground, deviceId, isV1, network)) {
            sizes.put(info, info.getSize());
        }
        return sizes;
    }
}
