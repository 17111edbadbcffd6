/*
 * Keeps, for the signed-in account, a map of each device's parsed backup metadata plus the local
 * cache file behind it, and syncs both with the metadata directory on the server. An account
 * change clears both maps, creates the temp directories and rebuilds them from the cache
 * directory. Sync lists or stats remote files, drops local entries missing on the server, and
 * downloads entries whose content or backup time differs; every downloaded or uploaded file is
 * copied into the cache and then parsed into the map. Uploads build a protobuf from a builder,
 * write it to a temp file, push it, then feed the result through the same cache update.
 */
package com.miui.cloudbackup.manager;

import android.accounts.Account;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.text.TextUtils;

import com.miui.cloudbackup.CloudBackupCondition;
import com.miui.cloudbackup.IBackupRestoreTransport;
import com.miui.cloudbackup.R;
import com.miui.cloudbackup.network.FileStat;
import com.miui.cloudbackup.proto.MetadataProtos;
import com.miui.cloudbackup.task.TaskFileInfo;
import com.miui.cloudbackup.ui.CloudBackupDetailActivity;
import com.miui.cloudbackup.ui.CloudDataInfo;
import com.miui.cloudbackup.utils.CloudBackupUtils;
import com.miui.cloudbackup.utils.CloudConstants;
import com.miui.cloudbackup.utils.CloudUtils;
import com.miui.cloudbackup.utils.Coder;
import com.miui.cloudbackup.utils.NetworkUtils;
import com.xiaomi.accountsdk.utils.CloudCoder;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintWriter;
import java.nio.channels.OverlappingFileLockException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import miui.cloud.common.XLogger;
import miui.os.Build;

/**
 * Process-wide singleton; init must run before getInstance returns anything but null, and most map
 * writes are guarded by the static sLock.
 */
public class MetadataManager {
    private static final String TAG = "MetadataManager";

    private static MetadataManager sSelf;
    private static final Object sLock = new Object();

    private Context mContext;
    private Account mAccount;

    // persist data
    // all metadata with udid as key
    Map<String, Metadata> mMetadataMap = new ConcurrentHashMap<String, Metadata>();
    /**
     * Keyed by the part of the cache file name before its dot, e.g. "abc.md" gives "abc"; holds
     * the File that updateCachedMetadata parses.
     */
    Map<String, File> mCachedMetadataFileMap = new HashMap<String, File>();

    private MetadataManager(Context context, Account account) {
        mContext = context;
        updateAccount(account);
    }

    /**
     * Only the first call builds the instance; later calls ignore their arguments and return it,
     * so a different account must go through updateAccount.
     */
    public static synchronized MetadataManager init(Context context, Account account) {
        if(sSelf == null) {
            sSelf = new MetadataManager(context, account);
        }
        return sSelf;
    }

    /**
     * A call with the same account does nothing; a different one wipes both maps first, so no
     * metadata from the old account survives. A null account leaves both maps empty and skips
     * directory and file work. The file map must be filled before the metadata map because
     * updateCachedMetadataMap iterates its keys.
     */
    public void updateAccount(Account newAccount) {
        if (!CloudBackupUtils.isSameAccout(newAccount, mAccount)) {
            mAccount = newAccount;
            synchronized (sLock) {
                mMetadataMap.clear();
                mCachedMetadataFileMap.clear();
                if (mAccount != null) {
                    makeDirForNewAccount();
                    updateCachedMetadataFileMap();
                    updateCachedMetadataMap();
                }
            }
        }
    }

    /**
     * Creates the cache, download, backup, remove and upload temp directories; mkdirs leaves an
     * existing directory alone, so a repeat call is harmless.
     */
    private void makeDirForNewAccount() {
        CloudUtils.getMetadataTmpDirForCache(mContext, mAccount).mkdirs();
        CloudUtils.getMetadataTmpDirForDownload(mContext, mAccount).mkdirs();
        CloudUtils.getMetadataTmpDirForBackup(mContext, mAccount).mkdirs();
        CloudUtils.getMetadataTmpDirForRemove(mContext, mAccount).mkdirs();
        CloudUtils.getMetadataTmpDirForUpload(mContext, mAccount).mkdirs();
    }

