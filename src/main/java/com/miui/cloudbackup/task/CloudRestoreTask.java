/*
 * Restores one package from the cloud backup of the device identified by a udid. It runs a small
 * state machine: execute calls runRestore once per pass until mCurrentState is FINAL, and each
 * step picks the next state with toNextState or ends the run with toFinalState, which also records
 * a StatusCode. The home package takes its own path: pull its data zip, unzip it, wait for icons,
 * hand the files to the home service, then restore settings. Other packages pull their apk unless
 * they are system apps, then install it. finalizeRestore turns the final status into cleanup and a
 * last updateState code.
 */
package com.miui.cloudbackup.task;

import android.accounts.Account;
import android.content.Context;
import android.content.pm.PackageManager;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.os.Bundle;
import android.os.ResultReceiver;
import android.provider.Settings;
import android.text.TextUtils;

import com.miui.cloudbackup.CloudBackupCondition;
import com.miui.cloudbackup.IBackupRestoreTransport;
import com.miui.cloudbackup.manager.LocalAppManager;
import com.miui.cloudbackup.manager.Metadata;
import com.miui.cloudbackup.manager.MetadataManager;
import com.miui.cloudbackup.miuisettings.SettingsBackupManagerHelper;
import com.miui.cloudbackup.network.FileStat;
import com.miui.cloudbackup.state.StateHolder;
import com.miui.cloudbackup.utils.CloudBackupUtils;
import com.miui.cloudbackup.utils.CloudConstants;
import com.miui.cloudbackup.utils.Coder;
import com.miui.cloudbackup.utils.NetworkUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.channels.OverlappingFileLockException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;
import java.util.zip.ZipException;
import java.util.zip.ZipFile;

import common.ApkInstaller;

import miui.cloud.backup.internal.SettingsBackupManager;
import miui.cloud.common.XLogger;
import miui.os.FileUtils;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

public class CloudRestoreTask extends CloudTask {
    private static final String TAG = "CloudRestoreTask";

    private static final String ACTION_RESTORE_HOME = "HomeRestore";
    /**
     * Metadata entry for mPkgName under mUDID; it stays null when the constructor's lookup fails.
     */
    protected Metadata.App mApp;
    /**
     * Set only by getPullSize, for non-system packages; when false, pullApk goes straight to FINAL
     * with status OK.
     */
    private boolean mNeedPullApk;
    /**
     * Drives runRestore; changed only by toNextState and toFinalState.
     */
    private RestoreState mCurrentState;
    /**
     * Starts with zero permits; the constructor releases one after setup on either branch.
     */
    private Semaphore mUpdateStateSemaphore;
    /**
     * Read by finalizeRestore; starts as OK and is changed only by toFinalState or by an interrupt
     * seen in execute.
     */
    private StatusCode mStatusCode;
    /**
     * Progress callback built in beginRestore and handed to every TaskFileInfo fetched for a pull.
     */
    private IBackupRestoreTransport.Callback callback;

    public CloudRestoreTask(Context context, Account account, String udid, String pkgName, CloudBackupCondition condition) {
        super(context, account, pkgName, condition, TAG);
        this.mUpdateStateSemaphore = new Semaphore(0);

        this.mUDID = udid;
        Metadata md = MetadataManager.getInstance().getMetadata(mUDID);

        mCurrentState = RestoreState.INITIAL;
        mStatusCode = StatusCode.OK;

        // If the udid has no metadata or no entry for this package, the task asks the manager to
        // cancel it and sets the interrupt flag on the constructing thread, leaving mApp null.
        if (md == null || md.getApp(mPkgName) == null) {
            XLogger.logv(new Object[]{"udid = " + mUDID + ", udid null or md.getApp(pkgName) null, cancel return"
            });
            CloudTaskManager.getInstance().cancelRestoreTask(mPkgName);
            Thread.currentThread().interrupt();
        } else {
            mApp = md.getApp(mPkgName);
            // Reports code 40 with the udid, the app label and a progress of 0.
            updateState(40, mUDID, mApp.appDesc.label,
                    0);
        }

        this.mUpdateStateSemaphore.release();
    }

