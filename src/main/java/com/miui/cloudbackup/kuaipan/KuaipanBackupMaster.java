/*
 * Holds the storage endpoint URLs and static entry points for moving one backup file. upload and
 * download use the upload/download master from CloudBackupManager, and replace uses its replace
 * master. Each call wraps the FileStat in a new CloudBackupSyncItem and hands over the listener
 * for progress. CloudBackupManager.getInstance() must already return a manager, since its result
 * is used without a null check.
 */
package com.miui.cloudbackup.kuaipan;

import com.miui.cloudbackup.manager.CloudBackupManager;
import com.miui.cloudbackup.network.FileStat;
import com.miui.cloudbackup.utils.CloudUtils;
import com.xiaomi.micloudsdk.kuaipan.MiCloudFileMasterRef;
import com.xiaomi.opensdk.exception.AuthenticationException;
import com.xiaomi.opensdk.exception.RetriableException;
import com.xiaomi.opensdk.exception.UnretriableException;
import com.xiaomi.opensdk.file.model.MiCloudFileListener;

import java.io.File;

import miui.cloud.common.XLogger;

public class KuaipanBackupMaster {
    private static final String TAG = "KuaipanBackupMaster";

    /**
     * Sent as parent_id on every download request.
     */
    public final static String ROOT_DIR = "0";
    public final static String NAME_SPACE_APPLIST = "applist";
    public final static String NAME_SPACE_SETTINGS = "settings";
    /**
     * All four URLs sit under the applist namespace. DOWNLOAD and REPLACE contain a %s that the
     * requestors fill with the file id through String.format.
     */
    public static final String URL_CLOUD_BACKUP_UPLOAD = CloudUtils.HTTPHOST_SFS_BASE
            + "/mic/sfs/v2/user/ns/" + KuaipanBackupMaster.NAME_SPACE_APPLIST + "/file";
    public static final String URL_CLOUD_BACKUP_DOWNLOAD = CloudUtils.HTTPHOST_SFS_BASE
            + "/mic/sfs/v2/user/ns/" + KuaipanBackupMaster.NAME_SPACE_APPLIST + "/file/%s/storage";
    public static final String URL_CLOUD_BACKUP_UPLOAD_COMMIT = CloudUtils.HTTPHOST_SFS_BASE
            + "/mic/sfs/v2/user/ns/" + KuaipanBackupMaster.NAME_SPACE_APPLIST + "/file/storage";
    public static final String URL_CLOUD_BACKUP_REPLACE = CloudUtils.HTTPHOST_SFS_BASE
            + "/mic/sfs/v2/user/ns/" + KuaipanBackupMaster.NAME_SPACE_APPLIST + "/id/%s/replace";

    public static void upload(FileStat fileInfo, MiCloudFileListener listener)  throws RetriableException,
        UnretriableException, AuthenticationException, InterruptedException {
        XLogger.logv("upload");
        MiCloudFileMasterRef<CloudBackupSyncItem> uploadDownloadMaster = CloudBackupManager
                .getInstance().getUploadDownloadMasterRef();
        // The local file is taken from FileStat.name, so name must hold a file path for the upload
        // to find the data.
        uploadDownloadMaster.upload(new CloudBackupSyncItem(fileInfo),
                                    new File(fileInfo.name), listener);
    }

    public static void replace(FileStat fileInfo, MiCloudFileListener listener)  throws RetriableException,
        UnretriableException, AuthenticationException, InterruptedException {
        XLogger.logv("replace");
        MiCloudFileMasterRef<CloudBackupSyncItem> replaceMaster = CloudBackupManager
                .getInstance().getReplaceMasterRef();
        replaceMaster.upload(new CloudBackupSyncItem(fileInfo),
                            new File(fileInfo.name), listener);
    }

    public static void download(FileStat fileInfo, final File file, MiCloudFileListener listener)  throws RetriableException,
        UnretriableException, AuthenticationException, InterruptedException {
        XLogger.logv("download");
        MiCloudFileMasterRef<CloudBackupSyncItem> uploadDownloadMaster = CloudBackupManager
                .getInstance().getUploadDownloadMasterRef();
        CloudBackupSyncItem remoteItem = new CloudBackupSyncItem(fileInfo);
        // The content is written to the given file. fileInfo must already carry the server id,
        // because the download URL is built from it.
        uploadDownloadMaster.download(remoteItem, file, listener);
    }

}
