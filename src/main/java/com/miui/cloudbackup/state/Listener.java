/*
 * Callback that receives a StateInfo whenever an observed state changes.
 */
package com.miui.cloudbackup.state;

public interface Listener {
    public void onStateChange(StateInfo stateInfo);
}
