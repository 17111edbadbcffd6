/*
 * Abstract common parent of the transport request exceptions, placing them under
 * RemoteServiceException so that callers can catch any request failure as one type.
 */
package com.miui.cloudbackup.server.transport;

import com.miui.cloudbackup.server.RemoteServiceException;

public abstract class RequestException extends RemoteServiceException {
    public RequestException() {
    }

    public RequestException(String message) {
        super(message);
    }

    public RequestException(String message, Throwable cause) {
        super(message, cause);
    }

    public RequestException(Throwable cause) {
        super(cause);
    }
}
