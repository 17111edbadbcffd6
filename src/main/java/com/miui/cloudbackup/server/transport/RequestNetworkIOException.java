/*
 * Wraps a network IOException; AccountHttpClient retries requests that fail with it.
 */
package com.miui.cloudbackup.server.transport;

public class RequestNetworkIOException extends RequestIOException {
    public RequestNetworkIOException() {
    }

    public RequestNetworkIOException(Throwable cause) {
        super(cause);
    }
}
