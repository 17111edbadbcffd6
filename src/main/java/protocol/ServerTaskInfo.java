package protocol;

/**
 * The state of a server task at the server time timestamp. The two timeouts are the client's
 * verdicts, never the server's answer.
 */
public class ServerTaskInfo {
    public enum ServerTaskStatus {
        RUNNING, SUCCESS, FAILED, SERVER_TIMEOUT, CLIENT_TIMEOUT
    }

    public final ServerTaskStatus status;
    public final int errorCode;
    public final long timestamp;

    public ServerTaskInfo(ServerTaskStatus status, int errorCode, long timestamp) {
        this.status = status;
        this.errorCode = errorCode;
        this.timestamp = timestamp;
    }
}
