/*
 * Runs a main-thread state machine that loads the app restore list for one device, then, if the
 * cached icons are not usable, clears the icon cache and downloads icons into it. Work runs as
 * AsyncTasks on a thread pool owned by each query, and every task callback posts one wakeup to
 * mHandler. The handler calls checkMoveOn, which re-reads the task states in preformMoveOn and
 * moves the stage forward until FINISHED, where mQueryResult holds the outcome. A static scheduler
 * shared by all queriers lets one querier run and keeps at most one waiting; a new query cancels
 * the running one and starts after it finishes. Callers call startQuery, wait for
 * OnQueryStateChangedListener, and then read results through the getters.
 */
package com.miui.cloudbackup.task.query;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Message;

import common.BackupFileNames;
import common.MainThreadChecker;
import common.FileUtils;
import files.DirPacker;
import utils.BackupDirectory;
import util.TaskUtils;

import com.miui.cloudbackup.server.RemoteServiceException;
import com.miui.cloudbackup.server.transport.CloudBackupNetwork;
import com.miui.cloudbackup.task.download.BaseDownloader;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import config.IconCacheManager;
import event.DownloadStatEvent;
import logging.Logger;
import stat.BackupSessionStat;
import stat.ErrorDetail;
import restoreprovider.AppRestoreInfoProvider;
import restoreinfo.AppRestoreInfo;

/**
 * 用于恢复流程中查询 App 恢复所需的信息和 icon.</p>
 * 
 * 所有用户行为必须在主线程中派发，都是非阻塞的.
 */
public class AppRestoreInfoAndIconQuerier {

    private static final String TAG = "AppRestoreInfoAndIconQuerier";

    /**
     * Shared by every querier instance, so starting a query on one instance can cancel a query
     * running on another.
     */
    private static final AppRestoreIconQueryScheduler sQueryScheduler = new AppRestoreIconQueryScheduler();

    /**
     * Created in startQueryAppRestoreInfos for each query and shared by all of that query's tasks;
     * release() shuts it down and sets it back to null when the stage reaches FINISHED.
     */
    private ThreadPoolExecutor mTaskExecutor;

    /**
     * These query parameters are set by startQuery and cleared by cancelAndResetQuery; the task
     * inner classes read them from background threads.
     */
    private Context mContext;
    private String mDeviceId;
    private CloudBackupNetwork mNetwork;
    private boolean mIsV1;
    private boolean mIsBackground;

    /**
     * Set only when the list load succeeds, and then passed into every icon-stage result.
     */
    private List<AppRestoreInfo> mAppRestoreInfoList;

    /**
     * mIconDirFile is the per-device icon directory from IconCacheManager; mIconZipFile is a
     * temporary download target used only by DownloadZipIconTask.
     */
    private File mIconDirFile;
    private File mIconZipFile;

    /**
     * Set by cancelQuery and by cancelQueryImpl when the scheduler preempts this query, and reset
     * only in startQuery; while it is true, preformMoveOn only waits for tasks to settle.
     */
    private boolean isAbort;
    /**
     * null before startQuery and after cancelAndResetQuery; preformMoveOn then ignores wakeups.
     */
    private QueryStage mCurrentStage;
    /**
     * Stays null until the stage reaches FINISHED, so the getters return null while a query is in
     * flight.
     */
    private QueryResult mQueryResult;
    private OnQueryStateChangedListener mListener;

    /** 加载 AppRestoreInfo 的任务 */
    private AppRestoreInfoLoadTask mAppRestoreInfosTask;
    /** 准备 icon，删除旧的 icon 文件等 */
    private AppRestoreIconPrepareTask mPrepareIconTask;
    /** 下载 icon 的任务，可能有多个 */
    private List<AsyncTask> mQueryIconTaskList;

    /**
     * Bound to the looper of the constructing thread, which checkRunInMainThread forces to be the
     * main thread, so every state change runs on the main thread.
     */
    private final Handler mHandler;

    public AppRestoreInfoAndIconQuerier() {
        checkRunInMainThread();

        mHandler = new Handler(new Handler.Callback() {

            @Override
            public boolean handleMessage(Message msg) {
                // The message carries no data; each wakeup only re-evaluates the state from the
                // task objects.
                checkMoveOn();
                return true;
            }
        });
    }

    /**
     * Base for the prepare and download tasks: doInBackground returns null on success or the
     * caught error, and both completion and cancellation wake the querier.
     */
    private abstract class QueryTask extends AsyncTask<Void, Void, Throwable> implements ErrorInfoCatcher {
        private Throwable mErrorInfo;

