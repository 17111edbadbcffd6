/*
 * Backs up the device's installed app list to cloud storage as a metadata record, uploading for
 * each app only the icon, apk or launcher data the cloud does not already hold. execute scans
 * local apps, refreshes and marks the remote metadata, then calls backupApp on each app in turn.
 * Each call resets the shared per-app builders and file fields, decides what to push, stages files
 * in a per-package temp dir, uploads them and appends the app to the run's metadata builder mdb.
 * After every app succeeds, the metadata is uploaded unless a removal was requested meanwhile, and
 * unreferenced cloud apks and icons are deleted when earlier metadata was reused. The first app
 * that fails ends the run before any metadata upload.
 */
package com.miui.cloudbackup.task;

import android.accounts.Account;
import android.content.Context;
import android.content.pm.PackageManager;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.ParcelFileDescriptor;
import android.os.ResultReceiver;
import android.text.TextUtils;

import com.miui.cloudbackup.CloudBackupCondition;
import com.miui.cloudbackup.IBackupRestoreTransport;
import com.miui.cloudbackup.manager.ApkManager;
import com.miui.cloudbackup.manager.IconManager;
import com.miui.cloudbackup.manager.LocalAppManager;
import com.miui.cloudbackup.manager.Metadata;
import com.miui.cloudbackup.manager.MetadataManager;
import com.miui.cloudbackup.market.CloudMarketHelper;
import com.miui.cloudbackup.miuisettings.SettingsBackupManagerHelper;
import com.miui.cloudbackup.network.FileStat;
import com.miui.cloudbackup.proto.AppProtos;
import com.miui.cloudbackup.proto.MetadataProtos;
import com.miui.cloudbackup.utils.CloudBackupManageSpaceHelper;
import com.miui.cloudbackup.utils.CloudBackupUtils;
import com.miui.cloudbackup.utils.CloudUtils;
import com.miui.cloudbackup.utils.NetworkUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import libcore.io.IoUtils;

import miui.accounts.ExtraAccountManager;
import miui.cloud.common.XLogger;
import miui.util.IOUtils;

public class CloudApplistBackupTask extends CloudTask {

    private static final String TAG = "CloudApplistBackupTask";

    /**
     * Intent action sent to the launcher package's service to ask for its data files in
     * prepareHomeDataFile.
     */
    private static final String ACTION_QUERY_HOME_DATA = "HomeBackUp";
    /**
     * Per-app protobuf builders, replaced by initAppBuilder at the start of every backupApp call;
     * the need checks and pushToCloud write remote ids into them, and updateMetadataBuilder folds
     * them into mdb.
     */
    private AppProtos.App.Builder mApp;
    private AppProtos.AppDesc.Builder mAppDesc;
    private AppProtos.AppBaseData.Builder mAppBaseData;
    /**
     * Per-package staging directory set in initBackupFiles; the icon PNG, the home dir and the
     * data zip are written under it.
     */
    private File mTmpDir;
    /**
     * Set by checkIfNeedPushFile for the current app and read by prepareBackupData and
     * pushToCloud; false means a cloud copy is reused or no upload is needed.
     */
    private boolean mNeedBackupIcon;
    private boolean mNeedBackupApk;

    /**
     * Metadata for the whole run; each successful backupApp appends one App entry to it.
     */
    private MetadataProtos.Metadata.Builder mdb;
    /**
     * Set only when prepareMdb reused existing remote metadata, the case where stale cloud apks
     * and icons can exist, so clearIsolatedFiles runs after the upload.
     */
    private boolean mNeedClear = false;
    private boolean mNeedBackupData;

    /**
     * The UDID names this device's folder in every remote path built below, so it is set before
     * any path helper can run.
     */
    public CloudApplistBackupTask(Context context, Account account, CloudBackupCondition condition) {
        super(context, account, "applist", condition, TAG);
        mUDID = CloudUtils.Device.getUDID();
    }

