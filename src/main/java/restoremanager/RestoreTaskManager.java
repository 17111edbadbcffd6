package restoremanager;

import restoretask.RestoreTask;

/**
 * Holds the one restore task of the process, from its creation until it ends.
 */
public class RestoreTaskManager {
    private static final RestoreTaskManager sInstance = new RestoreTaskManager();

    private RestoreTask mCurrentTask;

    public static RestoreTaskManager getInstance() {
        return sInstance;
    }

    public synchronized RestoreTask getCurrentTask() {
        return mCurrentTask;
    }

    /**
     * False, and nothing changes, while another task is current.
     */
    public synchronized boolean setCurrentTask(RestoreTask task) {
        if (mCurrentTask != null) {
            return false;
        }
        mCurrentTask = task;
        return true;
    }

    public synchronized void removeTask(RestoreTask task) {
        if (mCurrentTask == task) {
            mCurrentTask = null;
        }
    }
}
