package protocol;

/**
 * The merge task of a backup that is about to be restored.
 */
public class CenterPollingRequest {
    public final TaskQueryInfo queryInfo;

    public CenterPollingRequest(TaskQueryInfo queryInfo) {
        this.queryInfo = queryInfo;
    }
}
