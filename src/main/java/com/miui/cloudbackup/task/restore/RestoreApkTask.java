/*
 * Lets a restore task report which package it works on.
 */
package com.miui.cloudbackup.task.restore;

public interface RestoreApkTask {
    String getPackageName();
}
