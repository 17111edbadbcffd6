/*
 * Checked exception whose message is the given package name.
 */
package com.miui.cloudbackup.exception;

public class UnsupportedHomeException extends Exception {

    public UnsupportedHomeException(String packageName) {
        super(packageName);
    }

}