        @Override
        public Throwable getErrorInfo() {
            return mErrorInfo;
        }

        @Override
        protected void onCancelled() {
            super.onCancelled();

            // AsyncTask calls onCancelled instead of onPostExecute for a cancelled task, so
            // mErrorInfo stays null; preformMoveOn checks isCancelled before it checks the error.
            notifyQuerier();
        }

        @Override
        protected void onPostExecute(Throwable result) {
            super.onPostExecute(result);

            // The error is stored before the wakeup is posted, so preformMoveOn sees it when the
            // message is handled.
            mErrorInfo = result;
            notifyQuerier();
        }

        private void notifyQuerier() {
            // Removing any pending message before sending a new one merges wakeups: if three tasks
            // finish before the main loop handles the queue, one checkMoveOn runs, and that is
            // enough because the state is recomputed from all tasks.
            mHandler.removeMessages(MESSAGE_WHAT);
            mHandler.sendEmptyMessage(MESSAGE_WHAT);
        }
    }

    private interface ErrorInfoCatcher {
        Throwable getErrorInfo();
    }

    /**
     * Clears the old icon state before a download: deletes the temporary zip, removes the device's
     * cached icon directory, then recreates and prepares an empty one; any IOException is returned
     * and ends the query with an icon-fail result.
     */
    private class AppRestoreIconPrepareTask extends QueryTask {

        @Override
        protected Throwable doInBackground(Void... params) {
            try {
                FileUtils.delete(mIconZipFile);
                IconCacheManager.getInstance().removeIconDir(mDeviceId);
                mIconDirFile.mkdirs();
                IconCacheManager.getInstance().prepareIconDir(mIconDirFile);
            } catch (IOException e) {
                Logger.warn(TAG, "prepare failed ", e);
                return e;
            }
            return null;
        }
    }

    /**
     * Separate from QueryTask because its outcome is a QueryResult rather than a Throwable;
     * preformMoveOn reads the result field once the task is done.
     */
    private class AppRestoreInfoLoadTask extends AsyncTask<Void, Void, QueryResult> {

        private QueryResult result;

        @Override
        protected QueryResult doInBackground(Void... params) {
            // This local shadows the field; only onPostExecute copies it into this.result.
            QueryResult result;

            try {
                // The load can block on the network; cancel(true) interrupts the worker, and the
                // InterruptedException below turns that into a cancel result.
                List<AppRestoreInfo> restoreInfoList = AppRestoreInfoProvider.loadAppRestoreInfos(mContext, mIsBackground, mDeviceId, mIsV1, mNetwork);
                result = new QueryAppRestoreInfosSuccessResult(restoreInfoList);
            } catch (InterruptedException e) {
                result = new QueryAppRestoreInfosCancelResult();
            } catch (RemoteServiceException | CloudBackupNetwork.NetworkNotAvailableException e) {
                // Remote and network errors become a fail result that keeps the exception; other
                // exceptions are not caught here.
                result = new QueryAppRestoreInfosFailResult(e);
            }

            return result;
        }

        /**
         * Runs on the main thread, like preformMoveOn, which reads result, so no locking is
         * needed. A cancelled load leaves result null and wakes the querier from onCancelled.
         */
        @Override
        protected void onCancelled() {
            super.onCancelled();

            notifyQuerier();
        }
        @Override
        protected void onPostExecute(QueryResult result) {
            super.onPostExecute(result);

            // Every path of doInBackground that returns assigns result, so getClass is not called
            // on null here.
            Logger.info(TAG, "AppRestoreInfoLoadTask done: queryResult = " + result.getClass().getSimpleName());
            this.result = result;
            notifyQuerier();
        }

        private void notifyQuerier() {
            mHandler.removeMessages(MESSAGE_WHAT);
            mHandler.sendEmptyMessage(MESSAGE_WHAT);
        }
    }

    /**
     * Used when mIsV1 is true: one task per app, each writing a single icon file, named from the
     * package name, into mIconDirFile.
     */
    private class DownloadPngIconTask extends QueryTask {

        private AppRestoreInfo mAppRestoreInfo;
        /**
         * Shadows the outer flag with the value captured when startQueryIcons created the task.
         */
        private boolean mIsBackground;

        public DownloadPngIconTask(AppRestoreInfo appRestoreInfo, boolean isBackground) {
            mAppRestoreInfo = appRestoreInfo;
            mIsBackground = isBackground;
        }