    private void updateCachedMetadataMap() {
        for (String udid : mCachedMetadataFileMap.keySet()) {
            updateCachedMetadata(udid, null);
        }
    }

    // update metadata from file to mMetadataMap
    private boolean updateCachedMetadata(String udid, FileStat fileStat) {
        Metadata metadata = Metadata.create(mCachedMetadataFileMap.get(udid));
        if (metadata == null){
            return false;
        } else{
            synchronized (sLock) {
                fixBackupTimeIfNeed(metadata, fileStat);
                mMetadataMap.put(metadata.udid, metadata);
                if (udid.equals(CloudUtils.Device.getUDID())) {
                    CloudBackupUtils.setLastBackupTime(mContext, metadata.updateTime);
                }
                return true;
            }
        }
    }

    /**
     * Only server listings carry a FileStat; local reloads and post-upload updates pass null, so
     * their updateTime is kept as written.
     */
    private void fixBackupTimeIfNeed(Metadata metadata, FileStat fileStat) {

        if (null != fileStat) {
            XLogger.log("last metadata modify time: " + fileStat.modifyTime + " backup time" + metadata.updateTime);
            if (isBackupTimeIllegal(metadata, fileStat)) {
                XLogger.logv("illegal backup time, fix it to last metadata modify time");
                metadata.updateTime = fileStat.modifyTime;
            }
        }
    }

    /**
     * Illegal when updateTime is more than CloudConstants.HOU past the remote modify time, or when
     * the remote create time is more than HOU past a nonzero updateTime. With HOU as h: updateTime
     * = modifyTime + 2h is illegal; updateTime = modifyTime + h is not; updateTime 0 never fails
     * the second test, whatever the create time.
     */
    private boolean isBackupTimeIllegal(Metadata metadata, FileStat fileStat) {
        return metadata.updateTime - fileStat.modifyTime > CloudConstants.HOU
                || (fileStat.createTime - metadata.updateTime > CloudConstants.HOU && metadata.updateTime != 0);
    }

    private void updateCachedMetadataFileMap() {
        // update metadata file
        File cachedMetadataDir = CloudUtils.getMetadataTmpDirForCache(mContext, mAccount);
        File[] metadataFileList = cachedMetadataDir.listFiles();
        if (metadataFileList != null) {
            for (File metadataFile : metadataFileList) {
                if (metadataFile.isFile()) {
                    String fileName = metadataFile.getName();
                    String[] strs = fileName.split("\\.");
                    // A name must split into exactly two parts: "abc.md" gives udid "abc", while
                    // "a.b.md" or a name with no dot is skipped.
                    if (strs.length == 2) {
                        String udid = strs[0];
                        XLogger.logv("updateCacheMetadatas: " + udid
                                + "fileName: " + metadataFile.getName());
                        addNewCachedMetadataFile(udid, metadataFile);
                    }
                }
            }
        }
    }

    private void addNewCachedMetadataFile(String udid, File metadataFile) {
        // Puts only when the udid has no entry, so the first file seen for a udid wins and an
        // existing path is never replaced here.
        if (mCachedMetadataFileMap.get(udid) == null) {
            synchronized (sLock) {
                mCachedMetadataFileMap.put(udid, metadataFile);
            }
        }
    }

    public static MetadataManager getInstance() {
        return sSelf;
    }

    /**
     * Registers the new file in the cache and then parses it; fileStat lets the parse correct an
     * illegal backup time and is null after uploads.
     */
    public boolean updateMetadataAndCachedFile(String udid, File newMetadataFile, FileStat fileStat) {
        updateCachedMetadataFile(udid, newMetadataFile);
        return updateCachedMetadata(udid, fileStat);
    }

    /**
     * Order matters: the old cache file is deleted before the copy so it cannot linger beside the
     * new one, and the source is deleted last, so the caller's download or upload temp file is
     * gone once this returns.
     */
    private void updateCachedMetadataFile(String udid, File newMetadataFile) {
        removeOldMetadataFile(udid);
        addNewCachedMetadataFile(udid, copyNewMetadataToCache(newMetadataFile));
        newMetadataFile.delete();
    }

