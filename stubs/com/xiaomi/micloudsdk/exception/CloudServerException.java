// Stand-in for the cloud SDK (not served by any registry): the server answered with an HTTP error status.
package com.xiaomi.micloudsdk.exception;

public class CloudServerException extends Exception {
    /** Milliseconds the server asked to wait (Retry-After), or -1. */
    public final long retryTime;
    private final int mStatusCode;

    public CloudServerException(int statusCode, long retryTime) {
        super("HTTP " + statusCode);
        mStatusCode = statusCode;
        this.retryTime = retryTime;
    }

    public int getStatusCode() {
        return mStatusCode;
    }
}
