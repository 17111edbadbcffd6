// Stand-in for the platform UI library's press-feedback style (not served by any registry).
package miuix.animation;

import android.view.View;

public interface ITouchStyle {

    // The touches of this view drive the feedback
    void handleTouchOf(View view);
}
