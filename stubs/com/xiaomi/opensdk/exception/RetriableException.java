// Stand-in for the platform maker's open SDK (not served by any registry): a failure worth trying again later.
package com.xiaomi.opensdk.exception;

import java.io.IOException;
import java.io.InterruptedIOException;
import java.net.SocketException;
import java.net.UnknownHostException;

public class RetriableException extends Exception {
    private final long mRetryTime;

    public RetriableException(String message, long retryTime) {
        super(message + " (retry after " + retryTime + ")");
        mRetryTime = retryTime;
    }

    /**
     * Network trouble (no route, refused, reset, timed out) is worth a retry; other IO errors are not.
     */
    public static boolean isRetriableException(IOException e) {
        return e instanceof SocketException || e instanceof InterruptedIOException
                || e instanceof UnknownHostException;
    }
}
