/*
 * Wraps a FileStat so the transfer library can treat it as a remote item whose identity is the
 * file's sha1. The requestors read and update the wrapped FileStat through getSyncedFileInfo.
 */
package com.miui.cloudbackup.kuaipan;

import cn.kuaipan.android.kss.KssMaster;

import com.miui.cloudbackup.network.FileStat;

public class CloudBackupSyncItem implements KssMaster.IRemote {
    private FileStat mSyncedFileInfo;

    public CloudBackupSyncItem(FileStat syncedFileInfo) {
        mSyncedFileInfo = syncedFileInfo;
    }

    public FileStat getSyncedFileInfo() {
        return mSyncedFileInfo;
    }

    @Override
    public String getIdentity() {
        return mSyncedFileInfo.sha1;
    }


}