    @Override
    protected int getCancelState() {
        // Same code that finalizeRestore reports for a CANCELED status.
        return 47;
    }

    @Override
    protected void execute() {

        // Thread.interrupted also clears the flag, so an interrupt set by the progress callback,
        // by restoreHomeData or by cancellation is consumed here and becomes CANCELED before
        // finalizeRestore runs.
        while (mCurrentState != RestoreState.FINAL) {
            if (Thread.interrupted()) {
                XLogger.log(new Object[]{"interrupted restore: ", mPkgName});
                mStatusCode = StatusCode.CANCELED;
                break;
            }
            runRestore();
        }
        XLogger.logv(new Object[]{"finalize restore: ", mPkgName});
        finalizeRestore();
    }

    private void runRestore() {
        // FINAL falls to default, but the loop in execute stops before dispatching it.
        switch (mCurrentState) {
            case INITIAL:
                XLogger.logv(new Object[]{"init restore task: " + mPkgName});
                beginRestore();
                break;
            case RESTORE_HOME_SCREEN:
                XLogger.logv(new Object[]{"restore home screen"});
                restoreHomeScreen();
                break;
            case RESTORE_SETTINGS:
                XLogger.logv(new Object[]{"restore settings"});
                restoreSettings();
                break;
            case PULL_APK:
                XLogger.logv(new Object[]{"restore apk: " + mPkgName});
                pullApk();
                break;
            case INSTALL_APK:
                XLogger.logv(new Object[]{"intall apk: " + mPkgName});
                installApk();
                break;
            default:
                break;
        }
    }

    private void beginRestore() {
        // On each received chunk it checks the backup condition and Wi-Fi; if either fails it sets
        // the interrupt flag on the delivering thread, yet still records transLen and updates
        // progress.
        this.callback = new IBackupRestoreTransport.Callback() {
            @Override
            public void onDataSended(long transferedSize, long totalSize) {

            }

            @Override
            public void onDataReceived(long transferedSize, long totalSize) {
                if ((!CloudRestoreTask.this.mCondition.meetCondition())
                        || (!CloudBackupUtils.isWifiConnected(CloudRestoreTask.this.mContext))) {
                    Thread.currentThread().interrupt();
                }
                CloudRestoreTask.this.transLen = transferedSize;
                CloudRestoreTask.this.updateProgress();
            }

            @Override
            public void OnFeedBackupFileID(String fileID) {
            }
        };
        // Order matters: mTmpDir must be set before the three file getters, which resolve inside
        // it, and getPullSize also sets mNeedPullApk, which pullApk reads later.
        this.mTmpDir = getTmpDir();
        this.mApkFile = getApkFile();
        this.mDataZipFile = getDataZipFile();
        this.mDataTarFile = getDataTarFile();
        this.totalSize = getPullSize();

        // The home package goes to RESTORE_HOME_SCREEN, then settings, and never pulls an apk;
        // every other package goes to PULL_APK.
        if (!makeDir()) {
            XLogger.logv(new Object[]{"make sdcard dir failed, pkgName: " + this.mPkgName
            });
            toFinalState(StatusCode.RETRY);
        } else if ("com.miui.home".equals(this.mPkgName))
            toNextState(RestoreState.RESTORE_HOME_SCREEN);
        else
            toNextState(RestoreState.PULL_APK);
    }


