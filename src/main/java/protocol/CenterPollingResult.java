package protocol;

/**
 * One answer to the merge query: the task state and the size of the app data to restore.
 */
public class CenterPollingResult {
    public final ServerTaskInfo taskInfo;
    public final long totalSize;

    public CenterPollingResult(ServerTaskInfo taskInfo, long totalSize) {
        this.taskInfo = taskInfo;
        this.totalSize = totalSize;
    }
}
