/*
 * Adds the same vertical gap above and below every row of a RecyclerView, and none at the sides.
 */
package decoration;

import android.content.Context;
import android.graphics.Rect;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

/**
 * Spaces the rows of a list apart.
 */
public class ListDecoration extends RecyclerView.ItemDecoration {
    private final int mSpace;

    public ListDecoration(Context context) {
        // 4 dp rounded to pixels: at density 2.75 this is 11 px, so neighbouring rows end up 22 px
        // apart.
        mSpace = Math.round(4 * context.getResources().getDisplayMetrics().density);
    }

    @Override
    public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
        outRect.set(0, mSpace, 0, mSpace);
    }
}
