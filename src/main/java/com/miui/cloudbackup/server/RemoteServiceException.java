/*
 * Checked base exception for failures in talking to the remote service; its four constructors
 * mirror the message and cause forms of Exception.
 */
package com.miui.cloudbackup.server;

public class RemoteServiceException extends Exception {
    public RemoteServiceException() {
    }

    public RemoteServiceException(String message) {
        super(message);
    }

    public RemoteServiceException(String message, Throwable cause) {
        super(message, cause);
    }

    public RemoteServiceException(Throwable cause) {
        super(cause);
    }
}