        @Override
        protected Throwable doInBackground(Void... params) {
            String targetAppPkgName = mAppRestoreInfo.appInfo.packageInfo.packageName;

            Logger.info(TAG, "DownloadPngIconTask: start query " + targetAppPkgName);

            Throwable errorInfo = null;

            File targetIconFile = new File(mIconDirFile, BackupFileNames.getIconFileName(targetAppPkgName));

            try {
                BaseDownloader downloader = BaseDownloader.createIconDownloader(mAppRestoreInfo);
                downloader.syncDownload(mContext, mNetwork, null, targetIconFile, false, mIsBackground);
            } catch (BaseDownloader.CreateDownloaderFailedException | BaseDownloader.TransferException | InterruptedException | CloudBackupNetwork.NetworkNotAvailableException e) {
                errorInfo = e;
            } catch (IllegalArgumentException e) {
                errorInfo = e;
                DownloadStatEvent.UNKNOWN_DOWNLOAD_PROVIDER.report(BackupSessionStat.RERESTORE_ICON_QUERIER_PNG_ICON, ErrorDetail.UNKNOWN, e.getMessage());
            } finally {

                // On any caught error the possibly half-written icon file is deleted; if deletion
                // fails this is only logged and the original error is still returned.
                if (errorInfo != null) {
                    try {
                        FileUtils.delete(targetIconFile);
                    } catch (IOException ioException) {
                        Logger.warn(TAG, "remove file " + targetIconFile + " failed: " + ioException);
                    }
                }
            }

            Logger.info(TAG, "DownloadPngIconTask: query done " + targetAppPkgName +
                    ((errorInfo != null) ? " - error = " + errorInfo : ""));

            // For PNG tasks preformMoveOn reads neither this value nor isCancelled, so an app
            // whose icon failed just has no file, and the query still ends with an icon-success
            // result.
            return errorInfo;
        }
    }

    /**
     * Used when mIsV1 is false: a single task downloads the entry whose package is the icons
     * package through the APK downloader into the temp zip, then unpacks it into mIconDirFile.
     */
    private class DownloadZipIconTask extends QueryTask {

        private AppRestoreInfo mAppRestoreInfo;
        private boolean mIsBackground;

        public DownloadZipIconTask(AppRestoreInfo appRestoreInfo, boolean isBackground) {
            mAppRestoreInfo = appRestoreInfo;
            mIsBackground = isBackground;
        }

        @Override
        protected Throwable doInBackground(Void... params) {
            Logger.info(TAG, "DownloadZipIconTask: start query");

            Throwable errorInfo = null;

            try {
                BaseDownloader downloader = BaseDownloader.createApkDownloader(mAppRestoreInfo);
                downloader.syncDownload(mContext, mNetwork, null, mIconZipFile, false, mIsBackground);

                // Unpacking runs only after the download returns, and an IOException from unzip is
                // handled like a download failure.
                DirPacker.unzip(mIconZipFile, mIconDirFile);
            } catch(BaseDownloader.CreateDownloaderFailedException | BaseDownloader.TransferException | InterruptedException | CloudBackupNetwork.NetworkNotAvailableException | IOException e) {
                errorInfo = e;
            } catch (IllegalArgumentException e) {
                errorInfo = e;
                DownloadStatEvent.UNKNOWN_DOWNLOAD_PROVIDER.report(BackupSessionStat.RESTORE_ICON_QUERIER_ZIP_ICON, ErrorDetail.UNKNOWN, e.getMessage());
            } finally {
                // On error the whole icon directory is cleared and the zip deleted, so no partly
                // unpacked icon set remains; removeIconDirIfNeeded later removes the device's
                // directory as well.
                if (errorInfo != null) {
                    try {
                        FileUtils.clearDir(mIconDirFile);
                        FileUtils.delete(mIconZipFile);
                    } catch (IOException ioException) {
                        Logger.warn(TAG, "clear dir " + mIconDirFile + " or remove file " + mIconZipFile + " failed: " + ioException);
                    }
                }
            }

            Logger.info(TAG, "DownloadZipIconTask: query done"
                    + ((errorInfo != null) ? " - error = " + errorInfo : ""));

            return errorInfo;
        }
    }

    /**
     * The only message type; it is used just to coalesce wakeups in removeMessages.
     */
    private static final int MESSAGE_WHAT = 0;
    private static void checkRunInMainThread() {
        MainThreadChecker.checkMainThread("AppRestoreInfoAndIconQuerier must be called in main thread");
    }

    /**
     * Holds one running querier and at most one waiting querier; the fields are unsynchronized, so
     * every public method checks for the main thread.
     */
    private static class AppRestoreIconQueryScheduler {

