/*
 * Downloads the icons of apps being restored into a per-package cache directory, driven by a
 * main-thread state machine that moves INIT, PENDING, PREPARE, QUERY_ICONS, then FINISHED. Every
 * advance goes through checkMoveOn: startQuery and cancelQuery call it directly, and each worker
 * AsyncTask posts message 0 to mHandler when it ends, which calls it again. A static scheduler
 * runs one querier at a time, cancelling the current one and holding the newcomer until the old
 * one finishes. A prepare task empties the directory, then one zip task (V2) or one PNG task per
 * app (V1) fills it.
 */
package com.miui.cloudbackup.task.query;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Message;

import utils.BackupDirectory;
import common.BackupFileNames;
import files.DirPacker;
import common.FileUtils;
import common.MainThreadChecker;
import util.TaskUtils;

import com.miui.cloudbackup.server.transport.CloudBackupNetwork;
import com.miui.cloudbackup.task.download.BaseDownloader;

import config.IconCacheManager;

import event.DownloadStatEvent;

import logging.Logger;

import stat.BackupSessionStat;
import stat.ErrorDetail;

import restoreinfo.AppRestoreInfo;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public class RestoreIconQuerier {
    private static final String TAG = "RestoreIconQuerier";

    private interface ErrorInfoCatcher {
        Throwable getErrorInfo();
    }

    public static abstract class QueryResult {
    }

    public static class QuerySuccessResult extends QueryResult {
        public final File iconDir;

        public QuerySuccessResult(File iconDir) {
            this.iconDir = iconDir;
        }
    }

    public static class QueryFailResult extends QueryResult {
        public final Throwable error;

        public QueryFailResult(Throwable error) {
            this.error = error;
        }
    }

    public static class QueryCancelResult extends QueryResult {

    }

    private Context mContext;
    private List<AppRestoreInfo> mAppRestoreInfoList;
    /**
     * Chooses the layout: true downloads one PNG per app, false downloads a single icon zip and
     * unpacks it.
     */
    private boolean mIsV1;
    private boolean mIsBackground;
    private CloudBackupNetwork mNetwork;
    /**
     * Per-package icon directory obtained from IconCacheManager; the target of both download kinds
     * and the directory returned on success.
     */
    private File mIconDirFile;
    /**
     * Path built from the backup root directory and a fixed name, so the same path is computed for
     * every querier.
     */
    private File mIconZipFile;

    private QueryResult mQueryResult;
    private OnQueryStateChangedListener mListener;

    private AppRestoreIconPrepareTask mPrepareTask;
	
	/**
	 * Created in startPrepare and shut down in release, so each run gets a fresh pool.
	 */
	private ThreadPoolExecutor mTaskExecutor;

    private RestoreIconStage mCurrentStage = RestoreIconStage.INIT;
    private final Handler mHandler;

    private boolean isAbort;  //标记当前查询是否需要被取消
	
	/**
	 * Null until the prepare task succeeds; cleared again by release.
	 */
	private List<AsyncTask> mQueryIconTaskList;

    private static final AppRestoreIconQueryScheduler sQueryScheduler = new AppRestoreIconQueryScheduler();

    /**
     * Holds at most one running and one waiting querier; all methods must run on the main thread,
     * which is what keeps these two fields consistent without locks.
     */
    private static class AppRestoreIconQueryScheduler {
        private RestoreIconQuerier mCurrentQuerier;
        private RestoreIconQuerier mWaitingQuerier;

        /**
         * When the slot is busy the current querier's tasks are cancelled and this one is parked;
         * a querier already parked is replaced by it. The parked querier stays PENDING until
         * release starts it.
         */
        public void schedule(RestoreIconQuerier querier) {
            checkRunInMainThread();
            if (mCurrentQuerier != null) {
                mCurrentQuerier.cancelQueryImpl();
                mWaitingQuerier = querier;
            } else {
                startExec(querier);
            }
        }

        /**
         * A querier that is not the current one releases nothing, so a parked or replaced querier
         * can't free the slot.
         */
        public void release(RestoreIconQuerier querier) {
            checkRunInMainThread();
            if (mCurrentQuerier != querier) {
                return;
            }
            mCurrentQuerier = null;
            if (mWaitingQuerier != null) {
                // startExec sets mCurrentQuerier before the querier's preformMoveOn runs, which is
                // what lets its PENDING check see itself as current and move to PREPARE.
                startExec(mWaitingQuerier);
                mWaitingQuerier = null;
            }
        }
		
		private void startExec(RestoreIconQuerier mQuerier) {
			mCurrentQuerier = mQuerier;
			mCurrentQuerier.startExec();
		}

        public RestoreIconQuerier getCurrentQuerier() {
            checkRunInMainThread();
            return mCurrentQuerier;
        }

        public boolean isQuerierWaittingOrRunning(RestoreIconQuerier querier) {
            checkRunInMainThread();
            return mCurrentQuerier == querier || mWaitingQuerier == querier;
        }

        /**
         * A parked querier is simply dropped because it has no tasks yet; the running one has its
         * tasks cancelled, and their completion messages later drive it to FINISHED through the
         * abort branch.
         */
        public void cancel(RestoreIconQuerier querier) {
            checkRunInMainThread();
            if (mWaitingQuerier == querier) {
                mWaitingQuerier = null;
            } else if (mCurrentQuerier == querier) {
                querier.cancelQueryImpl();
            }
        }

        private void checkRunInMainThread() {
            MainThreadChecker.checkMainThread("AppRestoreIconQueryScheduler must be called in main thread");
        }
    }

    private enum RestoreIconStage {
        INIT,
        PENDING,
        PREPARE,
        QUERY_ICONS,
        FINISHED,
    }

    /**
     * cancel(true) interrupts running workers; the download tasks catch InterruptedException and
     * return it as their error.
     */
    private void cancelQueryImpl() {
        if (mPrepareTask != null) {
            mPrepareTask.cancel(true);
        }

        if (mQueryIconTaskList != null) {
            for (AsyncTask task : mQueryIconTaskList) {
                task.cancel(true);
            }
        }
    }

    /**
     * Base of every worker: records the returned Throwable and wakes the querier's handler on the
     * main thread, where AsyncTask delivers onPostExecute and onCancelled.
     */
    private abstract class QueryRestoreIconTask extends AsyncTask<Void, Void, Throwable> implements ErrorInfoCatcher {
        private Throwable mErrorInfo;

        @Override
        public Throwable getErrorInfo() {
            return mErrorInfo;
        }

        @Override
        protected void onCancelled() {
            super.onCancelled();
            notifyQuerier();
        }

        @Override
        protected void onPostExecute(Throwable throwable) {
            super.onPostExecute(throwable);
            // Stored before notifying so that preformMoveOn, which reads getErrorInfo, sees the
            // outcome.
            mErrorInfo = throwable;
            notifyQuerier();
        }

        private void notifyQuerier() {
			// Removing any pending message first folds several completions into one wake-up; that
			// is enough because checkMoveOn re-reads every task's state instead of relying on the
			// message.
			mHandler.removeMessages(0);
			mHandler.sendEmptyMessage(0);
        }
    }

    private class DownloadZipIconTask extends QueryRestoreIconTask {
        private AppRestoreInfo mAppRestoreInfo;
        private boolean mIsBackground;

        public DownloadZipIconTask(AppRestoreInfo appRestoreInfo, boolean isBackground) {
            mAppRestoreInfo = appRestoreInfo;
            mIsBackground = isBackground;
        }

        @Override
        protected Throwable doInBackground(Void... params) {
            Logger.info(TAG, "DownloadZipIconTask: start query");
            Throwable error = null;
            try {
                BaseDownloader downloader = BaseDownloader.createApkDownloader(mAppRestoreInfo);
                // The zip is downloaded to the shared zip path and then unpacked over the icon
                // directory.
                downloader.syncDownload(mContext, mNetwork, null, mIconZipFile, false, mIsBackground);
                DirPacker.unzip(mIconZipFile, mIconDirFile);
            } catch (BaseDownloader.CreateDownloaderFailedException | BaseDownloader.TransferException
                    | InterruptedException | CloudBackupNetwork.NetworkNotAvailableException | IOException e) {
                error = e;
            } catch (IllegalArgumentException illegalArgumentException) {
                // Reported as an unknown download provider before cleanup, in addition to being
                // returned as the error.
                error = illegalArgumentException;
                DownloadStatEvent.UNKNOWN_DOWNLOAD_PROVIDER.report(BackupSessionStat.RESTORE_ICON_QUERIER_ZIP_ICON, ErrorDetail.UNKNOWN, error.getMessage());
            } finally {
                // On any caught failure the whole icon directory is emptied and the zip deleted,
                // so no partial set of icons is left; a cleanup failure is only logged and the
                // original error is still returned.
                if (error != null) {
                    try {
                        FileUtils.clearDir(mIconDirFile);
                        FileUtils.delete(mIconZipFile);
                    } catch (IOException e) {
                        Logger.error(TAG, "clear dir " + mIconDirFile + " or remove file " + mIconZipFile + " failed");
                    }
                }
            }
            Logger.info(TAG, "DownloadZipIconTask: query done");
            return error;
        }
    }

    private class DownloadPngIconTask extends QueryRestoreIconTask {
        private AppRestoreInfo mAppRestoreInfo;
        private boolean mIsBackground;

        public DownloadPngIconTask(AppRestoreInfo appRestoreInfo, boolean isBackground) {
            mAppRestoreInfo = appRestoreInfo;
            mIsBackground = isBackground;
        }

        @Override
        protected Throwable doInBackground(Void... params) {
            String name = mAppRestoreInfo.appInfo.packageInfo.packageName;
            Logger.info(TAG, "DownloadPngIconTask: start query " + name);
            // Each app writes its own file inside the icon directory, so concurrent PNG tasks on
            // the five-thread pool don't share a target.
            File iconFile = new File(mIconDirFile, BackupFileNames.getIconFileName(name));
            Throwable error = null;
            try {
                BaseDownloader downloader = BaseDownloader.createIconDownloader(mAppRestoreInfo);
                downloader.syncDownload(mContext, mNetwork, null, iconFile, false, mIsBackground);
            } catch (BaseDownloader.CreateDownloaderFailedException | BaseDownloader.TransferException
                    | InterruptedException | CloudBackupNetwork.NetworkNotAvailableException e) {
                error = e;
            } catch (IllegalArgumentException illegalArgumentException) {
                error = illegalArgumentException;
                DownloadStatEvent.UNKNOWN_DOWNLOAD_PROVIDER.report(BackupSessionStat.RERESTORE_ICON_QUERIER_PNG_ICON, ErrorDetail.UNKNOWN, error.getMessage());
            } finally {
                if (error != null) {
                    try {
                        // Only this app's file is removed; icons already fetched by other tasks
                        // stay in place.
                        FileUtils.delete(iconFile);
                    } catch (IOException e) {
                        Logger.error(TAG, "remove file " + iconFile + " failed");
                    }
                }
            }
            Logger.info(TAG, "DownloadPngIconTask: query done " + name);
            return error;
        }
    }

    private class AppRestoreIconPrepareTask extends QueryRestoreIconTask {
        @Override
        protected Throwable doInBackground(Void... params) {
            // Order matters: the stale zip is removed, the directory is created and registered
            // with IconCacheManager, then emptied so downloads start from an empty directory. The
            // result of mkdirs is ignored; a failure there surfaces later.
            Throwable error = null;
            try {
                FileUtils.delete(mIconZipFile);
                mIconDirFile.mkdirs();
                IconCacheManager.getInstance().register(mIconDirFile);
                FileUtils.clearDir(mIconDirFile);
            } catch (IOException e) {
                error = e;
                Logger.error(TAG, "prepare failed ", e);
            }
            return error;
        }
    }

    public RestoreIconQuerier() {
        checkRunInMainThread();
        // A Handler built without a Looper binds to the constructing thread, the main thread here;
        // every message, whatever its content, just re-runs checkMoveOn.
        mHandler = new Handler(new Handler.Callback() {
            @Override
            public boolean handleMessage(Message msg) {
                checkMoveOn();
                return true;
            }
        });
    }

    /**
     * Listeners are told only when the stage actually changes. On reaching FINISHED the scheduler
     * slot is freed first, which may start a parked querier, and then this querier drops its tasks
     * and shuts its executor down.
     */
    private void checkMoveOn() {
        RestoreIconStage oldStage = mCurrentStage;
        preformMoveOn();
        RestoreIconStage newStage = mCurrentStage;
        if (oldStage != newStage) {
            Logger.debug(TAG, "restore icon stage from " + oldStage + " to " + newStage);
            if (RestoreIconStage.FINISHED == newStage) {
                sQueryScheduler.release(this);
				release();
            }

            if (mListener != null) {
                mListener.onQueryStateChanged();
            }
        }
    }

    /**
     * Covers both phases because an abort can happen while either the prepare task or the download
     * tasks are still running.
     */
    private boolean isAllTasksDone() {
        List<AsyncTask> tasks = new ArrayList<>();
        if (mPrepareTask != null) {
            tasks.add(mPrepareTask);
        }

        if (mQueryIconTaskList != null) {
            tasks.addAll(mQueryIconTaskList);
        }

        return TaskUtils.areAllTasksDone(tasks);
    }

    /**
     * Called from checkMoveOn and, through the scheduler, from startExec. Example from INIT with a
     * free slot: the stage becomes PENDING, schedule calls startExec, which re-enters here, finds
     * this querier current, and moves to PREPARE, so one call goes INIT to PREPARE.
     */
    private void preformMoveOn() {
        if (RestoreIconStage.FINISHED == mCurrentStage) {
            // already moved to finish state
            return;
        }

        // Once aborted, the normal stages are skipped; the querier finishes with a cancel result
        // only after TaskUtils reports its tracked tasks done, otherwise the cancelled tasks'
        // handler messages bring it back here.
        if (isAbort) {
            if (isAllTasksDone()) {
                mCurrentStage = RestoreIconStage.FINISHED;
                mQueryResult = new QueryCancelResult();
            }

            return;
        }

        if (RestoreIconStage.INIT == mCurrentStage) {
            // Set before scheduling because schedule may re-enter preformMoveOn at once and must
            // find PENDING there.
            mCurrentStage = RestoreIconStage.PENDING;
            sQueryScheduler.schedule(this);
        } else if (RestoreIconStage.PENDING == mCurrentStage) {
            // A parked querier does nothing until the scheduler makes it current.
            if (sQueryScheduler.getCurrentQuerier() == this) {
                mCurrentStage = RestoreIconStage.PREPARE;
                startPrepare();
            }
        } else if (RestoreIconStage.PREPARE == mCurrentStage) {
            if (TaskUtils.isTaskDone(mPrepareTask)) {
                if (mPrepareTask.isCancelled()) {
                    mCurrentStage = RestoreIconStage.FINISHED;
                    mQueryResult = new QueryCancelResult();
                } else if (mPrepareTask.getErrorInfo() != null) {
                    mCurrentStage = RestoreIconStage.FINISHED;
                    mQueryResult = new QueryFailResult(mPrepareTask.getErrorInfo());
                } else {
                    mCurrentStage = RestoreIconStage.QUERY_ICONS;
                    // No task was built when the list is empty, or in V2 when no entry carries the
                    // icons package name; that ends as a cancel result, not a failure.
                    if (!startQueryIcons()) {
                        mCurrentStage = RestoreIconStage.FINISHED;
                        mQueryResult = new QueryCancelResult();
                    }
                }
            }
        } else if (RestoreIconStage.QUERY_ICONS == mCurrentStage) {
            if (TaskUtils.areAllTasksDone(mQueryIconTaskList)) {
                mCurrentStage = RestoreIconStage.FINISHED;

                // Only the first task is inspected for an error. In V2 the list holds exactly one zip
                // task. In V1 a failed PNG never fails the query; its file is simply absent.
                QueryRestoreIconTask task = (QueryRestoreIconTask) mQueryIconTaskList.get(0);
                boolean cancelled = false;
                for (AsyncTask queryTask : mQueryIconTaskList) {
                    // Any cancelled task makes the whole query a cancel result, checked before any
                    // error.
                    cancelled |= queryTask.isCancelled();
                }
                if (cancelled) {
                    mQueryResult = new QueryCancelResult();
                } else if (task instanceof DownloadZipIconTask) {
                    if (task.getErrorInfo() == null) {
                        mQueryResult = new QuerySuccessResult(mIconDirFile);
                        // set used after finished
                        IconCacheManager.getInstance().markUsed(mIconDirFile);
                    } else {
                        mQueryResult = new QueryFailResult(task.getErrorInfo());
                    }
                } else {
                    // V1 reports success even when some PNG downloads failed.
                    mQueryResult = new QuerySuccessResult(mIconDirFile);
                    IconCacheManager.getInstance().markUsed(mIconDirFile);
                }
            } else {
                // Not a stage change, so checkMoveOn would not notify; the listener is called here
                // on each task completion so it can track progress.
                if (mListener != null) {
                    mListener.onQueryStateChanged();
                }
            }
        } else {
            // Reached only if a stage is added without handling, since FINISHED returns early
            // above.
            throw new IllegalStateException("should not reach here");
        }
    }

    private void release() {
        mPrepareTask = null;
        mQueryIconTaskList = null;
        if (mTaskExecutor != null) {
            mTaskExecutor.shutdown();
            mTaskExecutor = null;
        }
    }

    private void startExec() {
        preformMoveOn();
    }

    private void startPrepare() {
        // Fixed five threads with an unbounded queue, so at most five PNG downloads run at once
        // and the rest wait; core threads may expire after 60 idle seconds.
        mTaskExecutor = new ThreadPoolExecutor(5, 5, 60, TimeUnit.SECONDS,
                new LinkedBlockingQueue<Runnable>());
        mTaskExecutor.allowCoreThreadTimeOut(true);

        mPrepareTask = new AppRestoreIconPrepareTask();
        mPrepareTask.executeOnExecutor(mTaskExecutor);  // first execute prepare task
    }

    private boolean startQueryIcons() {
        //开始下载图标任务
        mQueryIconTaskList = new ArrayList<AsyncTask>();
        for (AppRestoreInfo info : mAppRestoreInfoList) {
            // V1 builds one PNG task per entry; V2 uses only the first entry with the icons
            // package name and stops there.
            if (mIsV1) {
                DownloadPngIconTask iconTask = new DownloadPngIconTask(info, mIsBackground);
                mQueryIconTaskList.add(iconTask);
            } else {
                if ("com.miui.cloudbackup.icons".equals(info.appInfo.packageInfo.packageName)) {
                    DownloadZipIconTask rIcos = new DownloadZipIconTask(info, mIsBackground);
                    mQueryIconTaskList.add(rIcos);
                    break;
                }
            }
        }

        for (AsyncTask task : mQueryIconTaskList) {
            // All tasks are created before any is started, so mQueryIconTaskList is complete when
            // the first completion is handled.
            task.executeOnExecutor(mTaskExecutor, null);
        }

        return !mQueryIconTaskList.isEmpty();
    }

    public void cancelQuery() {
        checkRunInMainThread();
        // Set before checkMoveOn so preformMoveOn takes the abort branch.
        isAbort = true;
        if (sQueryScheduler.isQuerierWaittingOrRunning(this)) {
            sQueryScheduler.cancel(this);
        }
        // Finishes at once if TaskUtils reports the tracked tasks done; otherwise the tasks'
        // completion messages finish it later.
        checkMoveOn();
    }

    public void setListener(OnQueryStateChangedListener listener) {
        checkRunInMainThread();
        mListener = listener;
    }

    /**
     * True while the scheduler holds this querier as running or parked; false after FINISHED has
     * released it.
     */
    public boolean isQuerying() {
        checkRunInMainThread();
        return sQueryScheduler.isQuerierWaittingOrRunning(this);
    }

    public QueryResult getQueryResult() {
        checkRunInMainThread();
        return mQueryResult;
    }

    public File getIconDir() {
        checkRunInMainThread();
        // Null while running and after a cancel or failure, so callers can't read a half-filled
        // directory.
        return mQueryResult instanceof QuerySuccessResult ? ((QuerySuccessResult) mQueryResult).iconDir : null;
    }

    public void startQuery(Context context, String packageName, List<AppRestoreInfo> appRestoreInfoList,
                           boolean isV1, boolean isBackground) {
        checkRunInMainThread();
        // Rejects a restart while running or parked, because the stage and task fields are shared
        // with the run in progress.
        if (sQueryScheduler.isQuerierWaittingOrRunning(this)) {
            throw new IllegalStateException("Query task is running.");
        }
        // All state is reset here, so a finished querier can be reused for a new query.
        mCurrentStage = RestoreIconStage.INIT;
        isAbort = false;
        mQueryResult = null;
        mContext = context;
        mAppRestoreInfoList = appRestoreInfoList;
        mIsV1 = isV1;
        mIsBackground = isBackground;
        mNetwork = CloudBackupNetwork.createAnyNetwork(context);
        mIconDirFile = IconCacheManager.getInstance().getIconDir(packageName);
        mIconZipFile = new File(BackupDirectory.getRootDir(context), BackupFileNames.getFileName("order_icons"));
        checkMoveOn();
    }

    private static void checkRunInMainThread() {
        MainThreadChecker.checkMainThread("RestoreIconQuerier must be called in main thread");
    }
}