    /**
     * The cache copy keeps the source file's name, so the udid prefix read back at startup matches
     * the name used on the server.
     */
    private File copyNewMetadataToCache(File newMetaFile) {
        File newCachedMetadataFile = CloudUtils.getMetadataFileForCache(mContext,
                mAccount, newMetaFile.getName());
        CloudBackupUtils.copy(newMetaFile, newCachedMetadataFile);
        return newCachedMetadataFile;
    }

    private void removeOldMetadataFile(String udid) {
        File oldCachedMetadataFile = mCachedMetadataFileMap.get(udid);
        if (oldCachedMetadataFile != null && oldCachedMetadataFile.exists()) {
            oldCachedMetadataFile.delete();
        }
    }

    /**
     * Deletes the cache file and both map entries; an unknown udid is a no-op apart from the log
     * line.
     */
    public void removeMetadata(String udid) {
        XLogger.logv("removeMetadata: " + udid);
        removeOldMetadataFile(udid);
        mCachedMetadataFileMap.remove(udid);
        mMetadataMap.remove(udid);
    }

    /**
     * Full sync of every device's metadata. Both the stored account and the caller's must be
     * present and equal, so a task queued before a sign-out or account switch exits without
     * touching the network.
     */
    public void queryAndUpdateMetadata(Account account, final CloudBackupCondition condition) {
        //in case the account is cleared after this task is executed,
        //the account is empty, and will throw exception when execute this task
        if (mAccount == null || !CloudBackupUtils.isSameAccout(account, mAccount)) {
            return;
        }

        List<FileStat> fsList = new ArrayList<FileStat>();
        try {
            // listDir treats code 0 and -6 as success; any other code skips the whole sync, so
            // nothing local is removed when the listing fails.
            if (listDir(condition, CloudUtils.getMetadataRemoteDir(), fsList)) {
                Map<String, FileStat> validMetadataMap = getServerMetadataMap(fsList);
                removeLocalInvalidMeta(validMetadataMap);
                // downloadAllMetadata stops at the first failed download, so entries after it in
                // the map stay out of date until the next sync.
                downloadAllMetadata(findNeedDownloadMeta(validMetadataMap), condition);
            }
        } catch (InterruptedException e) {
            XLogger.loge("InterruptedException in queryAndUpdateMetadata", e);
        }
    }

    /**
     * Returns the server id of the first listed file whose name before the first dot equals udid,
     * or "" when the listing fails, is interrupted or has no match. Unlike listDir, only code 0
     * counts as success here.
     */
    public String queryMetaRemoteId(String udid, CloudBackupCondition condition) {
        XLogger.logv("[queryMeta]");
        String remoteId = "";
        List<FileStat> fileStatList = new ArrayList<FileStat>();
        int ret = -1;
        try {
            ret = NetworkUtils.listDir(mAccount, CloudUtils.getMetadataRemoteDir(),
                    fileStatList, condition );

            if (ret != 0) {
                XLogger.loge("list metadata dir failed, query result: ", ret);
            } else {
                for (FileStat fileStat : fileStatList) {
                    if (udid.equals(fileStat.name.split("\\.")[0])) {
                        remoteId = fileStat.id;
                        XLogger.log("metadata remote Id: ", remoteId);
                       break;
                    }
                }
            }
        } catch (InterruptedException e) {
            XLogger.loge("InterruptedException when queryIcon", e);
        }
        return remoteId;
    }

    /**
     * Keys each remote file by its name up to the first dot; with two files sharing a prefix, the
     * later one in the list wins.
     */
    private Map<String, FileStat> getServerMetadataMap(List<FileStat> fileStatList) {
        Map<String, FileStat> validMetadataMap = new HashMap<String, FileStat>();
        for (FileStat fileStat : fileStatList) {
            validMetadataMap.put(fileStat.name.split("\\.")[0], fileStat);
        }
        return validMetadataMap;
    }

    private boolean listDir(CloudBackupCondition condition, String metadataRemoteDir, List<FileStat> fsList) throws InterruptedException {
        int ret = NetworkUtils.listDir(mAccount, metadataRemoteDir, fsList, condition);
        if (ret == 0 || ret == -6) {
            return true;
        }
        else {
            return false;
        }
    }