        private AppRestoreInfoAndIconQuerier mCurrentQuerier;
        private AppRestoreInfoAndIconQuerier mWaitingQuerier;

        private void checkRunInMainThread() {
            MainThreadChecker.checkMainThread("AppRestoreIconQueryScheduler must be called in main thread");
        }

        /**
         * mCurrentQuerier is set before the querier runs, so its preformMoveOn, now in PENDING,
         * finds itself current and starts loading at once.
         */
        private void startExec(AppRestoreInfoAndIconQuerier querier) {
            mCurrentQuerier = querier;
            mCurrentQuerier.startExec();
        }

        public AppRestoreInfoAndIconQuerier getCurrentQuerier() {
            checkRunInMainThread();
            return mCurrentQuerier;
        }

        public boolean isQuerierWaittingOrRunning(AppRestoreInfoAndIconQuerier querier) {
            checkRunInMainThread();
            return mCurrentQuerier == querier || mWaitingQuerier == querier;
        }

        /**
         * Only the running querier can free the slot; a waiting querier is promoted and started
         * synchronously, inside the finishing querier's checkMoveOn.
         */
        public void release(AppRestoreInfoAndIconQuerier querier) {
            checkRunInMainThread();
            if (mCurrentQuerier != querier) {
                return;
            }
            mCurrentQuerier = null;

            if (mWaitingQuerier != null) {
                startExec(mWaitingQuerier);
                mWaitingQuerier = null;
            }
        }

        /**
         * A waiting querier is simply dropped, but a running one is only asked to cancel; its slot
         * stays taken until it reaches FINISHED and calls release.
         */
        public void cancel(AppRestoreInfoAndIconQuerier querier) {
            checkRunInMainThread();
            if (mWaitingQuerier == querier) {
                mWaitingQuerier = null;
            } else if (mCurrentQuerier == querier) {
                querier.cancelQueryImpl();
            }
        }

        /**
         * Preemption: the running querier is cancelled and the new one waits until release
         * promotes it. A querier that was already waiting is replaced by the new one.
         */
        public void schedule(AppRestoreInfoAndIconQuerier querier) {
            checkRunInMainThread();

            Logger.info(TAG, "schedule querier: " + mCurrentQuerier + " -> " + querier);
            if (mCurrentQuerier != null) {
                mCurrentQuerier.cancelQueryImpl();

                mWaitingQuerier = querier;
            } else {
                startExec(querier);
            }
        }

    }

    /**
     * Forward order is INIT, PENDING, QUERY_APP_RESTORE_INFOS, PREPARE_ICON, QUERY_ICONS,
     * FINISHED; every working stage can jump straight to FINISHED.
     */
    private static enum QueryStage {
        INIT,
        PENDING,
        QUERY_APP_RESTORE_INFOS,
        PREPARE_ICON,
        QUERY_ICONS,
        FINISHED,
    }

    /**
     * Marker base class; callers tell outcomes apart with instanceof, as the getters below do.
     */
    @SuppressWarnings("WeakerAccess")
    public static abstract class QueryResult {
    }

    /**
     * Only an intermediate value from the load task: preformMoveOn unwraps its list and never
     * stores it as mQueryResult.
     */
    private static class QueryAppRestoreInfosSuccessResult extends QueryResult {
        public final List<AppRestoreInfo> appRestoreInfos;
        public QueryAppRestoreInfosSuccessResult(List<AppRestoreInfo> appRestoreInfos) {
            this.appRestoreInfos = appRestoreInfos;
        }
    }

    /**
     * The list load failed; error is the RemoteServiceException or NetworkNotAvailableException
     * caught in AppRestoreInfoLoadTask.
     */
    public static class QueryAppRestoreInfosFailResult extends QueryResult {
        public final Throwable error;
        public QueryAppRestoreInfosFailResult(Throwable error) {
            this.error = error;
        }

    }

    /**
     * The query was cancelled before the list was available.
     */
    public static class QueryAppRestoreInfosCancelResult extends QueryResult {
    }

    /**
     * The list loaded, but preparing the icon directory or downloading the icon zip failed.
     */
    public static class QueryAppRestoreInfosSuccessButIconFailResult extends QueryResult {
        public final List<AppRestoreInfo> appRestoreInfos;
        public final Throwable error;
        public QueryAppRestoreInfosSuccessButIconFailResult(List<AppRestoreInfo> appRestoreInfos, Throwable error) {
            this.appRestoreInfos = appRestoreInfos;
            this.error = error;
        }
    }