    private void restoreHomeScreen() {
        updateState(42);

        // getHomeDataInfo reads mApp.baseData.remoteID and targets mDataZipFile.
        TaskFileInfo homeDataInfo = getHomeDataInfo(CloudBackupUtils.getTaskFileInfo(this.mAccount, this.callback, this.mCondition));
        // Reset so progress for this transfer counts up from zero.
        this.transLen = 0L;
        int result = 0;
        try {
            result = NetworkUtils.pullFile(homeDataInfo);
        } catch (InterruptedException e) {
            XLogger.loge(new Object[]{"Interrupted"     });
            toFinalState(StatusCode.CANCELED);
            return;
        }

        // A nonzero pull result ends as CANCELED; a copy or unzip failure ends as RETRY so the
        // work can be tried again.
        if (result != 0) {
            XLogger.loge(new Object[]{"pull home data failed, result code: " + result});
            toFinalState(StatusCode.CANCELED);
        } else if (!CloudBackupUtils.copy(this.mDataZipFile, new File(this.mContext.getCacheDir(), "tmp.zip"))) {
            XLogger.loge(new Object[]{"copy home data failed"});
            toFinalState(StatusCode.RETRY);
        } else if (!decompressionData()) {
            XLogger.loge(new Object[]{"decompress home data failed"});
            toFinalState(StatusCode.RETRY);
        } else {
            updateState(43, 100);
            // Polls downloadIconFinished up to 60 times, sleeping CloudConstants.SEC between
            // polls, and continues either way once the limit is reached.
            int i = 0;
            while ((i < 60) && (!downloadIconFinished())) {
                CloudBackupUtils.sleep(CloudConstants.SEC);
                i++;
            }

            updateState(44, 100);
            restoreHomeData();
            toNextState(RestoreState.RESTORE_SETTINGS);
        }
    }

    private void restoreSettings() {
        // Both branches restore the same settings; only the order of the reported codes differs: a
        // provisioned device reports 49, restores, then reports 45, while an unprovisioned one
        // reports 45 before restoring.
        if (isProvisioned()) {
            updateState(49, 100);
            restoreMIUISettings();
            updateState(45, 100);
        } else {
            updateState(45, 100);
            restoreMIUISettings();
        }

        // The status is left as it was, so a home run that got this far ends as OK unless an
        // interrupt intervenes.
        toNextState(RestoreState.FINAL);
    }

    private void pullApk() {
        if (this.mNeedPullApk) {
            updateState(42);

            // fileCompleted reuses an apk already in mTmpDir when its size and MD5 match, skipping
            // the download.
            if (fileCompleted()) {
                toNextState(RestoreState.INSTALL_APK);
                return;
            }

            try {
                // Market apps are fetched through ThunderDownloadTask; all others are pulled from
                // the cloud by apkRemoteID into mApkFile.
                if (this.mApp.appDesc.fromMarket) {
                    ThunderDownloadTask task = new ThunderDownloadTask(this, this.mApp);
                    int result = task.download();
                    if (result != 0) {
                        XLogger.loge(new Object[]{"download " + this.mPkgName + " from market failed, result code" + result});
                        toFinalState(StatusCode.RETRY);
                        return;
                    }
                } else {
                    TaskFileInfo taskInfo = getApkRestoreInfo(CloudBackupUtils.getTaskFileInfo(this.mAccount, this.callback, this.mCondition));
                    this.transLen = 0L;
                    int result = NetworkUtils.pullFile(taskInfo);
                    if (result != 0) {
                        XLogger.loge(new Object[]{"pull " + this.mPkgName + "from cloud failed, result code: " + result});
                        // Result -10005 maps to RETRY; every other nonzero result maps to
                        // CANCELED.
                        toFinalState(result == -10005 ? StatusCode.RETRY : StatusCode.CANCELED);
                        return;
                    }
                    // TextUtils.equals treats two nulls as equal; on a mismatch the file is
                    // deleted so a retry downloads it again from scratch.
                    String downloadedMD5 = Coder.encodeMD5(this.mApkFile);
                    if (!TextUtils.equals(this.mApp.appDesc.apkMD5, downloadedMD5)) {
                        XLogger.loge(new Object[]{"pulled apk of " + this.mPkgName + " does not match expected md5"});
                        this.mApkFile.delete();
                        toFinalState(StatusCode.RETRY);
                        return;
                    }
                }
            } catch (InterruptedException e) {
                XLogger.loge(new Object[]{"Interrupted"});
                toFinalState(StatusCode.CANCELED);
                return;
            }

            toNextState(RestoreState.INSTALL_APK);
        } else {
            toNextState(RestoreState.FINAL);
        }
    }

