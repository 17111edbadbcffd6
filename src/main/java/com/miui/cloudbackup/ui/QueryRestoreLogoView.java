/*
 * Header view shown in the in-system step 1 list. It inflates the cloud_back_up_query_restore
 * layout into itself, sets the restore background and closes the hosting activity when its back
 * text is tapped.
 */
package com.miui.cloudbackup.ui;

import android.app.Activity;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.miui.cloudbackup.R;

public class QueryRestoreLogoView extends FrameLayout implements View.OnClickListener {
    private View mQueryRestoreLogoView;
    private TextView mBackTextView;

    public QueryRestoreLogoView(Context context) {
        super(context);
        initView(context);
    }

    private void initView(Context context) {
        // Because this view is passed as the root, inflate attaches the layout and returns this
        // view, so mQueryRestoreLogoView refers to this view itself.
        mQueryRestoreLogoView = LayoutInflater.from(context).inflate(R.layout.cloud_back_up_query_restore, this);
        mBackTextView = (TextView) mQueryRestoreLogoView.findViewById(R.id.back_view);
        mBackTextView.setOnClickListener(this);
        Drawable background = getResources().getDrawable(R.drawable.query_restore_bg);
        setBackground(background);
    }

    @Override
    public void onClick(View v) {
        Context context = getContext();
        // Nothing happens when the view's context is not an Activity, for example a wrapped
        // context.
        if (v == mBackTextView && context instanceof Activity) {
            Activity activity = (Activity) context;
            activity.finish();
        }
    }
}