    /**
     * The list loaded, but the icon stage was cancelled or no icon task could be created.
     */
    public static class QueryAppRestoreInfosSuccessButIconCancelResult extends QueryResult {
        public final List<AppRestoreInfo> appRestoreInfos;
        public QueryAppRestoreInfosSuccessButIconCancelResult(List<AppRestoreInfo> appRestoreInfos) {
            this.appRestoreInfos = appRestoreInfos;
        }
    }

    /**
     * iconDir is either the still-valid cached directory or the directory returned by
     * completeIconDir after a download.
     */
    public static class QueryAppRestoreInfosAndIconSuccessResult extends QueryResult {
        public final List<AppRestoreInfo> appRestoreInfos;
        public final File iconDir;
        public QueryAppRestoreInfosAndIconSuccessResult(List<AppRestoreInfo> appRestoreInfos, File iconDir) {
            this.appRestoreInfos = appRestoreInfos;
            this.iconDir = iconDir;
        }
    }

    /**
     * Only requests cancellation: cancel(true) interrupts running workers, and the stage moves to
     * FINISHED later, from a task callback or from cancelQuery.
     */
    private void cancelQueryImpl() {
        isAbort = true;

        if (mAppRestoreInfosTask != null) {
            mAppRestoreInfosTask.cancel(true);
        }

        if (mPrepareIconTask != null) {
            mPrepareIconTask.cancel(true);
        }

        if (mQueryIconTaskList != null) {
            for (AsyncTask task : mQueryIconTaskList) {
                task.cancel(true);
            }
        }
    }

    /**
     * Collects every task started so far; what counts as cancelled is decided by
     * TaskUtils.areAllTasksCanceled.
     */
    private boolean isAllTasksCanceled() {
        List<AsyncTask> tasks = new ArrayList<>();

        if (mAppRestoreInfosTask != null) {
            tasks.add(mAppRestoreInfosTask);
        }

        if (mPrepareIconTask != null) {
            tasks.add(mPrepareIconTask);
        }

        if (mQueryIconTaskList != null) {
            tasks.addAll(mQueryIconTaskList);
        }

        return TaskUtils.areAllTasksCanceled(tasks);
    }

    /**
     * Uses the same set of tasks as isAllTasksCanceled; the abort path needs both to be true
     * before it finishes.
     */
    private boolean isAllTasksDone() {
        List<AsyncTask> tasks = new ArrayList<>();

        if (mAppRestoreInfosTask != null) {
            tasks.add(mAppRestoreInfosTask);
        }

        if (mPrepareIconTask != null) {
            tasks.add(mPrepareIconTask);
        }

        if (mQueryIconTaskList != null) {
            tasks.addAll(mQueryIconTaskList);
        }

        return TaskUtils.areAllTasksDone(tasks);
    }

    /**
     * Wraps preformMoveOn and acts only when the stage changed, so repeated wakeups with no
     * progress stay silent.
     */
    private void checkMoveOn() {
        QueryStage lastStage = mCurrentStage;
        preformMoveOn();
        QueryStage nextStage = mCurrentStage;

        if (lastStage != nextStage) {
            Logger.debug(TAG, "query stage from " + lastStage + " to " + nextStage);

            if (QueryStage.FINISHED == nextStage) {
                // The order matters: the scheduler slot is freed first, which may start a waiting
                // querier; then this query's tasks and executor are dropped; the icon cleanup last
                // reads the mQueryResult set by preformMoveOn.
                sQueryScheduler.release(this);
                release();
                removeIconDirIfNeeded();
            }

            if (mListener != null) {
                mListener.onQueryStateChanged();
            }
        }
    }

