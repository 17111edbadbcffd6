/*
 * Checked exception marking that a paged query hit its request limit.
 */
package com.miui.cloudbackup.task.query;

public class QueryRequestExcessException extends Exception {
    public QueryRequestExcessException(String message) {
        super(message);
    }
}
