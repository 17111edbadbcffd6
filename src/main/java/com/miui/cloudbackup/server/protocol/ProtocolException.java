package com.miui.cloudbackup.server.protocol;

import com.miui.cloudbackup.server.RemoteServiceException;

/**
 * The server answered, but not in the form the protocol expects.
 */
public class ProtocolException extends RemoteServiceException {
    public ProtocolException() {
    }

    public ProtocolException(String message) {
        super(message);
    }

    public ProtocolException(String message, Throwable cause) {
        super(message, cause);
    }

    public ProtocolException(Throwable cause) {
        super(cause);
    }
}
