/*
 * Mutable holder for total and left counts plus an overall progress value.
 */
package com.miui.cloudbackup.state;

public class ProgressInfo {
    public int total;
    public int left;
    public int totalProgress;
}
