// Stand-in for the platform UI library's action bar (not served by any registry; shortened name kept as callers use it), over the window's framework ActionBar.
package miuix.appcompat.app;

import android.app.ActionBar;
import android.app.Activity;
import android.graphics.drawable.Drawable;

public class b_2 {

    private final Activity activity;

    b_2(Activity activity) {
        this.activity = activity;
    }

    // Hides the bar; a window without one has nothing to hide
    public void k() {
        ActionBar bar = activity.getActionBar();
        if (bar != null) {
            bar.hide();
        }
    }

    // Sets the bar's background
    public void o(Drawable background) {
        ActionBar bar = activity.getActionBar();
        if (bar != null) {
            bar.setBackgroundDrawable(background);
        }
    }

    // Sets the title; the activity passes it on to its bar
    public void t(CharSequence title) {
        activity.setTitle(title);
    }
}
