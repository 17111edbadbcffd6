/*
 * Guided-flow step 3, which only supplies its layout; all behaviour comes from
 * QueryRestoreStep3BaseFragment.
 */
package com.miui.cloudbackup.ui;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.miui.cloudbackup.R;

public class QueryRestoreInGuideStep3Fragment extends QueryRestoreStep3BaseFragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.query_restore_cloud_app_step3, null);
    }
}