    private void preformMoveOn() {
        // Stage null means never started or reset; wakeups from tasks still running are ignored.
        if (mCurrentStage == null) {

            return;
        }
        Logger.info(TAG, "preformMoveOn : stage = " + mCurrentStage.name() + ", abort = " + isAbort);
        if (QueryStage.FINISHED == mCurrentStage) {

            return;
        }

        // While aborting, no stage advances. The querier finishes only once every started task
        // reports cancelled and has stopped running. From PREPARE_ICON or QUERY_ICONS the list was
        // already loaded, so the cancel result keeps it.
        if (isAbort) {
            if (isAllTasksCanceled() && isAllTasksDone()) {
                // Example: a cancel that lands during QUERY_ICONS yields
                // QueryAppRestoreInfosSuccessButIconCancelResult with the loaded list; during
                // PENDING or QUERY_APP_RESTORE_INFOS it yields QueryAppRestoreInfosCancelResult.
                boolean isListCanceled = mCurrentStage == QueryStage.PREPARE_ICON || mCurrentStage == QueryStage.QUERY_ICONS;
                mCurrentStage = QueryStage.FINISHED;

                if (isListCanceled) {
                    mQueryResult = new QueryAppRestoreInfosSuccessButIconCancelResult(mAppRestoreInfoList);
                } else {
                    mQueryResult = new QueryAppRestoreInfosCancelResult();
                }
            }

            return;
        }

        if (QueryStage.INIT == mCurrentStage) {
            // 开始查询

            mCurrentStage = QueryStage.PENDING;
            // PENDING is set before schedule because schedule can call startExec synchronously and
            // re-enter preformMoveOn. Trace with no other querier: INIT becomes PENDING, the
            // nested call moves it to QUERY_APP_RESTORE_INFOS and starts the load, and the outer
            // call returns.
            sQueryScheduler.schedule(this);
            return;
        }

        if (QueryStage.PENDING == mCurrentStage) {
            // A waiting querier stays here until the scheduler's release calls startExec on it.
            if (sQueryScheduler.getCurrentQuerier() == this) {
                // 开始查询

                mCurrentStage = QueryStage.QUERY_APP_RESTORE_INFOS;
                startQueryAppRestoreInfos();
            }

            return;
        }

        if (QueryStage.QUERY_APP_RESTORE_INFOS == mCurrentStage) {
            if (TaskUtils.isTaskDone(mAppRestoreInfosTask)) {
                QueryResult queryResult = mAppRestoreInfosTask.result;

                if (queryResult instanceof QueryAppRestoreInfosSuccessResult) {
                    mAppRestoreInfoList = ((QueryAppRestoreInfosSuccessResult) queryResult).appRestoreInfos;

                    // IconCacheManager decides from the device id and the new list whether the
                    // cached icons can be reused.
                    boolean needDownloadIcon = IconCacheManager.getInstance().needDownloadIcons(mDeviceId, mAppRestoreInfoList);

                    if (needDownloadIcon) {
                        // 准备下载 icon

                        mCurrentStage = QueryStage.PREPARE_ICON;
                        startPrepare();
                    } else {
                        // 旧的 icon 可用
                        // 完成

                        mCurrentStage = QueryStage.FINISHED;
                        // Cached icons are reused, so no prepare or download task runs and no
                        // executor work remains.
                        File iconDir = IconCacheManager.getInstance().getValidIconDir(mDeviceId);
                        mQueryResult = new QueryAppRestoreInfosAndIconSuccessResult(mAppRestoreInfoList, iconDir);
                    }
                } else {
                    // 下载 list 失败或取消

                    mCurrentStage = QueryStage.FINISHED;
                    // A fail or cancel result from the load task becomes the final result as it
                    // is.
                    mQueryResult = queryResult;
                }
            }

            return;
        }

        if (QueryStage.PREPARE_ICON == mCurrentStage) {
            if (TaskUtils.isTaskDone(mPrepareIconTask)) {
                // Cancellation is checked first because a cancelled task never stores an error.
                if (mPrepareIconTask.isCancelled()) {
                    // 完成

                    mCurrentStage = QueryStage.FINISHED;
                    mQueryResult = new QueryAppRestoreInfosSuccessButIconCancelResult(mAppRestoreInfoList);

                } else if (mPrepareIconTask.getErrorInfo() != null) {
                    // 完成

                    mCurrentStage = QueryStage.FINISHED;
                    mQueryResult = new QueryAppRestoreInfosSuccessButIconFailResult(mAppRestoreInfoList, mPrepareIconTask.getErrorInfo());
                } else {
                    // 准备完毕，开始下载 icon

                    mCurrentStage = QueryStage.QUERY_ICONS;
                    // Returns false when no icon task was created, for example a non-V1 list
                    // without the icons package; that ends as an icon-cancel result, and
                    // removeIconDirIfNeeded then deletes the freshly prepared directory.
                    boolean isIconsQueryStarted = startQueryIcons();

                    if (!isIconsQueryStarted) {
                        // 完成

                        mCurrentStage = QueryStage.FINISHED;
                        mQueryResult = new QueryAppRestoreInfosSuccessButIconCancelResult(mAppRestoreInfoList);
                    }
                }
            }

            return;
        }

        if (QueryStage.QUERY_ICONS == mCurrentStage) {
            // Until every icon task is done, each wakeup only notifies the listener, which gives
            // per-icon progress without a stage change.
            if (TaskUtils.areAllTasksDone(mQueryIconTaskList)) {
                // 完成

                mCurrentStage = QueryStage.FINISHED;

                // The list is non-empty because QUERY_ICONS is kept only when startQueryIcons
                // returned true; in the zip path it holds exactly one task.
                QueryTask task = (QueryTask) mQueryIconTaskList.get(0);
                if (task instanceof DownloadZipIconTask) {
                    if (task.getErrorInfo() == null) {
                        // 下载完成

                        mQueryResult = new QueryAppRestoreInfosAndIconSuccessResult(mAppRestoreInfoList, IconCacheManager.getInstance().completeIconDir(mIconDirFile));
                    } else {
                        // 下载失败

                        mQueryResult = new QueryAppRestoreInfosSuccessButIconFailResult(mAppRestoreInfoList, task.getErrorInfo());
                    }
                } else {
                    // PNG path: the query counts as successful whatever the individual downloads
                    // returned.
                    mQueryResult = new QueryAppRestoreInfosAndIconSuccessResult(mAppRestoreInfoList, IconCacheManager.getInstance().completeIconDir(mIconDirFile));
                }
            } else {
                if (mListener != null) {
                    mListener.onQueryStateChanged();
                }
            }

            return;
        }

        // Reached only if a new non-null stage is added without a branch above.
        throw new IllegalStateException("should not reach here");
    }

