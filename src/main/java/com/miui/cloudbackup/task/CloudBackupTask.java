/*
 * Base class for tasks run as a step machine on any thread. run calls runTaskAtStep again and
 * again, passing back each returned step, until END. It posts every state and step change to a
 * StatusChangeListener on the listener handler's thread. State goes PENDING, RUNNING, DONE, or
 * straight from PENDING to DONE when cancel comes first. cancel sets a flag and interrupts the
 * running thread. The outcome goes into StopInfo, which stays null on success.
 */
package com.miui.cloudbackup.task;

import android.accounts.Account;
import android.content.Context;
import android.os.Handler;
import android.text.TextUtils;

import common.MainThreadChecker;

import logging.Logger;

public abstract class CloudBackupTask implements Runnable {
    public static class TaskContext {
        public final Context context;
        public final Account account;
        public final Handler listenerHandler;

        public TaskContext(Context context, Account account, Handler listenerHandler) {
            this.context = context;
            this.account = account;
            this.listenerHandler = listenerHandler;
        }
    }

    public enum CloudTaskState {
        STATE_PENDING,
        STATE_RUNNING,
        STATE_DONE
    }

    /**
     * Steps are compared by reference, because equals is not overridden. WAITING is the starting
     * step and reaches runTaskAtStep as null. END stops the run loop.
     */
    public static class RunTaskStep {
        public final String stepName;

        public RunTaskStep(String stepName) {
            this.stepName = stepName;
        }

        public static final RunTaskStep WAITING = new RunTaskStep("WAITING");
        public static final RunTaskStep END = new RunTaskStep("END");

        @Override
        public String toString() {
            return getClass().getSimpleName() + "#" + stepName;
        }
    }

    public static class StopInfo {
        public final boolean isInterrupted;
        public final CloudTaskState lastState;
        public final RunTaskStep lastStep;
        public final TaskException error;

        public StopInfo(CloudTaskState lastState, RunTaskStep lastStep, TaskException error) {
            this.lastState = lastState;
            this.lastStep = lastStep;
            this.error = error;
            // Records the interrupt flag of the thread creating the StopInfo, which is the runner
            // thread inside run.
            this.isInterrupted = Thread.currentThread().isInterrupted();
        }

        public boolean isCancelled() {
            // A null error (cancelled before running), an interrupted task or an interrupted
            // runner thread all count as cancelled. For example, a TaskFailedException on a thread
            // that was not interrupted gives isFailed true.
            return null == error
                    || error instanceof TaskInterruptedException
                    || this.isInterrupted;
        }

        public boolean isFailed() {
            return !isCancelled();
        }

        @Override
        public String toString() {
            return "StopInfo{" +
                    "lastState=" + lastState +
                    ", lastStep=" + lastStep +
                    ", error=" + error +
                    ", isInterrupted=" + isInterrupted +
                    '}';
        }
    }

    public static abstract class TaskException extends Exception {
        public TaskException(Throwable ex) {
            super(ex);
        }
    }

    public static class TaskFailedException extends TaskException {
        public TaskFailedException(Exception ex) {
            super(ex);
        }
    }

    public static class TaskInterruptedException extends TaskException {
        public TaskInterruptedException(InterruptedException ex) {
            super(ex);
        }
    }

    public interface StatusChangeListener {
        void onStateChanged(CloudBackupTask task);

        void onRunningStepChanged(CloudBackupTask task);
    }

    private final String mTaskName;

    private final Context mContext;

    private final Account mAccount;

    private Handler mListenerHandler;

    /**
     * Read and written only on the listener thread: setStatusListener checks the thread, and
     * callbacks are posted there.
     */
    private StatusChangeListener mListener;

    /**
     * These three are volatile because the getters may read them from threads other than the
     * runner.
     */
    private volatile CloudTaskState mState;

    private volatile RunTaskStep mStep;

    private volatile StopInfo mStopInfo;

    /**
     * mRunner and mAbortRun are read and written only while holding this object's lock.
     */
    private Thread mRunner;

    private boolean mAbortRun;

    public CloudBackupTask(TaskContext context) {
        this(context.context, context.account, context.listenerHandler);
    }

    public CloudBackupTask(Context context, Account account, Handler listenerHandler) {
        this(null, context, account, listenerHandler);
    }

    public CloudBackupTask(String taskName, Context context, Account account,
            Handler listenerHandler) {
        if (null == context) {
            throw new NullPointerException("context == null");
        }
        if (null == account) {
            throw new NullPointerException("account == null");
        }
        if (null == listenerHandler) {
            throw new NullPointerException("listenerHandler == null");
        }
        // A null or empty name falls back to the subclass's simple name.
        this.mTaskName = TextUtils.isEmpty(taskName) ? getClass().getSimpleName() : taskName;
        this.mContext = context;
        this.mAccount = account;
        this.mListenerHandler = listenerHandler;
        this.mState = CloudTaskState.STATE_PENDING;
        this.mStep = RunTaskStep.WAITING;
    }

    public CloudTaskState cancel() {
        CloudTaskState currentState;
        Logger.debug("cancel task: " + mTaskName);
        // Setting the flag under the same lock that run uses means a cancel either finds mRunner
        // to interrupt or is seen by run as abortRun before the loop starts.
        synchronized (this) {
            if (mRunner != null) {
                mRunner.interrupt();
            }
            mAbortRun = true;
            currentState = mState;
        }
        // This is the state at the moment of the call, and it may change right after.
        return currentState;
    }

