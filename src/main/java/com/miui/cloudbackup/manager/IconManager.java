/*
 * Keeps one shared instance that caches the remote icon listing of a device and downloads missing
 * icons into a local icon directory, then points the app's StateInfo at the icon. queryIcon
 * replaces mIconMap only when the remote listing succeeds. asyncDownloadIconIfNeed either reuses a
 * non-empty cached icon file at once or submits a Pull task to a thread pool. The Pull task later
 * clears the package's in-progress mark and updates state if the file arrived. mIconMap and
 * mPullIcon are shared across these threads and are guarded by sLock. getInstance returns null
 * until init has run.
 */
package com.miui.cloudbackup.manager;

import android.accounts.Account;
import android.content.Context;

import com.miui.cloudbackup.CloudBackupCondition;
import com.miui.cloudbackup.IBackupRestoreTransport;
import com.miui.cloudbackup.network.FileStat;
import com.miui.cloudbackup.state.StateHolder;
import com.miui.cloudbackup.state.StateInfo;
import com.miui.cloudbackup.task.TaskFileInfo;
import com.miui.cloudbackup.utils.CloudBackupUtils;
import com.miui.cloudbackup.utils.CloudUtils;
import com.miui.cloudbackup.utils.NetworkUtils;

import java.io.File;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import miui.cloud.common.XLogger;
import miui.os.FileUtils;

public class IconManager {

    private static final String TAG = "IconManager";

    /**
     * Set once by init; later init calls return it unchanged.
     */
    private static IconManager sSelf;
    /**
     * Guards mIconMap and mPullIcon, which are touched by callers and by pool threads.
     */
    private static final Object sLock = new Object();

    private Context mContext;
    private Account mAccount;

    /**
     * Remote icon entries keyed by FileStat.name; queryIcon replaces the whole map, and an account
     * change clears it.
     */
    private Map<String, FileStat> mIconMap = new HashMap<String, FileStat>();
    /**
     * An entry is added when a Pull is submitted and removed by that Pull when it ends, or by
     * removeIcon.
     */
    private Set<String> mPullIcon = new HashSet<String>();  // icon has been in pulling, prevent trigger from multi direction;
    /**
     * A cached pool creates threads as needed, so several icons can download at once.
     */
    private ExecutorService mPullIconExecutor = Executors.newCachedThreadPool();

    /**
     * Creates the app files directory and the icon temp directory if they are absent. It makes the
     * files directory and its parent traversable only (0711) and the icon directory and its parent
     * readable by others (0755).
     */
    private IconManager(Context ctx, Account account) {
        mContext = ctx;
        mAccount = account;

        File dir = ctx.getFilesDir();
        if (!dir.exists()) {
            dir.mkdirs();
        }
        FileUtils.chmod(dir.getAbsolutePath(), 0711);
        FileUtils.chmod(dir.getParent(), 0711);

        dir = CloudUtils.getIconTmpDir(mContext);
        if (!dir.exists()) {
            dir.mkdirs();
        }
        FileUtils.chmod(dir.getParent(), 0755);
        FileUtils.chmod(dir.getAbsolutePath(), 0755);
    }

    public static IconManager getInstance() {
        return sSelf;
    }

    /**
     * The method is synchronized, so only the first call builds the instance; its context and
     * account win, and later arguments are ignored.
     */
    public static synchronized IconManager init(Context ctx, Account account) {
        if (sSelf == null) {
            sSelf = new IconManager(ctx, account);
        }
        return sSelf;
    }

    /**
     * On a different account the cached listing is cleared so the previous account's icons are no
     * longer reported.
     */
    public void updateAccount(Account account) {
        if (!CloudBackupUtils.isSameAccout(account, mAccount)) {
            mAccount = account;

            synchronized (sLock) {
                mIconMap.clear();
            }
        }
    }