    /**
     * Removes the device's icon directory after a cancelled or failed icon stage so that a partial
     * set is not reused; list-level fail or cancel results leave it untouched.
     */
    private void removeIconDirIfNeeded() {
        if (mQueryResult instanceof QueryAppRestoreInfosSuccessButIconCancelResult
                || mQueryResult instanceof QueryAppRestoreInfosSuccessButIconFailResult) {

            IconCacheManager.getInstance().removeIconDir(mDeviceId);
        }
    }

    /**
     * Drops the task references so that later cancel or done checks do not see finished tasks;
     * shutdown stops the executor from accepting new tasks and lets the pool threads end.
     */
    private void release() {
        mAppRestoreInfosTask = null;
        mPrepareIconTask = null;
        mQueryIconTaskList = null;

        if (mTaskExecutor != null) {
            mTaskExecutor.shutdown();
            mTaskExecutor = null;
        }
    }


    /**
     * Called by the scheduler once this querier is current; it runs the state machine directly
     * instead of posting a wakeup.
     */
    private void startExec() {
        preformMoveOn();
    }

    private void startQueryAppRestoreInfos() {
        // Five fixed threads with an unbounded queue; allowCoreThreadTimeOut lets even these
        // threads end after 60 seconds idle. Example: 12 V1 apps give 12 PNG tasks, 5 run and 7
        // wait in the queue.
        mTaskExecutor = new ThreadPoolExecutor(5, 5, 60, TimeUnit.SECONDS, new LinkedBlockingQueue<Runnable>());
        mTaskExecutor.allowCoreThreadTimeOut(true);

        mAppRestoreInfosTask = new AppRestoreInfoLoadTask();
        mAppRestoreInfosTask.executeOnExecutor(mTaskExecutor);
    }

    private void startPrepare() {
        mPrepareIconTask = new AppRestoreIconPrepareTask();
        mPrepareIconTask.executeOnExecutor(mTaskExecutor);
    }

    private boolean startQueryIcons() {
        mQueryIconTaskList = new ArrayList<>();

        // V1 gets one PNG task per app; otherwise the loop stops at the first icons-package entry,
        // so at most one zip task exists.
        for (AppRestoreInfo appRestoreInfo : mAppRestoreInfoList) {
            if (mIsV1) {
                mQueryIconTaskList.add(new DownloadPngIconTask(appRestoreInfo, mIsBackground));
            } else {
                String packageName = appRestoreInfo.appInfo.packageInfo.packageName;

                if ("com.miui.cloudbackup.icons".equals(packageName)) {
                    mQueryIconTaskList.add(new DownloadZipIconTask(appRestoreInfo, mIsBackground));

                    break;
                }
            }
        }

        // All tasks are in the list before any starts, and their callbacks run later on this same
        // main thread, so the list is complete whenever preformMoveOn reads it.
        for (AsyncTask task : mQueryIconTaskList) {
            // The cast passes a null Void array as the varargs parameter itself instead of
            // wrapping null in a one-element array.
            task.executeOnExecutor(mTaskExecutor, (Void[]) null);
        }

        return !mQueryIconTaskList.isEmpty();
    }

