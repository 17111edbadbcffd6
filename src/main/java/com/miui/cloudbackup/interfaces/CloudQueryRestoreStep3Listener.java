/*
 * Callbacks a third step fires when it finishes, when a restore starts, or when the user goes
 * back.
 */
package com.miui.cloudbackup.interfaces;

public interface CloudQueryRestoreStep3Listener {
    void onFinishStep3();
    void onRestoreStart();
    void onBack();
}