    @Override
    protected int getCancelState() {
        return 26;
    }

    @Override
    protected void execute() {

        // The local scan must finish before getLocalApps, and the metadata fetch must come before
        // prepareMdb, which reads the cached copy by UDID.
        LocalAppManager.getInstance().syncScanLocalApps();
        MetadataManager.getInstance().getAndUpdateMetadata(mAccount, mCondition);
        if (!MetadataManager.getInstance().markMetaToServer(prepareMdb(), mCondition)) {
            return;
        }

        // From here mdb holds a new builder with the essential info and a fresh start time; apps
        // are appended to it in the loop below.
        mdb = MetadataProtos.Metadata.newBuilder();
        mdb.setStartBackupTime(NetworkUtils.serverTimeNow());
        MetadataManager.getInstance().updateEssentialInfo(mdb);

        LocalAppManager.LocalApp[] localApps = LocalAppManager.getInstance().getLocalApps();
        // Apps are handled one at a time; a nonzero result from any app returns at once, so no
        // metadata upload happens for that run.
        for (LocalAppManager.LocalApp localApp : localApps) {
            if (backupApp(localApp) != 0) {
                XLogger.loge("[execute] prepareOneApp fail");
                return;
            }
        }

        try {
            mdb.setUpdateTime(NetworkUtils.serverTimeNow());
            // The metadata is fetched again after the upload loop; if it is gone or a removal
            // arrived meanwhile, the device's whole backup is removed instead of uploading.
            if (requestRemove()) {
                XLogger.log("clear all backuped files");
                try {
                    CloudBackupManageSpaceHelper.removeDevice(mUDID, mCondition, false);
                } catch (InterruptedException e) {
                    XLogger.loge("Interrupted", e);
                }
                return;
            }

            // Success broadcast and settings backup happen only when the metadata upload succeeds;
            // the cleanup below runs either way.
            if (MetadataManager.getInstance().uploadApplistBackupMetadata(mdb, mCondition, mUDID)) {
                XLogger.logv("backup finished");
                notifyUI();
                CloudBackupUtils.backupSuccess(mContext);
                SettingsBackupManagerHelper.getManager(mContext).fullBackupSettingsToCloud(true);
            }
            if (mNeedClear) {
                clearIsolatedFiles();
            }

        } catch (InterruptedException e) {
            XLogger.loge("[execute] upload metadata execption" + e);
            return;
        }
    }

    /**
     * An interruption is only logged; execute returns right after this call.
     */
    private void clearIsolatedFiles() {
        try {
            removeIsolatedApkIcon(mContext, mUDID, mCondition);
        } catch (InterruptedException e) {
            XLogger.logv("Interrupted Exception when remove isolated apks and icons");
        }
    }

    /**
     * Marks the task idle and broadcasts the update action so listeners can refresh before the
     * task state changes.
     */
    private void notifyUI() {
        CloudBackupUtils.setTaskState(mContext, "idle");
        mContext.sendBroadcast(CloudBackupUtils.getIntent(
                "com.miui.cloudbackup",
                "com.miui.cloudbackup.action.update"));
        updateState(24);
    }

    /**
     * Chooses the builder handed to markMetaToServer: a new one when there is no remote metadata
     * or a removal is pending (after removing the device's backup), otherwise a clone of the
     * remote one. Returns null if that removal is interrupted.
     */
    private MetadataProtos.Metadata.Builder prepareMdb() {
        Metadata metadata = MetadataManager.getInstance().getMetadata(mUDID);
        if (metadata != null) {
            if (removeTaskExists(metadata)) {
                XLogger.logv("remove backup first");
                try {
                    CloudBackupManageSpaceHelper.removeDevice(mUDID, mCondition, false);
                } catch (InterruptedException e) {
                    XLogger.loge("Interrupted", e);
                    return null;
                }
                createNewMdb();
            } else {
                mdb = metadata.cloneMetadataBuilder();
                mNeedClear = true;
            }
        } else {
            XLogger.logv("remote metadata is null, it is first time to back up");
            createNewMdb();
        }
        mdb.setStartBackupTime(NetworkUtils.serverTimeNow());
        return mdb;
    }

