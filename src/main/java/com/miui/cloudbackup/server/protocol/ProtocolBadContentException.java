/*
 * Subtype of ProtocolException that adds no state, forwarding each constructor's message and cause
 * to its parent.
 */
package com.miui.cloudbackup.server.protocol;

public class ProtocolBadContentException extends ProtocolException {
    public ProtocolBadContentException() {
    }

    public ProtocolBadContentException(String message) {
        super(message);
    }

    public ProtocolBadContentException(String message, Throwable cause) {
        super(message, cause);
    }

    public ProtocolBadContentException(Throwable cause) {
        super(cause);
    }
}
