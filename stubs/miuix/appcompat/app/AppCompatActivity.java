// Stand-in for the platform UI library's activity base (not served by any registry), over androidx FragmentActivity.
package miuix.appcompat.app;

import androidx.fragment.app.FragmentActivity;

public class AppCompatActivity extends FragmentActivity {

    private ActionBar actionBar;

    public ActionBar getCompatActionBar() {
        if (actionBar == null) {
            actionBar = new ActionBar(this);
        }
        return actionBar;
    }

    /**
     * Called when the window's extra padding level changes. The level stays 0 on this host, so
     * nothing calls it.
     */
    public void onExtraPaddingLevelChanged(int level) {
    }
}