    /**
     * Syncs only this device's metadata file through a single stat call rather than a directory
     * listing, with the same account guard as queryAndUpdateMetadata.
     */
    public void getAndUpdateMetadata(Account account, final CloudBackupCondition condition) {
        //in case the account is cleared after this task is executed,
        //the account is empty, and will throw exception when execute this task
        if (mAccount == null || !CloudBackupUtils.isSameAccout(account, mAccount)) {
            return;
        }

        TaskFileInfo taskFileInfo = CloudBackupUtils.getTaskFileInfo(mAccount, null, condition);

        try{
            if (getInfo(getMetaFileInfo(taskFileInfo))){
                // After a successful stat, an empty id means no remote file for this device, so
                // the local copy and the stored backup time are dropped.
                if (TextUtils.isEmpty(taskFileInfo.getFileStat().id)) {
                    removeMetadata(CloudUtils.Device.getUDID());
                    clearBackupTime();
                } else if (needDownload(CloudUtils.Device.getUDID(), taskFileInfo.getFileStat())) {
                    downloadMetadata(CloudUtils.Device.getUDID(), taskFileInfo.getFileStat(), condition);
                }
            }
        } catch (InterruptedException e) {
            XLogger.loge("InterruptedException in getAndUpdateMetadata", e);
        }
    }

    /**
     * Same success rule as listDir: codes 0 and -6 both return true.
     */
    private boolean getInfo(TaskFileInfo mTaskFileInfo) throws InterruptedException {
        int ret = NetworkUtils.getInfo(mTaskFileInfo);
        if(ret == 0 || ret == -6){
            return true;
        } else {
            return false;
        }
    }

    private TaskFileInfo getMetaFileInfo(TaskFileInfo taskFileInfo) {
        taskFileInfo.setRemoteFilePath(CloudUtils.getMetadataRemoteDir());
        // The file name is this device's udid plus ".md", the same udid-dot-extension form the
        // cache scan expects.
        taskFileInfo.setFileStat(new FileStat(CloudUtils.Device.getUDID() + ".md", null));
        return taskFileInfo;
    }

    private boolean downloadAllMetadata(Map<String, FileStat> needDownLoadMap,
                                        CloudBackupCondition condition) {
        for (Map.Entry<String, FileStat> fileStatEntry : needDownLoadMap.entrySet()) {
            try {
                if (!downloadMetadata(fileStatEntry.getKey(), fileStatEntry.getValue(), condition)) {
                    return false;
                }
            } catch (OverlappingFileLockException e) {
                XLogger.loge("OverlappingFileLockException");
            }
        }
        return true;
    }

    private boolean downloadMetadata(String udid, FileStat fileStat, final CloudBackupCondition condition) {
        boolean result = false;
        IBackupRestoreTransport.Callback callback = new IBackupRestoreTransport.Callback() {

            @Override
            public void onDataSended(long current, long total) {
            }

            @Override
            public void onDataReceived(long received, long total) {
                // When the condition stops holding mid-transfer, the thread's interrupt flag is
                // set so the download can be cut short.
                if (!condition.meetCondition()) {
                    Thread.currentThread().interrupt();
                }
            }

            @Override
            public void OnFeedBackupFileID(String filedID) {

            }
        };

        TaskFileInfo taskFileInfo = CloudBackupUtils.getTaskFileInfo(mAccount, callback, condition);
        try {
            XLogger.logv("[downloadMetadata] download md[" + fileStat.name + "]");
            if (downloadMetadata(getMetaDownloadInfo(taskFileInfo, fileStat))) {
                XLogger.logv("download metadata successfully");
                // The map is updated only when the pull reported success and the file exists;
                // otherwise result stays false and the cached copy is left as is.
                if (taskFileInfo.getFile().exists()) {
                    if (updateMetadataAndCachedFile(udid, taskFileInfo.getFile(), fileStat)) {
                        result = true;
                    }
                }
            }
        } catch (InterruptedException e) {
            // On interruption the partly written download file is deleted, so a later sync will
            // not see it in the download directory.
            if (taskFileInfo.getFile().exists()) {
                taskFileInfo.getFile().delete();
            }
        }
        return result;
    }

