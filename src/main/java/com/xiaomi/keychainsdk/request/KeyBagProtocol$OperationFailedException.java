/*
 * Checked exception carrying a server error code, message and retry-after value.
 */
package com.xiaomi.keychainsdk.request;

public class KeyBagProtocol$OperationFailedException extends Exception {
    /**
     * All three fields are public and no constructor sets them, so throwers fill them in directly.
     */
    public int errorCode;
    public String errMessage;
    public long retryAfter;

    @Override
    public String toString() {
        // Unset fields appear as defaults, 0 or null.
        return "errorCode: " + this.errorCode + " errMessage: " + this.errMessage + " retryAfter: " + this.retryAfter;
    }
}
