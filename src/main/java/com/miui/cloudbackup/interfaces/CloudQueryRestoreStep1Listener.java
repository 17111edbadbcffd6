/*
 * Callbacks a first step uses either to report its password result and hand over the step-2
 * fragment to show, or to go back.
 */
package com.miui.cloudbackup.interfaces;

import com.miui.cloudbackup.ui.QueryRestoreStep2BaseFragment;

public interface CloudQueryRestoreStep1Listener {
    void onFinishStep1(boolean rightPsd, QueryRestoreStep2BaseFragment fragment);
    void onBack();
}
