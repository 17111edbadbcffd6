package protocol;

/**
 * The query task of a started backup's result.
 */
public class PollingRequest {
    public final TaskQueryInfo queryInfo;

    public PollingRequest(TaskQueryInfo queryInfo) {
        this.queryInfo = queryInfo;
    }
}