    /**
     * Cancels, then drops any queued wakeup and clears every parameter and the stage; with the
     * stage null, callbacks from tasks that are still running are ignored.
     */
    public void cancelAndResetQuery() {
        cancelQuery();
        mHandler.removeMessages(MESSAGE_WHAT);

        setListener(null);
        mQueryResult = null;
        mContext = null;
        mDeviceId = null;
        mIsV1 = false;
        mIsBackground = false;
        mNetwork = null;
        mIconDirFile = null;
        mIconZipFile = null;
        mCurrentStage = null;
    }

    public void cancelQuery() {
        checkRunInMainThread();

        isAbort = true;
        // Clears this querier's place with the scheduler; a querier waiting behind it keeps its
        // place.
        if (sQueryScheduler.isQuerierWaittingOrRunning(this)) {
            sQueryScheduler.cancel(this);
        }
        // Runs the state machine at once: if all started tasks have already settled, the query
        // finishes in this call; otherwise the last task callback finishes it.
        checkMoveOn();
    }

    /**
     * @return {@link com.miui.cloudbackup.task.query.AppRestoreInfoAndIconQuerier.QueryAppRestoreInfosSuccessResult}
     * 或 {@link com.miui.cloudbackup.task.query.AppRestoreInfoAndIconQuerier.QueryAppRestoreInfosSuccessButIconFailResult}
     * 或 {@link com.miui.cloudbackup.task.query.AppRestoreInfoAndIconQuerier.QueryAppRestoreInfosSuccessButIconCancelResult}
     * 或 {@link com.miui.cloudbackup.task.query.AppRestoreInfoAndIconQuerier.QueryAppRestoreInfosAndIconSuccessResult}
     * 时返回 App 恢复信息列表，否则返回 null.
     */
    public List<AppRestoreInfo> getAppRestoreInfoList() {
        checkRunInMainThread();

        QueryResult result = mQueryResult;
        if (result instanceof QueryAppRestoreInfosSuccessResult) {
            return ((QueryAppRestoreInfosSuccessResult) result).appRestoreInfos;
        } else if (result instanceof QueryAppRestoreInfosSuccessButIconCancelResult) {
            return ((QueryAppRestoreInfosSuccessButIconCancelResult) result).appRestoreInfos;
        } else if (result instanceof QueryAppRestoreInfosSuccessButIconFailResult) {
            return ((QueryAppRestoreInfosSuccessButIconFailResult) result).appRestoreInfos;
        } else if (result instanceof QueryAppRestoreInfosAndIconSuccessResult) {
            return ((QueryAppRestoreInfosAndIconSuccessResult) result).appRestoreInfos;
        }

        return null;
    }

    /**
     * Non-null only after a full success, either with reused cached icons or with a completed
     * download.
     */
    public File getIconDir() {
        checkRunInMainThread();

        QueryResult result = mQueryResult;
        if (result instanceof QueryAppRestoreInfosAndIconSuccessResult) {

            return ((QueryAppRestoreInfosAndIconSuccessResult) result).iconDir;
        }

        return null;
    }

    public QueryResult getQueryResult() {
        checkRunInMainThread();
        return mQueryResult;
    }

    /**
     * Tracks the scheduler slot, not the stage: it stays true from scheduling until FINISHED
     * releases the slot, including the time spent waiting behind another querier.
     */
    public boolean isQuerying() {
        checkRunInMainThread();
        return sQueryScheduler.isQuerierWaittingOrRunning(this);
    }

    public void setListener(OnQueryStateChangedListener listener) {
        checkRunInMainThread();
        mListener = listener;
    }

    /**
     * Precondition: any earlier query on this instance has finished or been dropped from the
     * scheduler, or this throws.
     */
    public void startQuery(Context context, String deviceId, boolean isV1, boolean isBackground) {
        checkRunInMainThread();

        if (sQueryScheduler.isQuerierWaittingOrRunning(this)) {
            throw new IllegalStateException("Query task is running.");
        }

        // Only the application context is kept, because it outlives the background tasks that use
        // it.
        mContext = context.getApplicationContext();
        mDeviceId = deviceId;
        mIsV1 = isV1;
        mIsBackground = isBackground;
        mNetwork = CloudBackupNetwork.createAnyNetwork(mContext);
        mIconDirFile = IconCacheManager.getInstance().getIconDirFile(deviceId);
        mIconZipFile = new File(BackupDirectory.getTempDir(context), BackupFileNames.getFileName("order_icons"));
        isAbort = false;
        mCurrentStage = QueryStage.INIT;
        // Runs INIT synchronously: this either starts loading at once or cancels the running
        // querier and waits; the listener hears about the first stage change from this call.
        checkMoveOn();
    }

}
