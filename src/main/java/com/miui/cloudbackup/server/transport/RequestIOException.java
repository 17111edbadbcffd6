/*
 * Abstract parent for I/O-style request failures, with no message-only constructor.
 */
package com.miui.cloudbackup.server.transport;

public abstract class RequestIOException extends RequestException {
    public RequestIOException() {
    }

    public RequestIOException(Throwable cause) {
        super(cause);
    }
}
