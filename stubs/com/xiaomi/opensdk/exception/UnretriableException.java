// Stand-in for the platform maker's open SDK (not served by any registry): a failure that a retry will not fix.
package com.xiaomi.opensdk.exception;

public class UnretriableException extends Exception {
    public UnretriableException(String message) {
        super(message);
    }

    public UnretriableException(Throwable cause) {
        super(cause);
    }
}
