package com.miui.cloudbackup.server.transport;

import android.app.DownloadManager;
import android.content.Context;

import com.miui.cloudbackup.manager.NetworkManager;

import lombok.SneakyThrows;

/**
 * Any connected network, where a metered one may be used only up to the flux limit set in
 * NetworkManager.
 */
class StandardCloudBackupNetwork extends CloudBackupNetwork {
    private final Context mContext;

    StandardCloudBackupNetwork(Context context) {
        this.mContext = context;
    }

    public void applyRequestConstraints(DownloadManager.Request request) {
        // NETWORK_MOBILE | NETWORK_WIFI, metered allowed; the flux limit is checked in
        // ensureAvailable.
        request.setAllowedNetworkTypes(3);
        request.setAllowedOverMetered(true);
    }

    /**
     * Throws the checked NetworkNotAvailableException undeclared, as the other networks do, also
     * when a metered network has no limit set or has used it up.
     */
    @SneakyThrows
    public void ensureAvailable(NetworkManager manager) {
        try {
            manager.checkFluxLimit();
        } catch (NetworkManager.UnavailableException e) {
            throw new NetworkNotAvailableException(e);
        }
    }

    public String toString() {
        return "StandardCloudBackupNetwork{mContext=" + this.mContext + "}";
    }
}
