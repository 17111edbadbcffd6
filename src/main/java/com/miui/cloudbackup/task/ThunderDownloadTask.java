/*
 * Downloads an app's APK through the system DownloadManager during a restore, using a market URL
 * resolved once in the constructor. download() enqueues a Wi-Fi-only request, then polls the
 * download row and maps its status column to one of five reusable TaskStatus objects held in
 * statusMap. On each poll the current status reacts and byte counts are copied into the shared
 * CloudRestoreTask. Polling stops when the status stops downloading, the task is cancelled, the
 * row fails or the thread is interrupted.
 */
package com.miui.cloudbackup.task;

import android.app.DownloadManager;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.text.TextUtils;
import android.util.SparseArray;

import com.miui.cloudbackup.manager.Metadata;
import com.miui.cloudbackup.market.CloudMarketHelper;
import com.miui.cloudbackup.utils.CloudConstants;
import com.miui.cloudbackup.utils.PrefUtils;

import miui.cloud.common.XLogger;

public class ThunderDownloadTask {
    private static final String TAG = "ThunderDownloadTask";
    private CloudRestoreTask mCloudRestoreTask;
    private Metadata.App mApp;
    private String mDownloadUrl;
    private long mApkEnqueueId;
    private DownloadManager mDownloadManager;
    private TaskStatus mTaskStatus;
    /**
     * Keyed by DownloadManager STATUS_* constants; the same instances are returned on every poll,
     * so they keep no per-poll state.
     */
    private SparseArray<TaskStatus> statusMap;

    public ThunderDownloadTask(CloudRestoreTask cloudRestoreTask, Metadata.App app) {
        mCloudRestoreTask = cloudRestoreTask;
        mDownloadManager = (DownloadManager) mCloudRestoreTask.mContext.getSystemService(Context.DOWNLOAD_SERVICE);
        mCloudRestoreTask = cloudRestoreTask;
        mApp = app;
        // The URL lookup may call the market, and it must finish before download(), which treats a
        // null or empty URL as failure.
        setDownloadUrl();
        initStatusMap();
    }

    private void initStatusMap() {
        statusMap = new SparseArray<>();
        statusMap.append(DownloadManager.STATUS_PENDING, new Pending());
        statusMap.append(DownloadManager.STATUS_RUNNING, new Running());
        statusMap.append(DownloadManager.STATUS_PAUSED, new Paused());
        statusMap.append(DownloadManager.STATUS_SUCCESSFUL, new Successful());
        statusMap.append(DownloadManager.STATUS_FAILED, new Failed());
    }

    /**
     * A market URL saved in the metadata wins; otherwise the market is asked for the backed-up
     * version by package and APK MD5, and for the latest version when that yields null.
     */
    private void setDownloadUrl() {
        if (mApp.appDesc.marketUrl != null) {
            mDownloadUrl = mApp.appDesc.marketUrl;
        } else {
            try {
                mDownloadUrl = getMarketUrl(true);
                if (mDownloadUrl == null) {
                    mDownloadUrl = getMarketUrl(false);
                    assert !TextUtils.isEmpty(mDownloadUrl);
                }
            } catch (InterruptedException e) {
                XLogger.loge("Interrupted Exception when get market url", e);
                // Restoring the interrupt flag lets download() see it through Thread.interrupted()
                // and throw, instead of reporting -10004 for the missing URL.
                Thread.currentThread().interrupt();
            }
        }
    }

    /**
     * Returns 0 once the status stops downloading, -10001 when cancelled and -10004 on failure or
     * when no market URL was found. On interrupt the download entry is removed and the exception
     * rethrown.
     */
    public int download() throws InterruptedException {
        // Thread.interrupted() also clears the flag, so the interrupt is carried on by the thrown
        // exception.
        if (mDownloadUrl == null && Thread.interrupted()) {
            throw new InterruptedException();
        }
        if (TextUtils.isEmpty(mDownloadUrl)) {
            return -10004;
        }
        initDownloadTask();
        Cursor cursor = getCursor(mApkEnqueueId);
        // The status is read once right after enqueue so the loop has a state to test; this read
        // expects the query to return a row.
        setTaskStatus(cursor);
        closeCursor(cursor);
        // Progress for this APK starts again from zero bytes.
        mCloudRestoreTask.transLen = 0;

        while (mTaskStatus.isDownloading()) {
            if (mCloudRestoreTask.cancelTask()) {
                XLogger.logv(mApp.appDesc.pkgName + " download apk from market cancelled");
                // Removing the entry stops the DownloadManager download and deletes its file.
                mDownloadManager.remove(mApkEnqueueId);
                return -10001;
            }
            try {
                waitCondition();
                cursor = getCursor(mApkEnqueueId);
                if (taskExists(cursor)) {
                    setTaskStatus(cursor);
                    // A failed row ends the download at once: Failed.handleStatus updates the
                    // restore state and removes the entry, then -10004 is returned.
                    if (mTaskStatus instanceof Failed) {
                        mTaskStatus.handleStatus(mCloudRestoreTask.mContext);
                        return -10004;
                    }
                    // handleStatus runs before updateDownloadProgress, so Successful.handleStatus
                    // adds the transLen read on the previous poll to hadTransLen.
                    handleTaskStatus(cursor);
                    mCloudRestoreTask.updateProgress();
                } else {
                    // With no row for the id, the restore for this package is cancelled;
                    // mTaskStatus keeps its last value, so the loop runs again.
                    CloudTaskManager.getInstance().cancelRestoreTask(mApp.appDesc.pkgName);
                }
            } catch (InterruptedException e) {
                XLogger.logv("interrupted in downloadApkFromMarket: " + mApp.appDesc.pkgName);
                mDownloadManager.remove(mApkEnqueueId);
                throw e;
            } finally {
                // Runs on every exit from an iteration, including the early return and the
                // rethrow, so each poll's cursor gets closed.
                closeCursor(cursor);
            }
        }
        // Reached once a polled status is Successful, or when the first read already reports a
        // status that is not downloading.
        return 0;
    }

