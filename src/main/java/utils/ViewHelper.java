package utils;

import android.view.View;

/**
 * Spacing of a screen's content above its optional bottom link.
 */
public class ViewHelper {
    /**
     * A hidden link leaves the root's bottom padding (spacingRes) in its place; a shown one has its
     * own.
     */
    public static void adjustLayout(View root, View link, int spacingRes) {
        int bottom = link.getVisibility() == View.VISIBLE ? 0 : root.getResources().getDimensionPixelSize(spacingRes);
        root.setPadding(root.getPaddingLeft(), root.getPaddingTop(), root.getPaddingRight(), bottom);
    }
}
