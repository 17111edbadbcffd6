/*
 * Holds the chosen pack's device id, v1 flag, backup time and content as fixed values, with pack
 * flags that are set after construction. Being Serializable, it can be put into a Bundle or Intent
 * extra.
 */
package protocol;

import java.io.Serializable;

/**
 * The pack chosen on the restore screen and the data types chosen of it (see RestoreParams).
 */
public class RestorePackTempInfo implements Serializable {
    private final String mDeviceId;
    private final boolean mIsV1;
    private final long mBackupTime;
    private final String mRestoreContent;
    /**
     * Not final and not set by the constructor, so it stays 0 until setPackFlags is called.
     */
    private int mPackFlags;

    public RestorePackTempInfo(String deviceId, boolean isV1, long backupTime, String restoreContent) {
        mDeviceId = deviceId;
        mIsV1 = isV1;
        mBackupTime = backupTime;
        mRestoreContent = restoreContent;
    }

    public String getDeviceId() {
        return mDeviceId;
    }

    public boolean isV1() {
        return mIsV1;
    }

    public long getBackupTime() {
        return mBackupTime;
    }

    public String getRestoreContent() {
        return mRestoreContent;
    }

    public int getPackFlags() {
        return mPackFlags;
    }

    public void setPackFlags(int packFlags) {
        mPackFlags = packFlags;
    }

    @Override
    public String toString() {
        // Shows only the device id, the v1 flag and the flags; the backup time and content are
        // left out.
        return "RestorePackTempInfo{" + mDeviceId + " v1=" + mIsV1 + " flags=" + mPackFlags + "}";
    }
}
