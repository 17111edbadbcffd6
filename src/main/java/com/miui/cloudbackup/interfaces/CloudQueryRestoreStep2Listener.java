/*
 * Callbacks a second step uses either to pass on a title, the chosen position and the step-3
 * fragment, or to go back.
 */
package com.miui.cloudbackup.interfaces;

import com.miui.cloudbackup.ui.QueryRestoreStep3BaseFragment;

public interface CloudQueryRestoreStep2Listener {
    void onFinishStep2(String title, QueryRestoreStep3BaseFragment fragment, int position);
    void onBack();
}
