/*
 * Checked exception whose public integer error code is set after construction and printed by
 * toString.
 */
package com.xiaomi.micloudkeybag;

public class OperateFailedException extends Exception {
    public int errorCode;

    @Override
    public String toString() {
        return "OperateFailedException, errorCode: " + this.errorCode;
    }
}