    /**
     * re starts at -10000 so an interrupted listDir counts as failure and leaves the map
     * untouched. On 0 the map is cleared and refilled, so an empty remote listing empties it.
     */
    public void queryIcon(final String udid, final CloudBackupCondition condition) {
        XLogger.logv("[queryIcon]");

        List<FileStat> tmpList = new ArrayList<FileStat>();
        int re = -10000;
        try {
            re = NetworkUtils.listDir(mAccount, CloudUtils.getIconFileRemoteDir(udid), tmpList, condition);
        } catch (InterruptedException e) {
            XLogger.loge("InterruptedException when queryIcon", e);
            // Restores the interrupt flag that catching the exception cleared, so callers can
            // still see it.
            Thread.currentThread().interrupt();
        }

        synchronized (sLock) {
            if (re == 0) {
                mIconMap.clear();
                for (FileStat fs : tmpList) {
                    mIconMap.put(fs.name, fs);
                }
            }
        }
    }

    /**
     * A non-empty cached file skips the network and only updates state. Otherwise at most one Pull
     * per package is queued: a second call for the same package made before the first Pull ends
     * finds it in mPullIcon and does nothing.
     */
    public void asyncDownloadIconIfNeed(String pkgName, String id) {
        boolean isPulling = false;
        File iconFile = getCachedIconFile(pkgName);
        if (iconFile.exists() && iconFile.length() > 0) {
            // already downloaded icon pic
            updateStateInfo(iconFile, pkgName);
        } else {
            synchronized (sLock) {
                isPulling = mPullIcon.contains(pkgName);
                if (!isPulling) {
                    // Each Pull gets its own condition object, which its download callback polls.
                    CloudBackupCondition condition = new CloudBackupCondition(mContext,true, false, CloudUtils.RetryIntervalLevel.LEVEL2);
                    mPullIconExecutor.submit(new Pull(pkgName, id, condition));
                    // The mark is added in the same locked block as the contains check, so two
                    // callers cannot both submit.
                    mPullIcon.add(pkgName);
                }
            }
        }
    }

    /**
     * Returns a copied array, so callers can iterate without holding sLock.
     */
    public FileStat[] getAllIconFileStat() {
        synchronized (sLock) {
            return mIconMap.values().toArray(new FileStat[0]);
        }
    }

    /**
     * The map key and the cache file name both come from getIconFileName(pkgName), so one package
     * name removes both.
     */
    public void removeIcon(String pkgName) {
        synchronized (sLock) {
            mIconMap.remove(CloudBackupUtils.getIconFileName(pkgName));
            getCachedIconFile(pkgName).delete();
            mPullIcon.remove(pkgName);
        }
    }

    private File getCachedIconFile(String pkgName){
        return new File(CloudUtils.getIconTmpDir(mContext), CloudBackupUtils.getIconFileName(pkgName));
    }

    /**
     * Sums sizes over a snapshot; for entries of 1200 and 800 bytes it returns 2000, and 0 when
     * the listing is empty.
     */
    public long getIconSize() {
        FileStat[] fss = getAllIconFileStat();
        long size = 0;
        for (FileStat fs:fss) {
            size += fs.size;
        }
        return size;
    }

    /**
     * Returns the live map itself, not a copy like getAllIconFileStat.
     */
    public Map<String, FileStat> getIconMap() {
        return mIconMap;
    }

    /**
     * Downloads one icon, identified by its remote file id, into the package's cache file.
     */
    private class Pull implements Runnable {

        private String pkgName;
        private String fileId;
        private CloudBackupCondition condition;

        Pull(String _pkgName, String _fileId, CloudBackupCondition _condition) {
            pkgName = _pkgName;
            fileId = _fileId;
            condition = _condition;
        }