    private void createNewMdb() {
        mdb = MetadataProtos.Metadata.newBuilder();
        MetadataManager.getInstance().updateEssentialInfo(mdb);
    }

    // A removal requested after the last update means the backup must be dropped.
    private boolean removeTaskExists(Metadata metadata) {
        // Example: updateTime 100 with startRemoveTime 150 gives true; equal times give false.
        return metadata.updateTime < metadata.startRemoveTime;
    }

    /**
     * Refreshes the cloud apk and icon listings first, since findIsolatedFiles reads them from the
     * two managers, then deletes every collected id in one batch. The batchRemove result is
     * returned but clearIsolatedFiles ignores it.
     */
    private int removeIsolatedApkIcon(Context context, String udid, CloudBackupCondition condition) throws InterruptedException {
        List<String> needClear = new ArrayList<String>();
        ApkManager.getInstance().queryApk(udid, condition);
        IconManager.getInstance().queryIcon(udid, condition);
        findIsolatedFiles(udid, needClear);
        return NetworkUtils.batchRemove(ExtraAccountManager.getXiaomiAccount(context), needClear, condition);
    }

    // Collects ids of cloud apk and icon files no longer referenced by the metadata.
    private void findIsolatedFiles(String udid, List<String> needClear) {
        // Apks are matched by MD5 and icons by the per-package icon file name, the same names that
        // getApkFileInfo and getIconFileInfo look up.
        Metadata metadata = MetadataManager.getInstance().getMetadata(udid);
        List<String> needApkFiles = new ArrayList<String>();
        List<String> needIconFiles = new ArrayList<String>();

        Metadata.App[] apps = metadata.getApps();
        for (Metadata.App app : apps) {
            needApkFiles.add(app.appDesc.apkMD5);
            needIconFiles.add(CloudBackupUtils.getIconFileName(app.appDesc.pkgName));
        }

        FileStat[] apkExistInCloud = ApkManager.getInstance().getAllApkFileStat();
        for (FileStat fileStat : apkExistInCloud) {
            // Example: if the metadata lists apk MD5s a and b and the cloud holds a, b and c, only
            // c's id is queued for deletion.
            if (!needApkFiles.contains(fileStat.name)) {
                needClear.add(fileStat.id);
                XLogger.logv("need clear apk file name" + fileStat.name + "] id[" + fileStat.id + "]");
            }
        }

        FileStat[] iconExistInCloud = IconManager.getInstance().getAllIconFileStat();
        for (FileStat fileStat : iconExistInCloud) {
            if (!needIconFiles.contains(fileStat.name)) {
                needClear.add(fileStat.id);
                XLogger.logv("need clear icon file name" + fileStat.name + "] id[" + fileStat.id + "]");
            }
        }
    }

    /**
     * Returns 0 on success, -10001 when an upload is interrupted and -10004 for any other failure;
     * execute only tests for nonzero.
     */
    private int backupApp(LocalAppManager.LocalApp localApp) {
        initAppBuilder();
        if (initBackupTask(localApp)) {
            try {
                if (!pushToCloud()) {
                    XLogger.loge("[execute] pkg[" + mAppDesc.getPkgName() + "] pushToCloud fail");
                    return -10004;
                }
            } catch (InterruptedException e) {
                XLogger.loge("[execute] pkg[" + mAppDesc.getPkgName() + "] execption, task is canceled", e);
                return -10001;
            }
            // The app enters mdb only after every push it needed has succeeded.
            updateMetadataBuilder();
            return 0;
        }
        return -10004;
    }

