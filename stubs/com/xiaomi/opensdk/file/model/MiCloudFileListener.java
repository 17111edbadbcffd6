// Stand-in for the platform maker's open SDK (not served by any registry): progress of a file transfer.
package com.xiaomi.opensdk.file.model;

public interface MiCloudFileListener {
    void onDataSended(long pos, long total);

    void onDataReceived(long pos, long total);
}
