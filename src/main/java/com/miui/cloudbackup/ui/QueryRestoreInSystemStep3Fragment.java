/*
 * In-system version of restore step 3. It inflates its own layout, runs the base class view setup,
 * binds a back text and gives the logo area the shared background. Tapping back cancels every
 * restore task through CloudTaskManager and then calls the step 3 listener's onBack. All other
 * clicks go to the base class handler.
 */
package com.miui.cloudbackup.ui;

import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.miui.cloudbackup.R;
import com.miui.cloudbackup.task.CloudTaskManager;

public class QueryRestoreInSystemStep3Fragment extends QueryRestoreStep3BaseFragment {
    private static String TAG = QueryRestoreInGuideStep3Fragment.class.getSimpleName();
    private TextView mBackTextView;
    private LinearLayout mQueryRestoreLogoView;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.query_restore_in_system_step3, null);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        // Base class setup runs before the back view is bound.
        super.onViewCreated(view, savedInstanceState);
        initSelfView(view);
    }

    private void initSelfView(View view) {
        mBackTextView = (TextView) view.findViewById(R.id.back_view);
        mBackTextView.setOnClickListener(this);
        mQueryRestoreLogoView = (LinearLayout) view.findViewById(R.id.query_restore_logo);
        Drawable background = getResources().getDrawable(R.drawable.query_restore_bg);
        mQueryRestoreLogoView.setBackground(background);
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.back_view) {
            // Restore tasks are cancelled first, so they are already stopped when the listener
            // moves the user away from this page.
            CloudTaskManager.getInstance().cancelAllRestoreTask();
            mStep3Listener.onBack();
        } else {
            super.onClick(v);
        }
    }
}