    /**
     * Runs under sLock; removing from the ConcurrentHashMap while iterating its key set does not
     * throw. For this device's udid, a task state naming this device is reset to "idle" and the
     * backup time cleared, since its remote metadata is gone.
     */
    private void removeLocalInvalidMeta(Map<String, FileStat> validMetadataMap) {
        synchronized (sLock) {
            for(String udid : mMetadataMap.keySet()){
                if(!validMetadataMap.keySet().contains(udid)){
                    removeMetadata(udid);
                    if (CloudUtils.Device.getUDID().equals(udid)) {
                        if (CloudUtils.Device.getUDID().equals(CloudBackupUtils.getTaskState(mContext))) {
                            CloudBackupUtils.setTaskState(mContext, "idle");
                        }
                        clearBackupTime();
                    }
                }
            }
        }
    }

    /**
     * Collects the remote entries needing a download while holding sLock, so the file map cannot
     * change between the checks.
     */
    private Map<String, FileStat> findNeedDownloadMeta(Map<String, FileStat> validMetadataMap) {
        Map<String, FileStat> needDownLoadMap = new HashMap<String, FileStat>();
        synchronized (sLock) {
            for (Map.Entry<String, FileStat> udidFileStatEntry : validMetadataMap.entrySet()) {
                if (needDownload(udidFileStatEntry.getKey(),udidFileStatEntry.getValue())) {
                    XLogger.log("need download metadata: " + udidFileStatEntry.getKey() +
                            " last modify time: " + udidFileStatEntry.getValue().modifyTime + " remote file id " + udidFileStatEntry.getValue().id);
                    needDownLoadMap.put(udidFileStatEntry.getKey(), udidFileStatEntry.getValue());
                }
            }
        }

        return needDownLoadMap;
    }

    /**
     * Three checks in order of cost: no cached file, a SHA1 mismatch with the server's hash, then
     * an illegal backup time in the cached copy. The last check parses the file, so it only runs
     * once the hashes match.
     */
    private boolean needDownload(String deviceUDID, FileStat fileStat) {
        // download when the local copy is missing, differs from the server one or has an illegal backup time
        File localMetadataFile = mCachedMetadataFileMap.get(deviceUDID);
        if (localMetadataFile == null || !localMetadataFile.exists()) {
            return true;
        } else if (!fileStat.sha1.equals(Coder.encodeSHA1(localMetadataFile))) {
            return true;
        } else if (isBackupTimeIllegal(Metadata.create(localMetadataFile), fileStat)) {
            return true;
        } else {
            return false;
        }
    }


    /**
     * Zero is the same value getLastBackupTime compares against to decide on the first-backup
     * notification.
     */
    public void clearBackupTime() {
        CloudBackupUtils.setLastBackupTime(mContext, 0);
    }

    private boolean downloadMetadata(TaskFileInfo taskFileInfo) throws InterruptedException {
        // Only code 0 counts as a successful pull; -6 is not accepted here.
        return NetworkUtils.pullFile(taskFileInfo) == 0;
    }

    /**
     * The file lands in the download temp directory under its remote name, so
     * updateCachedMetadataFile later copies it into the cache under that same name.
     */
    private TaskFileInfo getMetaDownloadInfo(TaskFileInfo metaDownloadInfo, FileStat fileStat) {
        metaDownloadInfo.setFileStat(fileStat);
        metaDownloadInfo.setFile(CloudUtils.getMetadataFileForDownload(mContext, mAccount, fileStat.name));
        return metaDownloadInfo;
    }

    /**
     * Returns a snapshot array; later map changes do not affect it.
     */
    public Metadata[] getAllMetadata() {
        return mMetadataMap.values().toArray(new Metadata[0]);
    }


    /**
     * A null udid is rejected up front because ConcurrentHashMap.get throws on a null key.
     */
    public Metadata getMetadata(String udid) {
        if (udid == null) {
            XLogger.logv("udid null, getMetadata return null");
            return null;
        }
        return mMetadataMap.get(udid);
    }

