/*
 * Handler cleanup observer: on ON_DESTROY it drops the pending runnable from the handler and
 * unregisters itself, so handler and runnable must be assigned before registration.
 */
package miuix.androidbasewidget.adapter;

import android.os.Handler;

import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleEventObserver;
import androidx.lifecycle.LifecycleOwner;

class FragmentStateAdapter$5 implements LifecycleEventObserver {
    Handler handler;
    Runnable runnable;

    @Override
    public void onStateChanged(LifecycleOwner source, Lifecycle.Event event) {
        if (event == Lifecycle.Event.ON_DESTROY) {
            this.handler.removeCallbacks(this.runnable);
            source.getLifecycle().removeObserver(this);
        }
    }
}
