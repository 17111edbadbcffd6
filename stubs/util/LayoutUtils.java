// Stand-in for the platform UI library's layout helper (not served by any registry): places a child, mirrored in a right-to-left parent.
package util;

import android.view.View;
import android.view.ViewGroup;

public class LayoutUtils {

    public static void layoutChild(ViewGroup parent, View child, int left, int top, int right, int bottom) {
        if (parent.getLayoutDirection() == View.LAYOUT_DIRECTION_RTL) {
            int width = parent.getWidth();
            child.layout(width - right, top, width - left, bottom);
        } else {
            child.layout(left, top, right, bottom);
        }
    }
}