    /**
     * Flattens each app of one device's metadata into a CloudDataInfo, copying device fields onto
     * every entry. time and dataSize are set only when the app has base data and otherwise keep
     * their defaults.
     */
    public CloudDataInfo[] getDeviceCloudDataInfos(String udid) {
        List<CloudDataInfo> ds = new ArrayList<CloudDataInfo>();
        synchronized (mMetadataMap) {
            Metadata md = getMetadata(udid);
            for (Metadata.App app : md.getApps()) {
                CloudDataInfo cdi = new CloudDataInfo();

                cdi.pkgName = app.appDesc.pkgName;
                cdi.label = app.appDesc.label;
                cdi.udid = md.udid;
                cdi.deviceName = md.deviceName;
                cdi.product = md.product;
                cdi.versionName = app.appDesc.versionName;

                cdi.apkMD5 = app.appDesc.apkMD5;
                cdi.iconMD5 = app.appDesc.iconMD5;

                cdi.apkSize = app.appDesc.apkSize;
                cdi.iconSize = app.appDesc.iconSize;
                cdi.apkRemoteId = app.appDesc.apkRemoteID;
                cdi.iconRemoteId = app.appDesc.iconRemoteID;

                cdi.backupTime = app.appDesc.backupTime;
                cdi.fromMarket = app.appDesc.fromMarket;
                cdi.iconInHome = app.appDesc.iconInHome;


                if (app.baseData != null) {
                    cdi.time = app.baseData.time;
                    cdi.dataSize = app.baseData.dataSize;
                }
                ds.add(cdi);
            }
            return ds.toArray(new CloudDataInfo[0]);
        }
    }

    /**
     * Lists packages with a remote icon that are not marked as on the home screen. The one
     * hard-coded package has its iconInHome flag rewritten first, and that write goes to the
     * cached Metadata object, so it affects later calls too.
     */
    public ArrayList<String> getAppsNotShowOnDesk(String udid) {
        ArrayList<String> appsNotShowOnDesk = new ArrayList<String>();
        if (getMetadata(udid) != null) {
            for (Metadata.App app: getMetadata(udid).getApps()){
                if (app.appDesc.pkgName.equals("com.google.android.gms")) {
                    checkBuildVersion(app);
                }
                if(!TextUtils.isEmpty(app.appDesc.iconRemoteID) && !app.appDesc.iconInHome){
                    appsNotShowOnDesk.add(app.appDesc.pkgName);
                }
            }
            // The home launcher package is never reported as hidden, matching getAppsShowOnDesk,
            // which always lists it.
            appsNotShowOnDesk.remove("com.miui.home");
        }
        return appsNotShowOnDesk;
    }

    /**
     * Sets the flag from the build type alone, overwriting whatever the backup recorded.
     */
    private void checkBuildVersion(Metadata.App app) {
        if (Build.IS_INTERNATIONAL_BUILD) {
            XLogger.logv("set GMS iconInHome true becasue in global version");
            app.appDesc.iconInHome = true;
        } else {
            XLogger.logv("set GMS iconInHome false becasue not in global version");
            app.appDesc.iconInHome = false;
        }
    }

    public ArrayList<String> getAppsShowOnDesk(String udid) {
        ArrayList<String> appsShowOnDesk = new ArrayList<String>();
        if (getMetadata(udid) != null) {
            for (Metadata.App app: getMetadata(udid).getApps()) {
                if (app.appDesc.pkgName.equals("com.google.android.gms")) {
                    checkBuildVersion(app);
                }
                if(!TextUtils.isEmpty(app.appDesc.iconRemoteID) && app.appDesc.iconInHome){
                    appsShowOnDesk.add(app.appDesc.pkgName);
                }
            }
        }
        // Added even when the udid has no metadata, so the result is never empty.
        appsShowOnDesk.add("com.miui.home");
        return appsShowOnDesk;
    }

