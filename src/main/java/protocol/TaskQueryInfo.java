package protocol;

/**
 * A server task to poll: its id, the server time after which waiting is pointless, and how often
 * to ask (ms).
 */
public class TaskQueryInfo {
    public final String taskId;
    public final long expireTime;
    public final long pollInterval;

    public TaskQueryInfo(String taskId, long expireTime, long pollInterval) {
        this.taskId = taskId;
        this.expireTime = expireTime;
        this.pollInterval = pollInterval;
    }
}
