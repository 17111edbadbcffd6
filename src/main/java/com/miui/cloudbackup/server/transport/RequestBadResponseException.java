/*
 * RequestException for a response that cannot be used; AccountHttpClient throws it for a null body
 * or JSON that fails to parse, and does not retry it.
 */
package com.miui.cloudbackup.server.transport;

public class RequestBadResponseException extends RequestException {
    public RequestBadResponseException() {
    }

    public RequestBadResponseException(String message) {
        super(message);
    }

    public RequestBadResponseException(String message, Throwable cause) {
        super(message, cause);
    }

    public RequestBadResponseException(Throwable cause) {
        super(cause);
    }
}
