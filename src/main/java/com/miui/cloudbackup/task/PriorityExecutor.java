/*
 * Thread pool whose waiting queue orders jobs by a numeric priority, smallest value first.
 * submit() passes each job through newTaskFor, which wraps it in a PriorityTask holding a
 * CloudRestoreTask's priority and package name, or 0 and an empty name for other jobs, so the
 * comparator can cast every queued element. Only waiting jobs are ordered: while fewer than three
 * core threads exist, a submitted job gets a new thread at once instead of waiting in the queue.
 */
package com.miui.cloudbackup.task;

import java.util.Comparator;
import java.util.concurrent.FutureTask;
import java.util.concurrent.PriorityBlockingQueue;
import java.util.concurrent.RunnableFuture;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public class PriorityExecutor extends ThreadPoolExecutor {

    private static final String TAG = "PriorityExecutor";

    public PriorityExecutor() {
        // The priority queue is unbounded (11 is only its initial capacity), so offers never fail
        // and the pool never grows past the three core threads; the maximum size and keep-alive do
        // not add threads.
        super(3, Integer.MAX_VALUE, 60L, TimeUnit.SECONDS, new PriorityBlockingQueue<Runnable>(11,
                new PriorityTaskComparator()));
    }

    @Override
    protected <T> RunnableFuture<T> newTaskFor(Runnable runnable, T value) {
        return runnable instanceof CloudRestoreTask ? new PriorityTask<T>(
                ((CloudRestoreTask) runnable).getPriority(), ((CloudRestoreTask) runnable).getPkgName(), runnable, value)
                : new PriorityTask<T>(0L, "", runnable, value);
    }

    private static class PriorityTaskComparator implements Comparator<Runnable> {
        @Override
        public int compare(Runnable lhs, Runnable rhs) {
            // Both casts rely on every queued element having been wrapped by newTaskFor.
            return ((PriorityTask) lhs).compareTo((PriorityTask) rhs);
        }
    }

    public static final class PriorityTask<T> extends FutureTask<T> implements Comparable<PriorityTask<T>> {

        private long mPriority;
        private String mPkgName;

        public PriorityTask(long priority, String pkgName, Runnable runnable, T result) {
            super(runnable, result);
            mPkgName = pkgName;
            mPriority = priority;
        }

        @Override
        public int compareTo(PriorityTask<T> another) {
            // Returns -1 when this priority is smaller, e.g. 3 against 7 gives 7 - 3 = 4 > 0, so 3
            // sorts first; comparing signs instead of returning the long difference avoids
            // truncating it to an int.
            long priority = another.mPriority - mPriority;
            return 0L == priority ? 0 : (0L > priority ? 1 : -1);
        }

        public long getPriority() {
            return mPriority;
        }

        public String getPkgName() {
            return mPkgName;
        }

        public void setPriority(long priority) {
            // Does not reorder a task already in the queue; the caller must remove and re-add it,
            // as raisePriority() does.
            mPriority = priority;
        }

        @Override
        public String toString() {
            return "pkgName: " + mPkgName + " priority: " + mPriority;
        }
    }
}
