package com.miui.cloudbackup.server.protocol.ipc;

import com.miui.cloudbackup.server.protocol.ProtocolException;

/**
 * The backup centre refused an operation with its error code.
 */
public class CloudBackupOperationFailedException extends ProtocolException {
    public final int errorCode;

    public CloudBackupOperationFailedException(int errorCode, String message) {
        super("code " + errorCode + ": " + message);
        this.errorCode = errorCode;
    }
}