    private void finalizeRestore() {
        // OK and CANCELED delete the apk; RETRY keeps mTmpDir intact so a retry can reuse a
        // complete apk through fileCompleted. The codes reported are 45, 47 and 48 respectively.
        switch (mStatusCode) {
            case OK:
                XLogger.logv(new Object[]{"restore: " + this.mPkgName + "succeed!" });
                removeApk();
                updateState(45);
                break;
            case CANCELED:
                XLogger.logv(new Object[]{"restore " + this.mPkgName + " is canceled" });
                removeApk();
                updateState(47);
                break;
            case RETRY:
                XLogger.logv(new Object[]{"restore " + this.mPkgName + " need to retry" });
                updateState(48);
        }
    }

    private boolean makeDir() {
        // True when the directory already exists or mkdirs creates it with any missing parents.
        return (this.mTmpDir.exists()) || (this.mTmpDir.mkdirs());
    }

    private void toNextState(RestoreState nextState) {
        XLogger.logv(new Object[]{"execute next state => " + nextState});
        this.mCurrentState = nextState;
    }

    /**
     * Unlike toNextState, this also overwrites mStatusCode, so the last call wins.
     */
    private void toFinalState(StatusCode nextStatus) {
        XLogger.logv(new Object[]{"next status code: " + nextStatus});
        this.mStatusCode = nextStatus;
        this.mCurrentState = RestoreState.FINAL;
    }

    private boolean isProvisioned() {
        // device_provisioned defaults to 0 when absent, so an unset value counts as not
        // provisioned.
        return Settings.Global.getInt(this.mContext.getContentResolver(),
                "device_provisioned", 0) != 0;
    }

    private void restoreMIUISettings() {
        if (this.mTmpDir != null) {
            // Clears mTmpDir first; for the home package this runs after restoreHomeData has
            // already used those files.
            CloudBackupUtils.deleteContents(this.mTmpDir);
            SettingsBackupManager manager = SettingsBackupManagerHelper.getManager(this.mContext);
            if (manager != null) {
                try {
                    XLogger.logv(new Object[]{"start to restore settings"});
                    manager.fullRestoreSettingsFromCloud(this.mUDID);
                } catch (OverlappingFileLockException e) {
                    XLogger.loge(new Object[]{"OverlappingFileLockException"});
                }
            }
            XLogger.logv(new Object[]{"finish restoring settings"});
        }
    }

    /**
     * True only when every app in the udid's metadata is either installed locally or already has a
     * non-empty iconUri in StateHolder; for example, one uninstalled app with an empty uri makes
     * it false.
     */
    public boolean downloadIconFinished() {
        Metadata md = MetadataManager.getInstance().getMetadata(this.mUDID);
        for (Metadata.App app : md.getApps()) {
            if ((!CloudBackupUtils.isPkgInstalled(this.mContext, app.appDesc.pkgName)) &&
                    (TextUtils.isEmpty(StateHolder.getInstance().getStateInfo(app.appDesc.pkgName).iconUri))) {
                XLogger.logv(new Object[]{"pkg: " + app.appDesc.pkgName + " icon uri empty" });
                return false;
            }
        }
        return true;
    }

    private long getPullSize() {
        // Non-system apps count apk plus data: apkSize 5,000,000 and dataSize 200,000 give
        // 5,200,000, while a system app gives 200,000.
        long totalSize = 0L;
        if (!isSystemApp()) {
            this.mNeedPullApk = true;
            totalSize += this.mApp.appDesc.apkSize;
        }

        if (this.mApp.baseData != null) {
            totalSize += this.mApp.baseData.dataSize;
        }

        return totalSize;
    }

    /**
     * Both this and getApkRestoreInfo fill in the TaskFileInfo passed in and return it, setting
     * the remote ID to fetch and the local file to write.
     */
    private TaskFileInfo getHomeDataInfo(TaskFileInfo dataRestoreInfo) {
        dataRestoreInfo.setFileStat(new FileStat(null, this.mApp.baseData.remoteID));
        dataRestoreInfo.setFile(this.mDataZipFile);
        return dataRestoreInfo;
    }

