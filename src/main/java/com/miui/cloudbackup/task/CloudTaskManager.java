/*
 * Process-wide registry of running and queued cloud tasks, keyed by package name ("applist" for
 * the app-list backup), together with the executors that run them. init() must be called before
 * getInstance() returns anything but null. App-list backups go to a single-thread executor, and a
 * new request cancels the previous one. Restores go to a PriorityExecutor whose waiting order
 * raisePriority() can change. Tasks take themselves out of mTasks through removeTask() when they
 * finish or are cancelled, and a change of account cancels all tasks.
 */
package com.miui.cloudbackup.task;

import android.accounts.Account;
import android.content.Context;
import android.net.Uri;

import com.miui.cloudbackup.CloudBackupCondition;
import com.miui.cloudbackup.state.StateHolder;
import com.miui.cloudbackup.utils.CloudBackupUtils;
import com.miui.cloudbackup.utils.CloudUtils;

import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import miui.accounts.ExtraAccountManager;
import miui.cloud.common.XLogger;

public class CloudTaskManager {

    private static final String TAG = "CloudTaskManager";

    private Context mContext;
    private Account mAccount;

    /**
     * One thread, so app-list backups never run concurrently.
     */
    private TaskExectuorService mApplistBackupExecutor = new TaskExectuorService(1);
    private PriorityExecutor mMarketRestoreExecutor = new PriorityExecutor();

    /**
     * The concurrent map allows lock-free reads; check-then-act sequences also lock on the map
     * itself so a lookup and a put or remove stay consistent.
     */
    private Map<String, CloudTask> mTasks = new ConcurrentHashMap<String, CloudTask>();

    private static CloudTaskManager sSelf;

    /**
     * Returns null until init() has run.
     */
    public static CloudTaskManager getInstance() {
        return sSelf;
    }

    /**
     * Synchronized so only the first call creates the instance; later calls ignore their arguments
     * and return it unchanged.
     */
    public static synchronized CloudTaskManager init(Context context, Account account) {
        if (sSelf == null) {
            sSelf = new CloudTaskManager(context, account);
        }
        return sSelf;
    }

    private CloudTaskManager(Context context, Account account) {
        mContext = context;
        mAccount = account;
    }

    public void updateAccount(Account account) {
        // Only a different account cancels the tasks; passing the same account keeps them running.
        if (!CloudBackupUtils.isSameAccout(account, mAccount)) {
            mAccount = account;
            cancelAllCloudTask();
        }
    }

    private boolean isValidAccount() {
        // Checks that the device has an account at all, not that it equals mAccount.
        return ExtraAccountManager.getXiaomiAccount(mContext) != null;
    }

    public boolean taskExists(String pkgName) {
        return mTasks.containsKey(pkgName);
    }

    public void removeTask(String pkgName) {
        synchronized (mTasks) {
            mTasks.remove(pkgName);
        }
    }

    public void cancelRestoreTask(String pkgName) {
        // The cached restore row for the package is deleted even when no task is registered for
        // it.
        Uri uri = Uri.parse("content://com.miui.cloudbackup.dbcache" + "/restore/" + pkgName);
        mContext.getContentResolver().delete(uri, null, null);
        synchronized (mTasks) {
            CloudTask task = mTasks.get(pkgName);
            if (task != null) {
                task.cancel();
                mTasks.remove(pkgName);
            }
        }
    }

    public void cancelTask(String pkgName) {
        synchronized (mTasks) {
            CloudTask task = mTasks.get(pkgName);
            if (task != null) {
                task.cancel();
                mTasks.remove(pkgName);
            }
        }
    }

    public void cancelAllCloudTask() {
        cancelAllBackupTask();
        cancelAllRestoreTask();
    }

    private void cancelAllBackupTask() {
        synchronized (mTasks) {
            // Iterates a snapshot array because cancel() removes entries from mTasks during the
            // loop.
            for (CloudTask task : mTasks.values().toArray(new CloudTask[0])) {
                if (task instanceof CloudApplistBackupTask) {
                    task.cancel();
                }
            }
        }
    }

    public void cancelAllRestoreTask() {
        XLogger.logv("cancel all restore task, task count " + mTasks.size());
        synchronized (mTasks) {
            // Iterates the live view; ConcurrentHashMap iterators tolerate the removals that
            // task.cancel() makes during the loop.
            for (CloudTask task : mTasks.values()) {
                if (task instanceof CloudRestoreTask) {
                    Uri uri = Uri.parse("content://com.miui.cloudbackup.dbcache" + "/restore/" + task.mPkgName);
                    XLogger.logv("delete data in restore database");
                    mContext.getContentResolver().delete(uri, null, null);
                    task.cancel();
                }
            }
        }
    }

    public boolean existRestoreTask() {
        boolean exist = false;
        // Not locked; the scan of the weakly consistent view stops at the first restore task it
        // finds.
        for (CloudTask task : mTasks.values()) {
            if (task instanceof CloudRestoreTask) {
                exist = true;
                XLogger.logv("there are " + mTasks.size() + " tasks exists");
                break;
            }
        }
        return exist;
    }

    public void backupApplist() {
        if (!isValidAccount()
                || !CloudBackupUtils.deviceProvisioned(mContext)) {
            XLogger.logv("don't satisfy applist backup condition, quit");
            return;
        }

        synchronized (mTasks) {
            CloudTask task = mTasks.get("applist");
            if (task != null) {
                // an applist task already exists, cancel it.
                task.cancel();
            }
            CloudBackupCondition condition = new CloudBackupCondition(mContext, true, true,
                    CloudUtils.RetryIntervalLevel.LEVEL2);
            task = new CloudApplistBackupTask(mContext, mAccount, condition);
            mApplistBackupExecutor.submit(task);
            // Replaces any previous entry; the old task's cancel() has already removed its key.
            mTasks.put("applist", task);
        }
    }

