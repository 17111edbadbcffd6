// Stand-in for the platform UI library's action bar (not served by any registry), over the window's framework ActionBar.
package miuix.appcompat.app;

import android.app.Activity;
import android.graphics.drawable.Drawable;

public class ActionBar {

    private final Activity activity;

    ActionBar(Activity activity) {
        this.activity = activity;
    }

    // Hides the bar; a window without one has nothing to hide
    public void hide() {
        android.app.ActionBar bar = activity.getActionBar();
        if (bar != null) {
            bar.hide();
        }
    }

    // Sets the bar's background
    public void setBackgroundDrawable(Drawable background) {
        android.app.ActionBar bar = activity.getActionBar();
        if (bar != null) {
            bar.setBackgroundDrawable(background);
        }
    }

    // Sets the title; the activity passes it on to its bar
    public void setTitle(CharSequence title) {
        activity.setTitle(title);
    }
}
