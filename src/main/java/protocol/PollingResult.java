package protocol;

/**
 * One answer to the backup result query: the task state, and once it succeeded the backup's size
 * and success time.
 */
public class PollingResult {
    public final ServerTaskInfo taskInfo;
    public final long backupSize;
    public final long backupSuccessTime;

    public PollingResult(ServerTaskInfo taskInfo, long backupSize, long backupSuccessTime) {
        this.taskInfo = taskInfo;
        this.backupSize = backupSize;
        this.backupSuccessTime = backupSuccessTime;
    }
}
