package miuix.androidbasewidget.adapter;

import androidx.lifecycle.d_2;
import androidx.lifecycle.g_2;
import androidx.lifecycle.i_2;

/**
 * Stateless g_2 implementation built with no arguments; a() takes a source and an event.
 */
class FragmentStateAdapter$2 implements g_2 {
    FragmentStateAdapter$2() {
    }

    @Override
    public void a(i_2 source, d_2.b_2 event) {
        throw null;
    }
}
