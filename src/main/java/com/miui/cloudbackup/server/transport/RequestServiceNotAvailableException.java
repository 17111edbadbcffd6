/*
 * RequestException for a service that cannot serve the request; its temporary subtype adds a retry
 * delay.
 */
package com.miui.cloudbackup.server.transport;

public class RequestServiceNotAvailableException extends RequestException {
    public RequestServiceNotAvailableException() {
    }

    public RequestServiceNotAvailableException(String message) {
        super(message);
    }

    public RequestServiceNotAvailableException(Throwable cause) {
        super(cause);
    }
}