    /**
     * Fills the identity fields of an outgoing metadata builder: udid, device name, model, hashed
     * IMEI and a hashed device id. It always returns true.
     */
    public boolean updateEssentialInfo(MetadataProtos.Metadata.Builder mdb) {
        mdb.setUdid(CloudUtils.Device.getUDID())
                .setDeviceName(CloudDataCenter.getCurrentDeviceName(mContext))
                .setProduct(android.os.Build.MODEL)
                .setIMEI(CloudBackupUtils.getHashedIMEI(mContext))
                .setDeviceId(CloudCoder.hashDeviceInfo(CloudBackupUtils.getIMEI(mContext)));
        return true;
    }

    /**
     * Builds the upload target, writes the builder to a temp file, pushes it, then caches the
     * result. When the remote file exists, its id goes into the builder first so the pushed file
     * carries it. The cache key is the udid argument, while the file name comes from the builder's
     * udid.
     */
    public boolean uploadApplistBackupMetadata(MetadataProtos.Metadata.Builder mdb, CloudBackupCondition condition, String udid) throws InterruptedException {
        boolean result = false;
        TaskFileInfo metaBackupInfo = getMetaBackupInfo(CloudBackupUtils.getTaskFileInfo(mAccount, null, condition), mdb.getUdid());
        if (metaBackupInfo.isReplace()) {
            mdb.setMetaDataRemoteID(metaBackupInfo.getFileStat().id);
        }

        if(getInstance().generateLocalMetadataFile(metaBackupInfo.getFile(), mdb)) {
            if (uploadMetadata(metaBackupInfo)) {
                // A stored last backup time of 0 marks a first backup, which is the only case that
                // shows the finished notification.
                if (getLastBackupTime(mContext, mAccount) == 0) {
                    XLogger.logv("show backup finished notification");
                    showBackupFinishedNotification(mContext);
                }
                // Passing null skips the backup time check because the data was just written here;
                // this call also deletes the upload temp file.
                getInstance().updateMetadataAndCachedFile(udid, metaBackupInfo.getFile(), null);
                result = true;
            }
        }
        return result;
    }

    /**
     * Auto-cancel removes the notification once tapped; the fixed id 203 makes a later notify
     * replace this one rather than stack.
     */
    private void showBackupFinishedNotification(Context context) {
        Notification notification = new Notification.Builder(context).setContentTitle(context.getString(R.string.app_name))
                .setContentText(context.getString(R.string.backup_finished_notification_content))
                .setContentIntent(getIntent(context))
                .setSmallIcon(R.drawable.icon)
                .build();
        notification.flags = Notification.FLAG_AUTO_CANCEL;
        NotificationManager nm = (NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);
        nm.notify(203, notification);
    }