    private void initAppBuilder() {
        // New builders each time keep one app's ids and sizes from carrying over into the next.
        mApp = AppProtos.App.newBuilder();
        mAppDesc = AppProtos.AppDesc.newBuilder();
        mAppBaseData = AppProtos.AppBaseData.newBuilder();
    }
    private void updateMetadataBuilder() {
        // Every app is stamped with the run's start time, not with the time of its own push.
        mAppDesc.setBackuptime(mdb.getStartBackupTime());

        // pushToCloud sets a remote id only after pushing data; when one is present, the base data
        // is described by the staged zip's size and the shared backup time.
        if (mAppBaseData.getRemoteID() != null) {

            mAppBaseData.setDataSHA1(mAppDesc.getPkgName())
            .setDataSize(mDataZipFile.length())
                    .setTime(mAppDesc.getBackuptime())
                    .setDataVersion(1)
                    .setEncrypted(false);
        }

        mApp.setDesc(mAppDesc);
        mApp.setBaseData(mAppBaseData);
        mdb.addApp(mApp);
    }

    /**
     * Clears the staging dir's contents so files left from an earlier run for the same package are
     * not reused or uploaded.
     */
    private void deleteInvalidFiles() {
        if (mTmpDir != null && mTmpDir.exists()) {
            CloudBackupUtils.deleteContents(mTmpDir);
        }
    }

    private File getTmpDir() {
        return CloudBackupUtils.getBackupPkgTmpDir(mContext, mAppDesc.getPkgName());
    }

    /**
     * Only an app with data can fail here: after the launcher request, an interrupt or a missing
     * zip means there is nothing to push. Writing the icon never makes this step fail.
     */
    private boolean prepareBackupData() {
        if (mNeedBackupData) {
            prepareHomeDataFile();
            // prepareHomeDataFile returns quietly on timeout or when no service matches, and
            // re-sets the interrupt flag when interrupted, so this one check covers all of those
            // cases.
            if (Thread.currentThread().isInterrupted() || !mDataZipFile.exists()) {
                return false;
            }
        }
        if (mNeedBackupIcon) {
            prepareIcon();
        }
        return true;
    }

    private void prepareIcon() {
        // Renders the installed app's drawable to a PNG in the staging dir, and its length
        // replaces the icon size recorded in initBackupFiles.
        Drawable drawable =CloudBackupUtils.getDrawable(mContext,mAppDesc.getPkgName());
        File iconFile = getIconFile();
        CloudBackupUtils.writeBitmapToPngFile(CloudBackupUtils.drawableToBitmap(drawable), iconFile);
        mAppDesc.setIconSize(iconFile.length());
    }

    /**
     * Checks run in order: system apps never upload an apk; an apk the market can serve is
     * recorded by URL and flagged as from market; an apk already in the cloud under its MD5 reuses
     * that file's id and is added to ApkManager's map. Only when none of these applies is the apk
     * uploaded.
     */
    private boolean needBackupApk(TaskFileInfo apkFileInfo){
        if (isSystemApp()) {
            XLogger.logv("system app, do not need backup apk");
            return false;
        }

        mAppDesc.setMarketUrl(CloudMarketHelper.getInstance().getBackupVerUrl(mAppDesc.getPkgName(),
                mAppDesc.getApkMD5()));

        if (!TextUtils.isEmpty(mAppDesc.getMarketUrl())) {
            XLogger.logv("apk in market, do not need backup apk");
            mAppDesc.setFromMarket(true);
            return false;
        }

        if (existInCloud(apkFileInfo)) {
            XLogger.logv("query apk success in cloud, do not need backup apk");
            mAppDesc.setApkRemoteID(apkFileInfo.getFileStat().id);
            ApkManager.getInstance().getApkMap().put(apkFileInfo.getFileStat().name, apkFileInfo.getFileStat());
            return false;
        }

        return true;
    }