    public boolean restoreApp(String udid, String packageName, boolean onlyViaWifi) {
        // Any request that is not Wi-Fi only is rejected with an exception rather than a false
        // return.
        if (!onlyViaWifi)
            throw new IllegalArgumentException("only via wifi");

        boolean success = false;
        // The restore is refused, and its cached row and state cleared, when no account exists or
        // the package is already installed. The launcher package is exempt from the installed
        // check.
        if (!isValidAccount()
                || (!"com.miui.home".equals(packageName) && CloudBackupUtils.isPkgInstalled(mContext, packageName))) {
            XLogger.logv(packageName
                    + " not satisfy restore condition: isValidAccount()? " + isValidAccount()
                    + " isPkgInstalled()? " + CloudBackupUtils.isPkgInstalled(mContext, packageName));
            XLogger.logv("delete package from database: " + packageName);
            Uri uri = Uri.parse("content://com.miui.cloudbackup.dbcache" + "/restore/" + packageName);
            mContext.getContentResolver().delete(uri, null, null);
            StateHolder.getInstance().resetState(packageName);
            return success;
        }

        synchronized (mTasks) {
            // A second request for a package that is queued or running is ignored and returns
            // false.
            if (taskExists(packageName)) {
                XLogger.logv(packageName + ": task exist, quit");
                return success;
            }

            CloudBackupCondition condition = new CloudBackupCondition(mContext, onlyViaWifi, true,
                    CloudUtils.RetryIntervalLevel.LEVEL2);
            CloudTask task = new CloudRestoreTask(mContext, mAccount, udid, packageName, condition);

            // submit() wraps the task through PriorityExecutor.newTaskFor, so the queued element
            // is a PriorityTask carrying this package name, which raisePriority() and
            // sendAboutToRecoverStateToHome() read back.
            mMarketRestoreExecutor.submit(task);

            mTasks.put(packageName, task);
            success = true;
        }
        return success;
    }

    public void sendAboutToRecoverStateToHome() {
        // The head of the priority queue is the waiting restore that starts next when a pool
        // thread frees up; only that task is moved to state 41.
        BlockingQueue<Runnable> taskQueue = mMarketRestoreExecutor.getQueue();
        PriorityExecutor.PriorityTask aboutRecoverTask = (PriorityExecutor.PriorityTask) taskQueue.peek();
        if (aboutRecoverTask != null && mTasks.get(aboutRecoverTask.getPkgName()) != null) {
            mTasks.get(aboutRecoverTask.getPkgName()).updateState(41);
        }
    }

    /**
     * Moves a waiting restore ahead of the current queue head. For example, a head with priority 5
     * and this task with 9 gives this task 4, and since the smallest value comes first it becomes
     * the new head.
     */
    public void raisePriority(String pkgName) {
        BlockingQueue<Runnable> taskQueue = mMarketRestoreExecutor.getQueue();
        PriorityExecutor.PriorityTask aboutRecoverTask = (PriorityExecutor.PriorityTask) taskQueue.peek();
        PriorityExecutor.PriorityTask thisTask = null;
        // 1. get the two tasks, one is the current task which user click retry, another is about to recover task
        for (Runnable task : taskQueue) {
            PriorityExecutor.PriorityTask t = (PriorityExecutor.PriorityTask) task;
            XLogger.logv("task priority: " + t.toString());
            if (t.getPkgName().equals(pkgName)) {
                thisTask = t;
            }
        }
        // 2. set this about to recover task's priority higher.
        if (thisTask == null || aboutRecoverTask == null) {
            XLogger.logv("thisTask: " + thisTask + " aboutRecoverTask: " +  aboutRecoverTask + ", don't do anything");
        } else if (pkgName.equals(aboutRecoverTask.getPkgName())) {
            XLogger.logv("thisTask is about to recover, don't do anything");
        } else {
            thisTask.setPriority(aboutRecoverTask.getPriority() - 1);
            XLogger.logv("set task priority: " + thisTask.toString());
            // 3. then change this task to be about to recover state.
            taskQueue.remove(thisTask);
            taskQueue.add(thisTask);
            // The promoted task takes state 41 and the former head goes back to 40, so only one
            // package shows as next.
            if (mTasks.get(pkgName) != null)
                mTasks.get(pkgName).updateState(41);
            // 4. before about to recover task change back to waiting state.
            if (aboutRecoverTask != null && aboutRecoverTask.getPkgName() != null &&
                    mTasks.get(aboutRecoverTask.getPkgName()) != null)
                mTasks.get(aboutRecoverTask.getPkgName()).updateState(40);
        }
    }

    /**
     * Wraps an ExecutorService and passes each Future back to its task, so the task's cancel() can
     * interrupt it.
     */
    private static final class TaskExectuorService {
        private ExecutorService mExecutor;

        public TaskExectuorService(int numOfThreads) {
            if (numOfThreads == 1) {
                mExecutor = Executors.newSingleThreadExecutor();
            } else {
                mExecutor = Executors.newFixedThreadPool(numOfThreads);
            }
        }

        public void submit(CloudTask cloudTask) {
            Future<?> future = mExecutor.submit(cloudTask);
            cloudTask.setFuture(future);
        }
    }
}
