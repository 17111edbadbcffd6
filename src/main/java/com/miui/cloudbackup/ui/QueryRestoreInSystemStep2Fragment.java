/*
 * In-system version of restore step 2. It inflates its own layout, runs the base class setup and
 * then binds a back text and a Next button. Both controls route to this class's onClick, which
 * replaces the base click handler. Next is refused with a toast in user mode 1. Otherwise it asks
 * for confirmation, and confirming gives the step 2 listener the selected device's udid, a new
 * in-system step 3 fragment and the android.R.id.content container. Every other click goes to the
 * base class handler.
 */
package com.miui.cloudbackup.ui;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.miui.cloudbackup.R;

import miui.os.Build;

public class QueryRestoreInSystemStep2Fragment extends QueryRestoreStep2BaseFragment {
    private TextView mBackTextView;
    private Button mNextButton;
    private LinearLayout mQueryRestoreLogoView;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.query_restore_in_system_step2, null);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        // Base class setup runs before this class binds its own views.
        super.onViewCreated(view, savedInstanceState);
        initSelfView(view);
    }

    private void initSelfView(View view) {
        mBackTextView = (TextView) view.findViewById(R.id.back_view);
        mNextButton = (Button) view.findViewById(R.id.next);
        mNextButton.setTag(getString(R.string.button_next));
        // Both controls use the base class's OnClickListener, through the onClick override below.
        mNextButton.setOnClickListener(this);
        mBackTextView.setOnClickListener(this);
        mQueryRestoreLogoView = (LinearLayout) view.findViewById(R.id.query_restore_logo);
        // The logo area gets the same query_restore_bg background as QueryRestoreLogoView.
        Drawable background = getResources().getDrawable(R.drawable.query_restore_bg);
        mQueryRestoreLogoView.setBackground(background);
    }

    @Override
    public void onClick(View v) {
        // Only Next is handled here. The back view falls through to super.onClick.
        if (v.getId() == R.id.next) {
            // user mode 1 is the lite mode
            if (Build.getUserMode() == 1) {
                // mActivity comes from the base class.
                Toast.makeText(mActivity, R.string.can_not_restore_in_lite_mode, Toast.LENGTH_SHORT).show();
            } else {
                // Step 3 is reached only through the dialog's confirm button. Cancel dismisses the
                // dialog and stays on this step.
                showConfirmDialog();
            }
        } else {
            super.onClick(v);
        }
    }

    private void showConfirmDialog() {
        new AlertDialog.Builder(getActivity()).setTitle(getString(R.string.confirm_restore_title))
                .setMessage(getString(R.string.confirm_restore_summary))
                .setIconAttribute(android.R.attr.alertDialogIcon)
                .setCancelable(true)
                .setPositiveButton(R.string.confirm_restore, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Step 3 replaces content in android.R.id.content, the container the
                        // in-system activity uses for its fragments.
                        mStep2Listener.onFinishStep2(mCurrentPhoneDescription.mUdid, new QueryRestoreInSystemStep3Fragment(), android.R.id.content);
                    }
                })
        .setNegativeButton(R.string.button_cancel, null)
        .create().show();
    }
}