    /**
     * An icon already stored under the package's icon file name is reused by id and registered in
     * IconManager's map; every other case uploads a new icon.
     */
    private boolean needBackupIcon(TaskFileInfo iconFileInfo){
        if (existInCloud(iconFileInfo)) {
            mAppDesc.setIconRemoteID(iconFileInfo.getFileStat().id);
            IconManager.getInstance().getIconMap().put(
                    iconFileInfo.getFileStat().name, iconFileInfo.getFileStat());
            return false;
        }

        return true;
    }

    /**
     * Order matters: app info sets the package name and MD5 that the file paths and cloud lookups
     * use, and the need flags must be known before data is staged. Returns false when free space
     * is short, the staging dir can't be made or data preparation fails.
     */
    private boolean initBackupTask(LocalAppManager.LocalApp localApp) {
        initAppInfo(localApp);
        initBackupFiles();
        checkIfNeedPushFile();

        XLogger.logv(mAppDesc.getPkgName() + ", needBackupIcon: " + mNeedBackupIcon
                 + ", needBackupApk: " + mNeedBackupApk);

        deleteInvalidFiles();

        if (!enoughSpace()) {
            XLogger.loge("[initFiles] pkg[" + mAppDesc.getPkgName() + "] don't have enough space");
            return false;
        }

        if (makeDirFailed()) {
            XLogger.loge("[initFiles] pkg[" + mAppDesc.getPkgName() + "] dir[" + mTmpDir.getPath() + "] mkdirs fail");
            return false;
        }

        return prepareBackupData();
    }

    private boolean makeDirFailed() {
        // True only when the dir is absent and mkdirs also fails.
        return !mTmpDir.exists() && !mTmpDir.mkdirs();
    }

    private void checkIfNeedPushFile(){
        // One TaskFileInfo serves both lookups; each getter overwrites its path and file stat, so
        // each need check reads its result before the next getter runs.
        TaskFileInfo taskFileInfo = CloudBackupUtils.getTaskFileInfo(mAccount, mCallback, mCondition);

        mNeedBackupIcon = needBackupIcon(getIconFileInfo(taskFileInfo));
        mNeedBackupApk = needBackupApk(getApkFileInfo(taskFileInfo));
        mNeedBackupData = needBackupData();
    }

    private void initAppInfo(LocalAppManager.LocalApp localApp) {
        mAppDesc.setPkgName(localApp.pkgName);
        mAppDesc.setLabel(localApp.label);
        mAppDesc.setVersionName(localApp.versionName);
        mAppDesc.setVersionCode(localApp.versionCode);
        mAppDesc.setApkMD5(localApp.apkFileMD5);
        mAppDesc.setIconMD5(localApp.iconFileMD5);
        mAppDesc.setIconInHome(localApp.iconInHome);
        mAppDesc.setApkSize(localApp.apkFileSize);
        mAppDesc.setIsSystemApp(LocalAppManager.getInstance().isSystemApp(mAppDesc.getPkgName()));
    }

    private void initBackupFiles() {
        mTmpDir = getTmpDir();
        mApkFile = getAppFile();
        mIconFile = getIconFile();
        // File.length gives 0 when the icon file does not exist yet; prepareIcon overwrites this
        // value when it renders the icon.
        mAppDesc.setIconSize(mIconFile.length());
        mDataZipFile = getDataZipFile();
        mDataTarFile = getDataTarFile();
    }

    // Only the launcher has data backed up besides its apk and icon.
    private boolean needBackupData() {
        if ("com.miui.home".equals(mAppDesc.getPkgName())) {
            return true;
        }
        return false;
    }

    private boolean enoughSpace() {
        // 52428800 bytes is 50 MiB of free space required before each app is staged.
        return CloudBackupUtils.enoughSpaceOnSdCard(mContext, 52428800L);
    }


    private File getAppFile() {
        String path = CloudBackupUtils.getAppFilePath(mContext, mAppDesc.getPkgName());
        // Null when no path is found for the package; this file is pushed only when needBackupApk
        // returned true.
        return path == null ? null: new File(path);
    }

    private File getDataZipFile() {
        return new File(mTmpDir, CloudBackupUtils.getDataZipFileName(mAppDesc.getPkgName()));
    }