    private TaskFileInfo getApkRestoreInfo(TaskFileInfo apkRestoreInfo) {
        apkRestoreInfo.setFileStat(new FileStat(null, this.mApp.appDesc.apkRemoteID));
        apkRestoreInfo.setFile(this.mApkFile);
        return apkRestoreInfo;
    }

    private boolean decompressionData() {
        // With no base data there is nothing to unzip, which counts as success.
        if (this.mApp.baseData == null) {
            return true;
        }

        ZipFile zip = null;
        try {
            zip = new ZipFile(this.mDataZipFile);
            CloudBackupUtils.unzip(zip, this.mTmpDir);

            // After unzipping, success needs the data tar file to exist, except for the home
            // package, whose archive holds other files.
            return (this.mDataTarFile.exists()) || ("com.miui.home".equals(this.mApp.appDesc.pkgName));
        } catch (ZipException e) {
            XLogger.loge(new Object[]{"ZipException when listDir", e});
            return false;
        } catch (IOException e) {
            XLogger.loge(new Object[]{"IOException when listDir", e});
            return false;
        } finally {
            // Close errors are ignored because the result has already been decided.
            if (zip != null)
                try {
                    zip.close();
                } catch (IOException ignored) {
                }
        }
    }

    /**
     * Three cases by length: longer than apkSize is deleted and returns false; equal length is
     * MD5-checked and deleted on mismatch; shorter is kept and returns false. For example, with
     * apkSize 1000 a 600-byte file stays and the pull runs again.
     */
    private boolean fileCompleted() {
        if (this.mApkFile.exists()) {
            long len = this.mApkFile.length();

            if (len > this.mApp.appDesc.apkSize) {
                this.mApkFile.delete();
            } else if (len == this.mApp.appDesc.apkSize) {
                String downloadedMD5 = Coder.encodeMD5(this.mApkFile);
                if (this.mApp.appDesc.apkMD5.equals(downloadedMD5)) {
                    XLogger.logv(new Object[]{"local downloaded apkfile same, do not need pull again, return true" });
                    return true;
                }
                this.mApkFile.delete();
            }
        }
        return false;
    }

    public boolean cancelTask() {
        // Reports the cancel flag held by the backup condition.
        return this.mCondition.getCancel();
    }

    public boolean isGoogleApp() {
        // Matches any name with the com.google prefix plus two exact package names.
        return (this.mPkgName.startsWith("com.google")) || ("com.android.chrome".equals(this.mPkgName)) || ("com.android.vending".equals(this.mPkgName));
    }

    private static enum RestoreState {
        INITIAL, RESTORE_HOME_SCREEN, RESTORE_SETTINGS, PULL_APK, INSTALL_APK, FINAL;
    }

    private static enum StatusCode {
        OK, CANCELED, RETRY;
    }

    public ArrayList<String> getHomeDataFileNames() {
        // Collects bare file names, not paths, for the home service to locate in the shared tmp
        // directory.
        ArrayList<String> filePaths = new ArrayList<>();
        for (File file : this.mTmpDir.listFiles()) {
            filePaths.add(FileUtils.getFileName(file.getAbsolutePath()));
        }
        return filePaths;
    }

    private void installApk() {
        updateState(43, 100);

        // Waits for a dependency before installing.
        if (isGoogleApp())
            installDepends();

        // A failed install sets RETRY, and the following toNextState keeps that status; a success
        // leaves it OK.
        if (!install())
            toFinalState(StatusCode.RETRY);

        toNextState(RestoreState.FINAL);
    }