    private boolean taskExists(Cursor cursor) {
        return cursor != null && cursor.getCount() > 0;
    }

    /**
     * The request is limited to Wi-Fi on unmetered networks and hidden from notifications and the
     * Downloads UI; the package name goes in as its description.
     */
    private void initDownloadTask() {
        Uri downloadUri = Uri.parse(mDownloadUrl);
        DownloadManager.Request request = new DownloadManager.Request(downloadUri);
        request.setAllowedNetworkTypes(DownloadManager.Request.NETWORK_WIFI);
        request.setAllowedOverMetered(false);
        request.setDescription(mApp.appDesc.pkgName);
        request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_HIDDEN);
        request.setVisibleInDownloadsUi(false);
        // Any old APK at the destination is deleted first, so the download writes a fresh file at
        // that path.
        mCloudRestoreTask.mApkFile.delete();
        request.setDestinationUri(Uri.parse("file://" + mCloudRestoreTask.mApkFile.getAbsolutePath()));
        // This id is the handle used by every later query and remove() call.
        mApkEnqueueId = mDownloadManager.enqueue(request);
    }

    /**
     * Returns the market URL when meetBackupCondition() holds on entry, and null otherwise.
     */
    private String getMarketUrl(boolean isBackupVersion) throws InterruptedException {
        int retry = 0;
        while (retry++ < 5 && mCloudRestoreTask.mCondition.meetBackupCondition()) {
            return isBackupVersion ? CloudMarketHelper.getInstance().getBackupVerUrl(mApp.appDesc.pkgName, mApp.appDesc.apkMD5) :
                    CloudMarketHelper.getInstance().getLatestVerUrl(mApp.appDesc.pkgName);
        }
        return null;
    }

    /**
     * Accepts a null or already-closed cursor, since download() may reach this call with either.
     */
    private void closeCursor(Cursor cursor) {
        if (cursor != null && !cursor.isClosed()) {
            cursor.close();
        }
    }

    private Cursor getCursor(Long downloadId) {
        DownloadManager.Query query = new DownloadManager.Query();
        query.setFilterById(downloadId);
        return mDownloadManager.query(query);
    }

    private void handleTaskStatus(Cursor cursor) {
        mTaskStatus.handleStatus(mCloudRestoreTask.mContext);
        mTaskStatus.updateDownloadProgress(cursor);
    }

    /**
     * Moves to the one row of the id-filtered query and picks the shared state object for its
     * COLUMN_STATUS value.
     */
    private void setTaskStatus(Cursor cursor) {
        cursor.moveToFirst();
        mTaskStatus = statusMap.get(cursor.getInt(cursor.getColumnIndex(DownloadManager.COLUMN_STATUS)));
    }

    private void waitCondition() throws InterruptedException {
        mCloudRestoreTask.mCondition.meetBackupCondition();
        // Sleeps CloudConstants.SEC * 4 ms between polls; an interrupt during the sleep surfaces
        // here and download() handles it.
        Thread.sleep(CloudConstants.SEC * 4);
    }

    /**
     * The state classes are inner classes, so they can read the outer download id, app and restore
     * task; isDownloading decides whether download() keeps polling.
     */
    abstract class TaskStatus {
        protected void updateDownloadProgress(Cursor cursor) {
            cursor.moveToFirst();
            // The byte counts are read as int and copied into the shared restore task after
            // handleStatus on each poll.
            mCloudRestoreTask.transLen = cursor.getInt(cursor.getColumnIndex(DownloadManager.COLUMN_BYTES_DOWNLOADED_SO_FAR));
            mCloudRestoreTask.totalSize = cursor.getInt(cursor.getColumnIndex(DownloadManager.COLUMN_TOTAL_SIZE_BYTES));
        }

        protected abstract void handleStatus(Context context);

        protected abstract boolean isDownloading();
    }

    /**
     * Pending, Running and Paused take no action and keep the loop polling, so a paused download
     * just waits until it resumes, fails or the task is cancelled.
     */
    class Pending extends TaskStatus {
        @Override
        protected void handleStatus(Context context) {
        }

        @Override
        protected boolean isDownloading() {
            return true;
        }
    }

    class Running extends TaskStatus {
        @Override
        protected void handleStatus(Context context) {
        }

        @Override
        protected boolean isDownloading() {
            return true;
        }
    }

    class Failed extends TaskStatus {

        @Override
        public void handleStatus(Context context) {
            XLogger.logv(mApp.appDesc.pkgName + " download apk from market failed");
            // Passes state 48 to the restore task before the entry is removed.
            mCloudRestoreTask.updateState(48);
            mDownloadManager.remove(mApkEnqueueId);
        }

        @Override
        public boolean isDownloading() {
            return false;
        }
    }

    class Successful extends TaskStatus {
        @Override
        public void handleStatus(Context context) {
            XLogger.logv(mApp.appDesc.pkgName + " download apk from market finished");
            // Adds this APK's transferred bytes to the restore task's running total before the
            // loop ends.
            mCloudRestoreTask.hadTransLen += mCloudRestoreTask.transLen;
            // Clears the preference entry stored under this package name.
            PrefUtils.remove(mCloudRestoreTask.mContext, mApp.appDesc.pkgName);
        }

        @Override
        public boolean isDownloading() {
            return false;
        }
    }

    class Paused extends TaskStatus {
        @Override
        protected void handleStatus(Context context) {
        }

        @Override
        protected boolean isDownloading() {
            return true;
        }
    }
}