    protected void checkRunInListenerHandlerThread() {
        MainThreadChecker.checkThread(mListenerHandler.getLooper().getThread(),
                "should be called in the listener thread");
    }

    protected Account getAccount() {
        return mAccount;
    }

    protected Context getContext() {
        return mContext;
    }

    public CloudTaskState getCurrentState() {
        return mState;
    }

    public RunTaskStep getCurrentStep() {
        return mStep;
    }

    public StopInfo getStopInfo() {
        return mStopInfo;
    }

    public String getTaskName() {
        return mTaskName;
    }

    public boolean hasCancelMark() {
        synchronized (this) {
            return mAbortRun;
        }
    }

    public boolean isSuccessed() {
        // True only for DONE with no StopInfo. Any cancelled or failed run leaves a StopInfo
        // behind.
        return mState == CloudTaskState.STATE_DONE
                && mStopInfo == null;
    }

    protected void postOnListenerThread(Runnable runnable) {
        mListenerHandler.post(runnable);
    }

    @Override
    public void run() {
        // clear the interrupted flag.
        Thread.interrupted();
        // The interrupt flag is cleared before this point so that StopInfo.isInterrupted reflects
        // only a cancel made during this run.
        boolean abortRun;
        synchronized (this) {
            mRunner = Thread.currentThread();
            abortRun = mAbortRun;
        }
        CloudTaskState lastState;
        // If the task was cancelled before it started, it gets a StopInfo with a null error
        // (counted as cancelled), skips the loop, and goes from PENDING straight to DONE.
        if (abortRun) {
            mStopInfo = new StopInfo(mState, mStep, null);
            lastState = CloudTaskState.STATE_DONE;
        } else {
            lastState = CloudTaskState.STATE_RUNNING;
            setState(lastState);
        }
        RunTaskStep lastStep = mStep;
        while (!CloudTaskState.STATE_DONE.equals(lastState)) {
            RunTaskStep nextStep;
            try {
                Logger.debug("task: " + mTaskName + " run at step: " + lastStep);
                // WAITING is passed in as null, and a null return is treated as END.
                nextStep = runTaskAtStep(RunTaskStep.WAITING.equals(lastStep) ? null : lastStep);
                if (null == nextStep) {
                    nextStep = RunTaskStep.END;
                }
            } catch (TaskException ex) {
                // An exception ends the loop and keeps the state and the step at which it was
                // thrown.
                mStopInfo = new StopInfo(lastState, lastStep, ex);
                nextStep = RunTaskStep.END;
            }
            lastStep = nextStep;
            // Each call to runTaskAtStep must return a step different from the current one.
            // Otherwise setStep throws IllegalStateException, which is not caught here and escapes
            // run.
            setStep(lastStep);
            if (RunTaskStep.END.equals(lastStep)) {
                lastState = CloudTaskState.STATE_DONE;
            }
        }
        if (mStopInfo == null) {
            Logger.debug("task: " + mTaskName + " finished");
        } else {
            Logger.error("task: " + mTaskName + " stopped with " + mStopInfo);
        }
        // onFinish runs before DONE is published, with true when the run was cancelled or failed.
        onFinish(mStopInfo != null);
        setState(lastState);
        synchronized (this) {
            mRunner = null;
        }
        // clear the interrupted flag.
        Thread.interrupted();
    }

    public void setStatusListener(StatusChangeListener listener) {
        MainThreadChecker.checkThread(mListenerHandler.getLooper().getThread(),
                "should be called in the listener handler thread");
        mListener = listener;
    }

    @Override
    public String toString() {
        return "CloudBackupTask{" +
                "mTaskName='" + mTaskName + '\'' +
                ", mState=" + mState +
                ", mStep=" + mStep +
                ", mStopInfo=" + mStopInfo +
                '}';
    }

    private void setState(final CloudTaskState state) {
        // should be call in run
        if (mState == state) {
            throw new IllegalStateException("same state");
        }
        Logger.debug(
                "task: " + mTaskName + " change to state " + state + " from " + mState);
        mState = state;
        // The listener field is read when the posted Runnable runs, so a listener set after this
        // call still gets the callback. By then mState may already hold a later value.
        postOnListenerThread(new Runnable() {
            @Override
            public void run() {
                if (mListener != null) {
                    mListener.onStateChanged(CloudBackupTask.this);
                }
            }
        });
    }

    private void setStep(final RunTaskStep step) {
        // should be call in run
        if (mStep == step) {
            throw new IllegalStateException("same step");
        }
        Logger.debug(
                "task: " + mTaskName + " change to step " + step + " from " + mStep);
        mStep = step;
        postOnListenerThread(new Runnable() {
            @Override
            public void run() {
                if (mListener != null) {
                    mListener.onRunningStepChanged(CloudBackupTask.this);
                }
            }
        });
    }

    protected static void breakTaskByException(Exception ex) {
        // Wrapping the exception lets code without a throws clause end the task. run catches it as
        // a TaskException, and the outer throw is never reached.
        throw CloudBackupTask.<RuntimeException>sneakyThrow(new TaskFailedException(ex));
    }

    protected static void breakTaskByException(InterruptedException ex) {
        throw CloudBackupTask.<RuntimeException>sneakyThrow(new TaskInterruptedException(ex));
    }

    protected void onFinish(boolean isStopped) {
    }

    protected abstract RunTaskStep runTaskAtStep(RunTaskStep step) throws TaskException;

    // throws a checked exception without declaring it
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // The cast to T is erased at runtime, so the TaskException propagates unchanged.
        throw (T) thrown;
    }
}