    /**
     * GOOGLE_FRAMEWORK_PKGS forms a chain: the entry at index 0 has no dependency, an entry at
     * index k waits for the one at k-1, and a package outside the list waits for index 3. For
     * example, an entry at index 2 waits for index 1.
     */
    private void installDepends() {
        if (CloudConstants.GOOGLE_FRAMEWORK_PKGS.indexOf(this.mPkgName) == 0)
            return;
        if (CloudConstants.GOOGLE_FRAMEWORK_PKGS.indexOf(this.mPkgName) == -1)
            installGoogleApp((String) CloudConstants.GOOGLE_FRAMEWORK_PKGS.get(3));
        else
            installGoogleApp((String) CloudConstants.GOOGLE_FRAMEWORK_PKGS.get(CloudConstants.GOOGLE_FRAMEWORK_PKGS.indexOf(this.mPkgName) - 1));
    }

    private void installGoogleApp(String app) {
        // Waits only when a task for the dependency exists, polling up to 60 times at 5000 ms,
        // about five minutes, and then proceeds regardless.
        if (CloudTaskManager.getInstance().taskExists(app)) {
            int i = 0;
            while ((i < 60) &&
                    (!CloudBackupUtils.isPkgInstalled(this.mContext, app))) {
                XLogger.logv(new Object[]{this.mPkgName + ": wait for google framework install: com.android.vending" });
                CloudBackupUtils.sleep(5000L);
                i++;
            }
        }
    }

    private boolean install() {
        int result;
        try {
            // An interruption returns false without re-setting the flag, so installApk treats it
            // like a failure and sets RETRY rather than CANCELED.
            result = ApkInstaller.install(this.mContext, this.mPkgName, this.mApkFile);
        } catch (InterruptedException e) {
            return false;
        }
        if (result != 0) {
            XLogger.logv(new Object[]{"apk install fail, result: " + result });
            return false;
        }
        return true;
    }

    private boolean removeApk() {
        return this.mApkFile.delete();
    }

    private void restoreHomeData() {
        // Runs only for the home package when it has base data.
        if ((this.mApp.baseData == null) || (!"com.miui.home".equals(this.mApp.appDesc.pkgName))) {
            return;
        }

        XLogger.logv(new Object[]{"begin restore service"});
        try {
            File xmlFile = new File(this.mTmpDir, "com.miui.home_preferences.xml");
            // Stores the saved default screen before the service runs; any exception from reading
            // or parsing is logged and ignored.
            read(xmlFile);
        } catch (Exception e) {
            XLogger.loge(new Object[]{"Ignored Exception in restore home data read xml"});
        }

        Intent intent = CloudBackupUtils.getIntent("com.miui.home", ACTION_RESTORE_HOME);
        // Only result code 0 clears mTmpDir and releases mSemaphore; any other code leaves the
        // wait below to run until its timeout.
        intent.putExtra("CloudAppBackupIntentServiceReceiver", CloudBackupUtils.receiverForSending(new ResultReceiver(null) {
            @Override
            protected void onReceiveResult(int resultCode, Bundle resultData) {
                if (resultCode == 0) {
                    XLogger.logv(new Object[]{"resultData:" + resultData.getBoolean("result")});
                    boolean result = resultData.getBoolean("result");
                    XLogger.logv(new Object[]{"result:" + result});
                    CloudBackupUtils.deleteContents(CloudRestoreTask.this.mTmpDir);
                    CloudRestoreTask.this.mSemaphore.release();
                }
            }
        }));

        ArrayList<String> fileNames = getHomeDataFileNames();
        intent.putStringArrayListExtra("RestoreFileNames", fileNames);
        List<ResolveInfo> infos = this.mContext.getPackageManager().queryIntentServices(intent, PackageManager.GET_INTENT_FILTERS);
        XLogger.logv(new Object[]{(infos == null ? "infos=null" : "QueryMetaIntentService infos size:" + infos.size())});
        // If no service resolves for the intent, the method returns without starting one and
        // without waiting.
        if ((infos == null) || (infos.size() < 1)) {
            return;
        }
        XLogger.logv(new Object[]{"start service"});

        this.mContext.startService(intent);
        try {
            // The tryAcquire result is ignored, so a 60-second timeout continues exactly like a
            // reply; an interrupt is re-set so execute ends the run as CANCELED on its next pass.
            this.mSemaphore.tryAcquire(60L, TimeUnit.SECONDS);
        } catch (InterruptedException e) {
            XLogger.logv(new Object[]{"tryAcquire InterruptedException", e});
            Thread.currentThread().interrupt();
        }
    }

