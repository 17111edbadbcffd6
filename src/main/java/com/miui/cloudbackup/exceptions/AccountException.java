/*
 * A checked exception type with a no-argument form and a message-plus-cause form; it adds no state
 * or behaviour beyond Exception.
 */
package com.miui.cloudbackup.exceptions;

public class AccountException extends Exception {

    public AccountException() {
        super();
    }

    public AccountException(String detailMessage, Throwable cause) {
        super(detailMessage, cause);
    }

}
