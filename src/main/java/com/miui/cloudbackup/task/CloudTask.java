/*
 * Runs one backup or restore job for one package on an executor thread and keeps that package's
 * shared StateHolder entry in step with the job's state and progress. run() checks for
 * cancellation and marks the task running under mLock, calls the subclass's execute(), and in its
 * finally block marks it done, resets the package state after a failure or cancel, and removes the
 * task from CloudTaskManager. cancel() may come from another thread before or during the run.
 * mLock and the mRunning/mDone flags decide whether cancel() resets the state itself or leaves
 * that to run(). Once cancelled, every state update is dropped except the subclass's cancel state.
 */
package com.miui.cloudbackup.task;

import android.accounts.Account;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.widget.Toast;

import com.miui.cloudbackup.CloudBackupCondition;
import com.miui.cloudbackup.R;
import com.miui.cloudbackup.state.StateHolder;
import com.miui.cloudbackup.state.StateInfo;
import com.miui.cloudbackup.utils.CloudBackupUtils;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.util.concurrent.Future;
import java.util.concurrent.Semaphore;

import miui.cloud.common.IOUtil;
import miui.cloud.common.XLogger;

public abstract class CloudTask implements Runnable {
    public static final boolean DEBUG = true;

    /**
     * When false, cancel() on a task that is already running neither flags cancellation nor
     * interrupts it, but still removes it from the manager.
     */
    protected boolean mSupportCancelWhenRunning = true;

    protected final Context mContext;
    protected final String mLogTag;

    protected String mPkgName; // the target pkg
    protected Account mAccount;
    protected CloudBackupCondition mCondition;

    protected StateInfo mStateInfo;
    /**
     * Starts with zero permits, so any acquire blocks until something releases one.
     */
    protected Semaphore mSemaphore = new Semaphore(0);

    private Future<?> mFuture;

    private boolean mTaskRemoved;
    /**
     * Set under mLock once run() has passed its cancel check; cancel() reads it to decide who
     * resets the shared state.
     */
    private boolean mRunning;
    /**
     * Set under mLock in run()'s finally block; after that, cancel() on a running task no longer
     * flags cancellation or publishes the cancel state.
     */
    private boolean mDone;
    private Object mLock = new Object();

    protected File mTmpDir;
    protected File mApkFile;
    protected File mDataTarFile;
    protected File mDataZipFile;
    protected File mIconFile;
    protected String mUDID;

    protected long totalSize; // total transLen
    protected long transLen; // transLen until now
    protected long hadTransLen; // previously transferred length
    /**
     * Last percentage pushed by updateProgress(), so an unchanged value is not written to
     * StateHolder again.
     */
    private int mLastProgress = 0;

    public CloudTask(Context context, Account account, String pkgName,
            CloudBackupCondition condition, String logTag) {
        mContext = context;
        mAccount = account;
        mPkgName = pkgName;
        mCondition = condition;
        mLogTag = logTag;
        // Every later update mutates this object and pushes it back through updateStateInfo().
        mStateInfo = StateHolder.getInstance().getStateInfo(pkgName);
    }

    @Override
    public void run() {
        boolean failed = false;
        try {
            // The cancel check and mRunning are set under the same lock cancel() takes, so a
            // cancel either sees the task not yet running and resets state itself, or sees it
            // running and leaves the reset to the finally block.
            synchronized (mLock) {
                if (mCondition.getCancel()) {
                    // Returning here still runs the finally block, which resets the state (the
                    // condition is cancelled) and removes the task.
                    return;
                }
                mRunning = true;
            }

            execute();
        } catch (Exception ex) {
            if (DEBUG) {
                ByteArrayOutputStream s = new ByteArrayOutputStream();
                PrintStream ps = new PrintStream(s);
                try {
                    ex.printStackTrace(ps);
                    XLogger.loge("Exception when execute CloudTask:", s.toString());
                } finally {
                    IOUtil.closeQuietly(ps);
                }
            }
            failed = true;
            // mRunning is true and mDone false at this point, so cancel() flags cancellation (if
            // mSupportCancelWhenRunning) and publishes the cancel state; the finally block then
            // resets state because failed is set.
            cancel();

            // show error info
            new Handler(Looper.getMainLooper()).post(new Runnable() {

                @Override
                public void run() {
                    // Posted to the main looper because run() executes on an executor thread, and
                    // a Toast is shown from the main thread.
                    Toast.makeText(mContext, mContext.getString(R.string.error_unknown), Toast.LENGTH_LONG).show();
                }
            });
        } finally {
            synchronized (mLock) {
                mDone = true;
                if (failed || mCondition.getCancel()) {
                    resetState();
                }
            }
            // Runs outside mLock; mTaskRemoved makes a second call after cancel() a no-op.
            removeTask();
            // after the last restore task, cancel the restore notification
            if ((this instanceof CloudRestoreTask) && !CloudTaskManager.getInstance().existRestoreTask()
                    && !"com.miui.home".equals(mPkgName)) {
                if (DEBUG)
                    XLogger.logv("after last restore task, cancel restore notification");
                NotificationManager notificationManager = (NotificationManager) mContext.getSystemService(Context.NOTIFICATION_SERVICE);
                notificationManager.cancel(R.string.process_whole_recovery);
                if (DEBUG)
                    XLogger.logv("restore task finished, set cloud task state : idle");
                CloudBackupUtils.setTaskState(mContext, "idle");
            }
        }
    }

