/*
 * Subtype of RequestServiceNotAvailableException, so catch blocks for that type also receive it.
 */
package com.miui.cloudbackup.server.transport;

public class RequestGatewayTimeoutException extends RequestServiceNotAvailableException {
    public RequestGatewayTimeoutException() {
    }

    /**
     * Keeps the underlying failure available through getCause.
     */
    public RequestGatewayTimeoutException(Throwable cause) {
        super(cause);
    }
}
