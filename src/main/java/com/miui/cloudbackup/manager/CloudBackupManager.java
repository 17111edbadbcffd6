/*
 * Holds, as a singleton, two MiCloudFileMasterRef instances for CloudBackupSyncItem. One wraps an
 * upload/download requestor and the other wraps a replace requestor, both built from the same
 * context and account. The first init call creates everything and getInstance returns null before
 * that. No method here changes the account afterwards, so both requestors keep the first account.
 */
package com.miui.cloudbackup.manager;

import android.accounts.Account;
import android.content.Context;

import com.miui.cloudbackup.kuaipan.CloudBackupSyncItem;
import com.miui.cloudbackup.kuaipan.KuaipanBackupDownloadUploadRequestor;
import com.miui.cloudbackup.kuaipan.KuaipanBackupReplaceRequestor;
import com.xiaomi.micloudsdk.kuaipan.MiCloudFileMasterRef;

public class CloudBackupManager {
    private Context mContext;
    private Account mAccount;

    private MiCloudFileMasterRef<CloudBackupSyncItem> mUploadDownloadMasterRef;
    private MiCloudFileMasterRef<CloudBackupSyncItem> mReplaceMasterRef;
    private KuaipanBackupDownloadUploadRequestor mUploadDownloadRequestorRef;
    private KuaipanBackupReplaceRequestor mReplaceRequestorRef;
    
    private static CloudBackupManager sSelf;
    
    public static CloudBackupManager getInstance(){
        return sSelf;
    }
    
    /**
     * Each requestor is built before the master ref that wraps it, since the ref's constructor
     * takes it.
     */
    private CloudBackupManager(Context context, Account account) {
        mContext = context;
        mAccount = account;
        mUploadDownloadRequestorRef = new KuaipanBackupDownloadUploadRequestor(mContext, mAccount);
        mUploadDownloadMasterRef = new MiCloudFileMasterRef<CloudBackupSyncItem>(mContext, mUploadDownloadRequestorRef);
        
        mReplaceRequestorRef = new KuaipanBackupReplaceRequestor(mContext, mAccount);
        mReplaceMasterRef = new MiCloudFileMasterRef<CloudBackupSyncItem>(mContext, mReplaceRequestorRef);

    }
    
    public MiCloudFileMasterRef<CloudBackupSyncItem> getUploadDownloadMasterRef() {
        return mUploadDownloadMasterRef;
    }
    
    public MiCloudFileMasterRef<CloudBackupSyncItem> getReplaceMasterRef() {
        return mReplaceMasterRef;
    }
    
    /**
     * Synchronized on the class so only one instance is ever built; later arguments are ignored.
     */
    public synchronized static CloudBackupManager init(Context context, Account account) {
        if (sSelf == null) {
            sSelf = new CloudBackupManager(context, account);
        }
        return sSelf;
    }
}
