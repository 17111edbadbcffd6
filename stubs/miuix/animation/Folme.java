// Stand-in for the platform UI library's animation entry point (not served by any registry): press feedback by dimming the views while pressed.
package miuix.animation;

import android.view.MotionEvent;
import android.view.View;

public class Folme {

    private static final float PRESSED_ALPHA = 0.6f;

    public static IFolme useAt(final View... targets) {
        // The listener returns false, so the view still gets its clicks
        return () -> view -> view.setOnTouchListener((v, event) -> {
            int action = event.getActionMasked();
            if (action == MotionEvent.ACTION_DOWN || action == MotionEvent.ACTION_UP
                    || action == MotionEvent.ACTION_CANCEL) {
                float alpha = action == MotionEvent.ACTION_DOWN ? PRESSED_ALPHA : 1f;
                for (View target : targets) {
                    target.setAlpha(alpha);
                }
            }
            return false;
        });
    }
}