    private File getDataTarFile() {
        // Placed in the app cache dir rather than the staging dir, so deleteInvalidFiles does not
        // clear it.
        return new File(mContext.getCacheDir(), CloudBackupUtils.getDataTarFileName(mAppDesc.getPkgName()));
    }

    private File getIconFile() {
        return new File(mTmpDir, CloudBackupUtils.getIconFileName(mAppDesc.getPkgName()));
    }

    // Asks the launcher's backup service for its data files and waits up to 20 seconds for them.
    private void prepareHomeDataFile() {
        XLogger.logv("begin query service");
        Intent intent = CloudBackupUtils.getIntent("com.miui.home", ACTION_QUERY_HOME_DATA);
        // The receiver is passed through receiverForSending before it is put in the intent; with
        // no Handler, onReceiveResult runs on whichever thread delivers the result.
        intent.putExtra("CloudAppBackupIntentServiceReceiver",
                CloudBackupUtils.receiverForSending(new ResultReceiver(null) {
            @Override
            protected void onReceiveResult(int resultCode, Bundle resultData) {
                // Only result code 0 with result true leads to copying and zipping; every other
                // path returns without releasing the semaphore, so the waiting thread times out.
                if (resultCode != 0) {
                    return;
                }
                XLogger.logv("resultData:" + resultData.getBoolean("result"));
                boolean result = resultData.getBoolean("result");
                XLogger.logv("result:" + result);
                if (!result) {
                    return;
                }

                try {
                    readHomeDataFileFromPFD(resultData);
                } catch (IOException e) {
                    XLogger.loge("IOException", e);
                    return;
                }
                compressHomeDataFile();
                // Released after zipping whatever compressHomeDataFile returned; prepareBackupData
                // then decides by whether the zip exists.
                mSemaphore.release();
            };
        }));

        List<ResolveInfo> infos = mContext.getPackageManager().queryIntentServices(intent, PackageManager.GET_INTENT_FILTERS);
        XLogger.logv(infos == null ? "infos=null" : "QueryMetaIntentService infos size:" + infos.size());
        // With no service to start, the method returns without waiting.
        if (infos == null || infos.size() < 1) {
            return;
        }

        XLogger.logv("start service");
        mContext.startService(intent);

        try {
            // Waits at most 20 seconds; a timeout is only logged, and prepareBackupData then
            // checks whether the zip exists.
            if (!mSemaphore.tryAcquire(20L, TimeUnit.SECONDS)) {
                XLogger.loge("tryAcquire timeout");
            }
        } catch (InterruptedException e) {
            XLogger.loge("tryAcquire InterruptedException", e);
            // Restores the interrupt flag so that prepareBackupData's isInterrupted check sees it.
            Thread.currentThread().interrupt();
        }
    }

    /**
     * Copies each file the launcher sent, given as a name plus a ParcelFileDescriptor, into a
     * cleared home dir under the staging dir, which compressHomeDataFile then zips.
     */
    private void readHomeDataFileFromPFD(Bundle resultData) throws IOException {
        File parentDir = new File(mTmpDir, "home");
        if (!parentDir.exists() && !parentDir.mkdirs()) {
            throw new IOException("mkdirs failed");
        }
        deletContent(parentDir);

        ArrayList<Bundle> homeDataFileInfos = resultData.getParcelableArrayList("backupFileInfos");
        for (Bundle fileInfo : homeDataFileInfos) {
            InputStream inputStream = null;
            OutputStream outputStream = null;
            ParcelFileDescriptor pfd = null;
            try {
                String fileName = fileInfo.getString("fileName");
                File file = new File(parentDir, fileName);
                pfd = fileInfo.getParcelable("parcelFileDescriptor");
                // A name that resolves outside the home dir, such as ../x, throws and stops the
                // copy of all remaining entries.
                if (!isInsideDir(parentDir, file)) {
                    throw new IOException("invalid file name: " + fileName);
                }
                file.createNewFile();
                XLogger.log("read file: " + fileName);
                inputStream = new FileInputStream(pfd.getFileDescriptor());
                outputStream = new FileOutputStream(file);
                IOUtils.copy(inputStream, outputStream);
            } finally {
                if (inputStream != null) {
                    IoUtils.closeQuietly(inputStream);
                }
                if (outputStream != null) {
                    IoUtils.closeQuietly(outputStream);
                }
                if (pfd != null) {
                    IoUtils.closeQuietly(pfd);
                }
            }
        }
    }

