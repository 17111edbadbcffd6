/*
 * Service-unavailable failure that carries a retryAfter delay; AccountHttpClient builds it for
 * HTTP 500, 502, 503 and 504 and passes retryAfter to RetryPolicy.failed.
 */
package com.miui.cloudbackup.server.transport;

public class RequestServiceTemporaryNotAvailableException extends RequestServiceNotAvailableException {
    public final long retryAfter;

    public RequestServiceTemporaryNotAvailableException(String message, long retryAfter) {
        super(message);
        this.retryAfter = retryAfter;
    }

    public RequestServiceTemporaryNotAvailableException(Throwable cause, long retryAfter) {
        super(cause);
        this.retryAfter = retryAfter;
    }
}
