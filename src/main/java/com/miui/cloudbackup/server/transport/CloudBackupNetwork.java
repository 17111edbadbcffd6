/*
 * Describes which networks a cloud backup transfer may use and enforces that choice in two places:
 * applyRequestConstraints limits a DownloadManager request, and ensureAvailable checks the current
 * connection through NetworkManager. The static factories choose the policy. The free variants
 * require an unmetered network, the any variants accept any connection, and createDefaultNetwork
 * returns StandardCloudBackupNetwork. AccountHttpClient calls ensureAvailable before each request
 * attempt.
 */
package com.miui.cloudbackup.server.transport;

import android.app.DownloadManager;
import android.content.Context;

import com.miui.cloudbackup.manager.NetworkManager;

public abstract class CloudBackupNetwork {
    public static CloudBackupNetwork createAnyDownloadNetwork(Context context) {
        return new CloudBackupNetwork.DefaultCloudBackupNetwork(context, false);
    }

    public static CloudBackupNetwork createAnyNetwork(Context context) {
        return new CloudBackupNetwork.DefaultCloudBackupNetwork(context, false);
    }

    public static CloudBackupNetwork createAnyQueryNetwork(Context context) {
        return new CloudBackupNetwork.DefaultCloudBackupNetwork(context, false);
    }

    public static CloudBackupNetwork createAnyUploadNetwork(Context context) {
        return new CloudBackupNetwork.DefaultCloudBackupNetwork(context, false);
    }

    public static CloudBackupNetwork createDefaultNetwork(Context context) {
        return new StandardCloudBackupNetwork(context);
    }

    public static CloudBackupNetwork createFreeDownloadNetwork(Context context) {
        return new CloudBackupNetwork.DefaultCloudBackupNetwork(context, true);
    }

    public static CloudBackupNetwork createFreeNetwork(Context context) {
        return new CloudBackupNetwork.DefaultCloudBackupNetwork(context, true);
    }

    public static CloudBackupNetwork createFreeSyncNetwork(Context context) {
        return new CloudBackupNetwork.DefaultCloudBackupNetwork(context, true);
    }

    public abstract void applyRequestConstraints(DownloadManager.Request request);

    public abstract void ensureAvailable(NetworkManager manager);

    /**
     * Implementation whose whole policy is the mFreeNetworkOnly flag; mContext is read only by
     * toString.
     */
    private static class DefaultCloudBackupNetwork extends CloudBackupNetwork {
        private final Context mContext;
        private final boolean mFreeNetworkOnly;

        private DefaultCloudBackupNetwork(Context context, boolean freeNetworkOnly) {
            this.mContext = context;
            this.mFreeNetworkOnly = freeNetworkOnly;
        }
        /**
         * Turns NetworkManager's UnconnectedException into a false result. It uses checkUnmetered
         * when only free networks are allowed and checkConnected otherwise; other exceptions from
         * those checks propagate.
         */
        private static boolean tryConnect(NetworkManager manager, boolean freeNetworkOnly) {
            if (freeNetworkOnly) {
                try {
                    manager.checkUnmetered();
                } catch (NetworkManager.UnconnectedException e) {
                    return false;
                }

                return true;
            } else {
                try {
                    manager.checkConnected();
                } catch (NetworkManager.UnconnectedException e) {
                    return false;
                }

                return true;
            }
        }

        public void applyRequestConstraints(DownloadManager.Request request) {
            if (this.mFreeNetworkOnly) {
                // Value 2 is DownloadManager.Request.NETWORK_WIFI, and metered networks are
                // refused as well.
                request.setAllowedNetworkTypes(2);
                request.setAllowedOverMetered(false);
            } else {
                // Value 3 combines NETWORK_MOBILE (1) and NETWORK_WIFI (2), with metered networks
                // allowed.
                request.setAllowedNetworkTypes(3);
                request.setAllowedOverMetered(true);
            }
        }

        public void ensureAvailable(NetworkManager manager) {
            try {
                if (!tryConnect(manager, this.mFreeNetworkOnly)) {
                    // The message embeds toString, for example "network not available:
                    // CloudBackupNetwork{..., mFreeNetworkOnly=true}".
                    throw new NetworkNotAvailableException("network not available: " + this.toString());
                }
            } catch (Throwable thrown) {
                // The abstract signature declares no exceptions, so the checked
                // NetworkNotAvailableException, and anything NetworkManager throws, is rethrown
                // unchanged through sneakyThrow. Callers can receive it without being forced to
                // catch it.
                throw sneakyThrow(thrown);
            }
        }

        public String toString() {
            return "CloudBackupNetwork{mContext=" + this.mContext + ", mFreeNetworkOnly=" + this.mFreeNetworkOnly + "}";
        }

        // Rethrows a checked exception without declaring it.
        @SuppressWarnings("unchecked")
        private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
            throw (T) thrown;
        }
    }

    /**
     * Checked exception that leaves ensureAvailable only through the sneakyThrow rethrow.
     */
    public static class NetworkNotAvailableException extends Exception {
        public NetworkNotAvailableException() {
        }

        public NetworkNotAvailableException(String message) {
            super(message);
        }

        public NetworkNotAvailableException(Throwable cause) {
            super(cause);
        }
    }
}