    private static boolean isInsideDir(File dir, File file) throws IOException {
        // The trailing separator keeps a sibling path such as home2/x from matching the prefix of
        // home.
        String dirPath = dir.getCanonicalPath() + File.separator;
        return file.getCanonicalPath().startsWith(dirPath);
    }

    private void deletContent(File parentDir) throws IOException {
        // Subdirectories are emptied first because File.delete fails on a non-empty dir; any
        // failed delete throws IOException.
        for (File file : parentDir.listFiles()) {
            if (file.isDirectory()) {
                deletContent(file);
            }
            if (!file.delete()) {
                throw new IOException("delete file failed");
            }
        }
    }

    private boolean compressHomeDataFile() {
        // The old zip is removed so the archive is rebuilt from a new empty file.
        if (mDataZipFile.exists()) {
            mDataZipFile.delete();
        }
        try {
            mDataZipFile.createNewFile();
            CloudBackupUtils.zip(mDataZipFile, new File(mTmpDir, "home"));
        } catch (IOException e) {
            XLogger.loge("IOException when compressHomeDataFile", e);
            return false;
        }
        return true;
    }

    private boolean requestRemove() {
        // Refreshes the cached metadata so a removal requested during the app loop is seen.
        MetadataManager.getInstance().getAndUpdateMetadata(mAccount, mCondition);
        Metadata metadata = MetadataManager.getInstance().getMetadata(mUDID);
        // Missing metadata is handled the same way as a pending removal.
        if (metadata == null || removeTaskExists(metadata)) {
            return true;
        }
        return false;
    }

    private String getApkFileRemotePath() {
        return CloudUtils.getApkFileRemotePath(mUDID, mAppDesc.getApkMD5());
    }

    private String getIconFileRemotePath() {
        return CloudUtils.getIconFileRemotePath(mUDID, mAppDesc.getPkgName());
    }

    private String getDataFileRemotePath() {
        return CloudUtils.getAppDataRemoteFilePath(mUDID, mAppDesc.getPkgName());
    }

    private boolean pushToCloud() throws InterruptedException {
        // One TaskFileInfo is reused for every push; after each successful push its file stat
        // holds the uploaded file's id, which is read before the next getter replaces the stat.
        TaskFileInfo commonInfo = CloudBackupUtils.getTaskFileInfo(mAccount, mCallback, mCondition);

        if (mNeedBackupIcon) {
            if (!pushFile(getIconBackupInfo(commonInfo))) {
                XLogger.logv("[pushToCloud] push icon fail");
                return false;
            }
            mAppDesc.setIconRemoteID(commonInfo.getFileStat().id);
        }

        if (mNeedBackupApk) {
            if (!pushFile(getApkBackupInfo(commonInfo))) {
                XLogger.logv("[pushToCloud] push apk fail");
                return false;
            }
            mAppDesc.setApkRemoteID(commonInfo.getFileStat().id);
        }

        if (mNeedBackupData) {
            if (!pushFile(getDataBackupInfo(commonInfo))) {
                XLogger.logv("[pushToCloud] push data fail");
                return false;
            }
            mAppBaseData.setRemoteID(commonInfo.getFileStat().id);
        }

        return true;
    }

    private boolean isSystemApp() {
        return LocalAppManager.getInstance().isSystemApp(mAppDesc.getPkgName());
    }

