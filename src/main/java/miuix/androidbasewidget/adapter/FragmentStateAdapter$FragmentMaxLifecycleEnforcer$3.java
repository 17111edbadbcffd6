package miuix.androidbasewidget.adapter;

import androidx.lifecycle.d_2;
import androidx.lifecycle.g_2;
import androidx.lifecycle.i_2;

/**
 * Stateless g_2 implementation with no fields; a() receives a source and an event.
 */
class FragmentStateAdapter$FragmentMaxLifecycleEnforcer$3 implements g_2 {
    @Override
    public void a(i_2 source, d_2.b_2 event) {
        throw null;
    }
}
