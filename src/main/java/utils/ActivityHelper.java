package utils;

import android.app.Activity;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;

public abstract class ActivityHelper {
    /**
     * For an activity that only hosts a dialog: its own window stays see-through, so only the
     * dialog shows over the screen below.
     */
    public static void applyTheme(Activity activity) {
        activity.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
    }
}
