/*
 * Checked exception that carries neither a message nor a cause.
 */
package com.miui.cloudbackup.exception;

public class NoAccountException extends Exception {

    public NoAccountException() {
    }

}
