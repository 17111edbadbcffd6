package util;

import android.content.Context;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

/**
 * The pack list's header, which shows the date of the topmost row (the row's tag), and the padding
 * of the list's views for the window's padding level.
 */
public class BackupViewHelper {
    public static void bindHeader(final View header, RecyclerView list) {
        list.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                View top = recyclerView.getChildAt(0);
                ((TextView) header).setText(top == null || top.getTag() == null ? "" : top.getTag().toString());
            }
        });
    }

    public static void applyListPadding(Context context, int level, RecyclerView list) {
        applyViewPadding(context, level, list);
    }

    public static void applyViewPadding(Context context, int level, View view) {
        int padding = Math.round(16 * level * context.getResources().getDisplayMetrics().density);
        view.setPadding(padding, view.getPaddingTop(), padding, view.getPaddingBottom());
    }
}
