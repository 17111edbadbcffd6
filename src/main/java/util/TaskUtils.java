package util;

import android.os.AsyncTask;

import java.util.List;

/**
 * State checks over the AsyncTasks of the restore queriers. A task is done once it has finished,
 * cancelled or not.
 */
public final class TaskUtils {
    private TaskUtils() {
    }

    public static boolean isTaskDone(AsyncTask task) {
        return task.getStatus() == AsyncTask.Status.FINISHED;
    }

    public static boolean areAllTasksDone(List<AsyncTask> tasks) {
        for (AsyncTask task : tasks) {
            if (!isTaskDone(task)) {
                return false;
            }
        }
        return true;
    }

    public static boolean areAllTasksCanceled(List<AsyncTask> tasks) {
        for (AsyncTask task : tasks) {
            if (!task.isCancelled()) {
                return false;
            }
        }
        return true;
    }
}