    private void removeTask() {
        if (!mTaskRemoved) {
            CloudTaskManager.getInstance().removeTask(mPkgName);
            mTaskRemoved = true;
        }
    }

    public int getState() {
        return mStateInfo.state;
    }

    private void updateStateInfo() {
        StateHolder.getInstance().updateStateInfo(mStateInfo);
    }

    public final void updateState(int state) {
        // While cancelled, only the cancel state passes, so late updates from a still-running
        // execute() cannot overwrite the cancel state that cancel() published.
        if (!mCondition.getCancel() || state == getCancelState()) {
            mStateInfo.state = state;
            updateStateInfo();
        }
    }

    public final void updateState(int state, int progress) {
        if (!mCondition.getCancel() || state == getCancelState()) {
            mStateInfo.state = state;
            mStateInfo.progress = progress;
            updateStateInfo();
        }
    }
    public final void updateState(int state, String udid, String title, int progress) {
        if (!mCondition.getCancel() || state == getCancelState()) {
            mStateInfo.state = state;
            mStateInfo.udid = udid;
            mStateInfo.title = title;
            mStateInfo.progress = progress;
            updateStateInfo();
        }
    }

    public final void updateProgress(int progress) {
        // Progress is dropped entirely once cancelled, because the cancel state carries its own
        // progress of 0.
        if (!mCondition.getCancel()) {
            mStateInfo.progress = progress;
            updateStateInfo();
        }
    }

    public final void updateProgress(int progress, long currBytes, long totalBytes) {
        if (!mCondition.getCancel()) {
            mStateInfo.progress = progress;
            mStateInfo.currBytes = currBytes;
            mStateInfo.totalBytes = totalBytes;
            updateStateInfo();
        }
    }

    private void resetState() {
        StateHolder.getInstance().resetState(mPkgName);
    }

    public void cancel() {
        synchronized (mLock) {
            if (!mRunning) {
                // not running, must not be set progress before, we need reset cloud state
                mCondition.cancel();
                // Stays null unless setFuture() was called; cancel(true) interrupts the worker
                // thread if the job has started.
                if (mFuture != null) {
                    mFuture.cancel(true);
                }
                updateState(getCancelState(), 0); // must update state before reset state
                resetState();
            } else if (!mDone && mSupportCancelWhenRunning) {
                // running, let it run then it will reset
                mCondition.cancel();
                if (mFuture != null) {
                    mFuture.cancel(true);
                }
                updateState(getCancelState(), 0);
            }
            // Runs in every branch, including a running task that does not support cancel, so the
            // manager forgets the package either way.
            removeTask();
        }
    }

    protected abstract int getCancelState();

    protected abstract void execute();

    public void setFuture(Future<?> future) {
        mFuture = future;
    }

    /**
     * Combines earlier and current transfer lengths into a percentage, e.g. hadTransLen 200 +
     * transLen 300 of totalSize 1000 gives 50; a sum above totalSize is capped at 100, and a
     * totalSize of 0 skips the update so nothing is divided by zero.
     */
    protected void updateProgress() {
        if (totalSize > 0) {
            // This local shadows the field and includes bytes already transferred earlier.
            long transLen = hadTransLen + this.transLen;
            int progress = transLen > totalSize ? 100
                    : (int) ((100 * transLen) / totalSize);
            if (mLastProgress != progress) {
                mLastProgress = progress;
                // Byte counts are published only while the state is between 40 and 47 inclusive;
                // other states get the percentage alone.
                if (mStateInfo.state >= 40 && mStateInfo.state <= 47) {
                    updateProgress(progress, transLen, totalSize);
                } else {
                    updateProgress(progress);
                }
            }
        }
    }
}
