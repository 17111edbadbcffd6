// Stand-in for the platform's device-credential SDK (not served by any registry): its failure type.
package com.xiaomi.security.devicecredential;

public class SecurityDeviceCredentialManager {
    public static class OperationFailedException extends Exception {
        public OperationFailedException(Throwable cause) {
            super(cause);
        }
    }
}
