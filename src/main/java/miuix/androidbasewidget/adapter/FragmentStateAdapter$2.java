package miuix.androidbasewidget.adapter;

import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleEventObserver;
import androidx.lifecycle.LifecycleOwner;

/**
 * Stateless LifecycleEventObserver built with no arguments; onStateChanged() gets owner and event.
 */
class FragmentStateAdapter$2 implements LifecycleEventObserver {
    FragmentStateAdapter$2() {
    }

    @Override
    public void onStateChanged(LifecycleOwner source, Lifecycle.Event event) {
        throw null;
    }
}
