/*
 * No-argument callback the queriers call whenever their query state changes.
 */
package com.miui.cloudbackup.task.query;

public interface OnQueryStateChangedListener {
    public void onQueryStateChanged();
}
