/*
 * A frame layout that inflates the restore summary layout into itself and keeps its summary text
 * view.
 */
package com.miui.cloudbackup.ui;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.miui.cloudbackup.R;

public class QueryRestoreSummaryView extends FrameLayout {
    private View mQueryRestoreSummaryView;
    private TextView mSummaryTextView;

    public QueryRestoreSummaryView(Context context) {
        super(context);

        initView(context);
    }

    private void initView(Context context) {
        // With a root passed, inflate attaches the layout to this frame and returns the frame
        // itself, so this field holds this view.
        mQueryRestoreSummaryView = LayoutInflater.from(context).inflate(
                R.layout.query_restore_summary_view, this);

        mSummaryTextView = (TextView) mQueryRestoreSummaryView.findViewById(R.id.restore_summary);
    }
}