        @Override
        public void run() {
            // Only onDataReceived acts: when the condition stops holding, it sets the interrupt
            // flag of the thread running the callback.
            IBackupRestoreTransport.Callback callback = new IBackupRestoreTransport.Callback() {
                @Override
                public void OnFeedBackupFileID(String remoteFileID) {
                }
                @Override
                public void onDataSended(long c, long t) {
                }

                @Override
                public void onDataReceived(long c, long t) {
                    if (!condition.meetCondition()) {
                        Thread.currentThread().interrupt();
                    }
                }
            };
            // Transfer settings built from the account, the callback above and the condition.
            TaskFileInfo iconRestoreInfo = CloudBackupUtils.getTaskFileInfo(mAccount, callback, condition);

            boolean pullSuccess = false;
            try {
                // getIconRestoreInfo sets the remote file stat from fileId and the target cache
                // file; pullFile calls it again, setting the same two values.
                pullSuccess = pullFile(getIconRestoreInfo(iconRestoreInfo));
            } catch (InterruptedException e) {
                XLogger.loge("InterruptedException when Pull", e);
            }
            // The in-progress mark is cleared whatever the outcome, so a failed pull can be
            // triggered again later.
            if (pullSuccess) {
                XLogger.logv(" pull the icon of " + pkgName + "successfully");
            }
            // Cleared whether or not the pull succeeded, so a later call can queue it again.
            synchronized (sLock) {
                mPullIcon.remove(pkgName);
            }
            // The state update depends on a non-empty file, not on pullSuccess, the same test
            // asyncDownloadIconIfNeed uses.
            if (iconRestoreInfo.getFile().exists() && iconRestoreInfo.getFile().length() > 0) {
                // the complete pic downloaded
                updateStateInfo(iconRestoreInfo.getFile(), pkgName);
            }
        }

        /**
         * True only when NetworkUtils.pullFile returns 0.
         */
        private boolean pullFile(TaskFileInfo iconRestoreInfo) throws InterruptedException {
            int re = NetworkUtils.pullFile(getIconRestoreInfo(iconRestoreInfo));
            return re == 0;
        }

        private TaskFileInfo getIconRestoreInfo(TaskFileInfo iconRestoreInfo) {
            iconRestoreInfo.setFileStat(new FileStat(null, fileId));
            iconRestoreInfo.setFile(getCachedIconFile(pkgName));

            return iconRestoreInfo;
        }
    }

    /**
     * Makes the icon file readable by others (0755), sets iconUri from the package name on the
     * stored StateInfo, saves it and broadcasts the change. It runs on the caller's thread or on a
     * pool thread.
     */
    private void updateStateInfo(File iconFile, String pkgName) {
        FileUtils.chmod(iconFile.getAbsolutePath(), 0755);
        StateInfo info = StateHolder.getInstance().getStateInfo(pkgName);
        info.iconUri = CloudUtils.getIconUri(info.pkgName);
        StateHolder.getInstance().updateStateInfo(info);
        StateHolder.getInstance().sendUpdateBroadCastAfterProvision(info);
    }

    /**
     * Prints under sLock each cached entry with raw and formatted modify time and size, then every
     * package still being pulled.
     */
    public void dump(PrintWriter pw) {
        synchronized (sLock) {
            pw.println();
            pw.println("================================================");
            pw.println("IconManager state:");
            pw.println("================================================");

            pw.println("size: " + mIconMap.size());
            for (FileStat fs : mIconMap.values()) {
                pw.println("\t" + fs.name
                        + "\t" + fs.modifyTime
                        + "[" + CloudBackupUtils.getTimeString(fs.modifyTime) + "]"
                        + "\t" + fs.id
                        + "\t" + fs.size
                        + "[" + CloudBackupUtils.getKMFormat(fs.size) + "]");
            }

            pw.println();
            pw.println("pullSize: " + mPullIcon.size());
            for (String pkgName : mPullIcon) {
                pw.println("\t" + pkgName);
            }
        }
    }

    /**
     * Starts downloading icons of apps in the metadata that are not installed locally.
     */
    public void pullIconIfNeed(CloudBackupCondition condition) {
        // Metadata for the condition's device; when there is none, nothing is started.
        Metadata md = MetadataManager.getInstance().getMetadata(condition.getUdid());
        if (md != null) {
            for (Metadata.App app : md.getApps()) {
                // Installed apps are skipped.
                if (!CloudBackupUtils.isPkgInstalled(mContext, app.appDesc.pkgName)) {
                    // The app's iconRemoteID becomes the Pull's remote file id.
                    asyncDownloadIconIfNeed(app.appDesc.pkgName, app.appDesc.iconRemoteID);
                }
            }
        }
    }
}
