// Stand-in for the platform UI library's activity base (not served by any registry; shortened name kept as callers use it), over androidx FragmentActivity.
package miuix.appcompat.app;

import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;

public class G_2 extends FragmentActivity {

    private b_2 actionBar;

    public FragmentManager o0() {
        return getSupportFragmentManager();
    }

    public b_2 L0() {
        if (actionBar == null) {
            actionBar = new b_2(this);
        }
        return actionBar;
    }

    /**
     * Called when the window's extra padding level changes. The level stays 0 on this host, so
     * nothing calls it.
     */
    public void v(int level) {
    }
}