    private boolean shouldReplace(TaskFileInfo dataBackupInfo)
            throws InterruptedException {
        // A zero result means a data file for this package already exists in the app data dir, so
        // the push is marked to replace it.
        if (NetworkUtils.getInfo(dataBackupInfo) == 0) {
            return true;
        }
        return false;
    }

    private boolean pushFile(TaskFileInfo taskFileInfo)
            throws InterruptedException {
        if ((NetworkUtils.pushFile(taskFileInfo)) == 0) {
            return true;
        }
        return false;
    }

    /**
     * A nonzero result or an interrupt both count as absent, so the file gets uploaded; the
     * interrupt is logged and the flag is not set again.
     */
    private boolean existInCloud(TaskFileInfo taskFileInfo) {
        try {
            if (NetworkUtils.getInfo(taskFileInfo) == 0) {
                return true;
            }
        } catch (InterruptedException e) {
            XLogger.loge("InterruptedException when excute existInCloud", e);
        }
        return false;
    }

    private TaskFileInfo getIconBackupInfo(TaskFileInfo iconBackupInfo) {
        iconBackupInfo.setFile(mIconFile);
        iconBackupInfo.setRemoteFilePath(getIconFileRemotePath());
        // A new FileStat replaces the one left by the lookup; pushToCloud reads the pushed file's
        // id from it afterwards.
        iconBackupInfo.setFileStat(new FileStat(true));
        return iconBackupInfo;
    }

    private TaskFileInfo getApkBackupInfo(TaskFileInfo apkBackupInfo) {
        apkBackupInfo.setFile(mApkFile);
        apkBackupInfo.setRemoteFilePath(getApkFileRemotePath());
        apkBackupInfo.setFileStat(new FileStat(true));
        return apkBackupInfo;
    }

    private TaskFileInfo getDataBackupInfo(TaskFileInfo dataBackupInfo)
            throws InterruptedException {
        // The data dir is set first for the existence lookup in shouldReplace, then the full file
        // path is set for the push itself.
        dataBackupInfo.setRemoteFilePath(CloudUtils
                .getAppDataRemoteDir(mUDID));
        dataBackupInfo.setFileStat(new FileStat(mAppDesc.getPkgName(), null));

        dataBackupInfo.setReplace(shouldReplace(dataBackupInfo));
        dataBackupInfo.setFile(mDataZipFile);
        dataBackupInfo.setRemoteFilePath(getDataFileRemotePath());
        return dataBackupInfo;
    }

    private TaskFileInfo getIconFileInfo(TaskFileInfo iconFileInfo) {
        // The lookup queries the remote icon dir for a file named by the package's icon file name;
        // the apk lookup below uses the apk MD5 as the name.
        iconFileInfo.setRemoteFilePath(CloudUtils.getIconFileRemoteDir(mUDID));
        iconFileInfo.setFileStat(new FileStat(CloudBackupUtils.getIconFileName(mAppDesc.getPkgName()), null));
        return iconFileInfo;
    }

    private TaskFileInfo getApkFileInfo(TaskFileInfo apkFileInfo) {
        apkFileInfo.setRemoteFilePath(CloudUtils.getApkFileRemoteDir(mUDID));
        apkFileInfo.setFileStat(new FileStat(mAppDesc.getApkMD5(), null));
        return apkFileInfo;
    }

    // Interrupts an upload as soon as the backup condition no longer holds.
    private IBackupRestoreTransport.Callback mCallback = new IBackupRestoreTransport.Callback() {

        @Override
        public void onDataSended(long sendSize, long totalSize) {
            // Sets the interrupt flag on the thread that reports progress once the backup
            // condition fails; the other two callbacks do nothing.
            if (!mCondition.meetCondition()) {
                Thread.currentThread().interrupt();
            }
        }

        @Override
        public void onDataReceived(long receivedSize, long totalSize) {

        }

        @Override
        public void OnFeedBackupFileID(String backupFileID) {
        }
    };
}