    private File getTmpDir() {
        // mApkFile, mDataZipFile and mDataTarFile all resolve inside this per-package directory.
        return CloudBackupUtils.getRestorePkgTmpDir(this.mContext, this.mPkgName);
    }

    private File getApkFile() {
        return new File(this.mTmpDir, CloudBackupUtils.getApkFileName(this.mPkgName));
    }

    private File getDataZipFile() {
        return new File(this.mTmpDir, CloudBackupUtils.getDataZipFileName(this.mPkgName));
    }

    private File getDataTarFile() {
        return new File(this.mTmpDir, CloudBackupUtils.getDataTarFileName(this.mPkgName));
    }

    private boolean isSystemApp() {
        return LocalAppManager.getInstance().isSystemApp(this.mPkgName);
    }

    private void read(File xml) {
        InputStream in = null;

        try {
            in = new FileInputStream(xml);
            XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
            XmlPullParser parser = factory.newPullParser();
            parser.setInput(in, "UTF-8");

            int eventType = 0;
            // Skips map tags and, for each long element, reads attribute values in pairs (i, i+1),
            // treating value i as the key. For example, name="pref_default_screen" value="3"
            // stores 3 under pref_default_screen_recover in the "sp" preferences and returns at
            // the first match.
            while ((eventType = parser.next()) != XmlPullParser.END_DOCUMENT) {
                if (((eventType == XmlPullParser.END_TAG) && ("map".equals(parser.getName()))) || ((eventType == XmlPullParser.START_TAG) && ("map".equals(parser.getName())))) {
                    continue;
                }
                if ((eventType == XmlPullParser.START_TAG) && ("long".equals(parser.getName())) &&
                        (parser.getAttributeCount() > 0)) {
                    int i = 0;
                    for (; i + 1 < parser.getAttributeCount(); i++) {
                        XLogger.logv(new Object[]{"key: " + parser.getAttributeValue(i) + " ,value: " + parser.getAttributeValue(i + 1)                        });
                        if ("pref_default_screen".equals(parser.getAttributeValue(i))) {
                            // A non-numeric value throws NumberFormatException, which is not
                            // caught here but by restoreHomeData's catch-all.
                            long defaultScreenId = Long.parseLong(parser.getAttributeValue(i + 1));
                            // commit writes synchronously, so the value is stored before the home
                            // service starts.
                            this.mContext.getSharedPreferences("sp", Context.MODE_PRIVATE).edit().putLong("pref_default_screen_recover", defaultScreenId).commit();
                            return;
                        }
                    }
                }
            }
        } catch (IOException e) {
            XLogger.loge(new Object[]{"IOException when read", e});
        } catch (XmlPullParserException e) {
            XLogger.loge(new Object[]{"XmlPullParserException when read", e});
        } catch (ArrayIndexOutOfBoundsException e) {
            XLogger.loge(new Object[]{"ArrayIndexOutOfBoundsException when read", e});
        } finally {
            if (in != null)
                CloudBackupUtils.closeQuietly(in);
        }
    }


    public long getPriority() {
        // Tasks are ordered by the id of their state info.
        return this.mStateInfo.id;
    }

    public String getPkgName() {
        return this.mPkgName;
    }


    @Override
    public String toString() {
        return "toString():CloudRestoreTask PkgName: " + this.mPkgName;
    }

    @Override
    public void cancel() {
        // Clears downloaded files before the base cancel, so a later attempt starts without a
        // cached apk.
        if ((this.mTmpDir != null) && (this.mTmpDir.exists())) {
            CloudBackupUtils.deleteContents(this.mTmpDir);
        }
        super.cancel();
    }
}
