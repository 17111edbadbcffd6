package binder;

import android.content.Context;
import android.view.View;
import android.widget.TextView;

import com.miui.cloudbackup.R;

/**
 * The loading line of the pack list: how many packs have come of how many, and the retry after an
 * error.
 */
public class SummaryBinder {
    private final TextView mLoading;
    private final TextView mRetry;
    private final TextView mCount;

    public SummaryBinder(TextView loading, TextView retry, TextView count) {
        mLoading = loading;
        mRetry = retry;
        mCount = count;
    }

    /**
     * A total below 0 is not known yet.
     */
    public void update(Context context, boolean isQuerying, int loadedCount, int totalCount, boolean hasError) {
        mLoading.setVisibility(isQuerying ? View.VISIBLE : View.GONE);
        mRetry.setVisibility(hasError ? View.VISIBLE : View.GONE);
        mCount.setText(totalCount < 0 ? String.valueOf(loadedCount)
                : context.getString(R.string.pack_loaded_count, loadedCount, totalCount));
    }
}