    /**
     * Request code 0 with FLAG_UPDATE_CURRENT reuses a single PendingIntent, refreshing its extras
     * on each call.
     */
    private PendingIntent getIntent(Context context) {
        Intent intent = new Intent(context, CloudBackupDetailActivity.class);
        intent.setFlags (Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
        return PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
    }

    /**
     * Reads column index 1 of the first provider row whose account_name matches; the cursor is
     * closed even when the read throws.
     */
    private long getLastBackupTime(Context context, Account account) {
        Cursor cursor = null;
        try {
            cursor = context.getContentResolver().query(CloudConstants.URI_CLOUD_BACKUP_INFO,
                    null, "account_name=?", new String[] { account.name }, null);
            cursor.moveToFirst();
            return cursor.getLong(1);
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    /**
     * Serializes the built proto into destFile; on failure the partial file is deleted and false
     * returned, so callers never upload a half-written file.
     */
    public boolean generateLocalMetadataFile(File destFile, MetadataProtos.Metadata.Builder mdb) {
        boolean result = false;
        FileOutputStream fos = null;
        try {
            fos = new FileOutputStream(destFile);
            mdb.build().writeTo(fos);
            result = true;
        }
        catch (FileNotFoundException e) {
            XLogger.loge("FileNotFoundException in generateLocalMetadataFile", e);
            if(destFile.exists()) {
                destFile.delete();
            }
        }
        catch (IOException e) {
            XLogger.loge("IOException in generateLocalMetadataFile", e);
            if(destFile.exists()) {
                destFile.delete();
            }
        }
        finally {
            CloudBackupUtils.closeQuietly(fos);
        }
        return result;
    }

    /**
     * Holds sLock so the device count and the per-device dumps come from one consistent state.
     */
    public void dump(PrintWriter pw) {
        synchronized (sLock){
            pw.println();
            pw.println("================================================");
            pw.println("MetadataManager state:");
            pw.println("================================================");
            pw.println("dev Size: " + mMetadataMap.size());
            for (Metadata metadata : mMetadataMap.values()) {
                metadata.dump(pw, "\t");
            }
            pw.println();
        }
    }

    /**
     * Same flow as uploadApplistBackupMetadata, without the notification and with the cache keyed
     * by the builder's own udid.
     */
    public boolean uploadMarkMetadata(MetadataProtos.Metadata.Builder mdb, CloudBackupCondition condition) throws InterruptedException {
        boolean result = false;
        TaskFileInfo metaBackupInfo = getMetaBackupInfo(CloudBackupUtils.getTaskFileInfo(mAccount, null, condition), mdb.getUdid());
        if (metaBackupInfo.isReplace()) {
            mdb.setMetaDataRemoteID(metaBackupInfo.getFileStat().id);
        }
        if(getInstance().generateLocalMetadataFile(metaBackupInfo.getFile(), mdb)) {
            if (uploadMetadata(metaBackupInfo)) {
                getInstance().updateMetadataAndCachedFile(mdb.getUdid(), metaBackupInfo.getFile(), null);
                result = true;
            }
        }
        return result;
    }

    /**
     * The push runs under sLock, so it is serialized with map and cache updates; only code 0 is
     * success.
     */
    public boolean uploadMetadata(TaskFileInfo metaBackupInfo) throws InterruptedException {
        boolean result;
        synchronized (sLock) {
            int ret = NetworkUtils.pushFile(metaBackupInfo);
            if (ret == 0) {
                XLogger.logv("upload backup metadata successfully");
                result = true;
            } else {
                result = false;
            }
        }
        return result;
    }

    /**
     * Prepares a task for pushing this user's metadata file. The callback sets the thread's
     * interrupt flag whenever the task's condition fails during sending.
     */
    private TaskFileInfo getMetaBackupInfo(final TaskFileInfo metaBackupInfo, String user) throws InterruptedException {
        IBackupRestoreTransport.Callback callback = new IBackupRestoreTransport.Callback() {

            @Override
            public void onDataSended(long current, long total) {
                if (!metaBackupInfo.getCondition().meetCondition()) {
                    Thread.currentThread().interrupt();
                }
            }

            @Override
            public void onDataReceived(long received, long total) {

            }

            @Override
            public void OnFeedBackupFileID(String filedID) {
            }
        };

        metaBackupInfo.setCallback(callback);
        metaBackupInfo.setRemoteFilePath(CloudUtils.getMetadataRemoteDir());
        metaBackupInfo.setFileStat(new FileStat(CloudUtils.getMetadataFileName(user), null));
        metaBackupInfo.setReplace(shouldReplace(metaBackupInfo));
        metaBackupInfo.setFile(CloudUtils.getMetadataFileForUpload(mContext, mAccount, CloudUtils.getMetadataFileName(user)));


        metaBackupInfo.setRemoteFilePath(CloudUtils.getMetadataRemoteFilePath(CloudUtils.getMetadataFileName(user)));
        return metaBackupInfo;
    }

    /**
     * A successful stat means a remote file exists, so the push replaces it instead of adding a
     * second file.
     */
    private boolean shouldReplace(TaskFileInfo metaBackupInfo) throws InterruptedException {
        return NetworkUtils.getInfo(metaBackupInfo) == 0;
    }

    /**
     * A null builder or an interruption both yield false; the interruption is logged instead of
     * passed on.
     */
    public boolean markMetaToServer(MetadataProtos.Metadata.Builder mdb, CloudBackupCondition mCondition) {
        boolean result = false;
        XLogger.logv("mark meta to server");
        if (mdb != null) {
            try {
                result = uploadMarkMetadata(mdb, mCondition);
            } catch (InterruptedException e) {
                XLogger.logv("Interrupted Exception when upload back up mark metadata", e);
                result = false;
            }
        }
        return result;
    }
}
