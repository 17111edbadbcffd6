package miuix.androidbasewidget.adapter;

import android.os.Handler;

import androidx.lifecycle.d_2;
import androidx.lifecycle.g_2;
import androidx.lifecycle.i_2;

class FragmentStateAdapter$5 implements g_2 {
    Handler handler;
    Runnable runnable;

    @Override
    public void a(i_2 source, d_2.b_2 event) {
        // Only ON_DESTROY is handled: the pending runnable is removed from handler so it cannot
        // run afterwards.
        if (event == d_2.b_2.ON_DESTROY) {
            this.handler.removeCallbacks(this.runnable);
            source.e0().c(this);
        }
    }
}
