/*
 * Guided-flow version of restore step 2. It inflates its own layout and lets
 * QueryRestoreStep2BaseFragment run its view setup first, then binds its own back and next
 * controls. Back goes through the activity's back handling, and Skip is hidden. Next gives the
 * step 2 listener the selected device's udid, a new guided step 3 fragment and the
 * R.id.page_content container.
 */
package com.miui.cloudbackup.ui;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.miui.cloudbackup.R;
import com.miui.cloudbackup.utils.CloudBackupUtils;

public class QueryRestoreInGuideStep2Fragment extends QueryRestoreStep2BaseFragment {

    private View mBack;
    private TextView mSkip;
    private View mNext;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.query_restore_cloud_app_step2, null);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        // Base class view setup runs before this class binds its own buttons.
        super.onViewCreated(view, savedInstanceState);
        findView(view);
        initView();
    }

    private void findView(View view) {
        mBack = CloudBackupUtils.getProvsionBtnView(view.findViewById(R.id.back), view.findViewById(R.id.back_global));
        mSkip = (TextView) view.findViewById(R.id.skip);
        mNext = CloudBackupUtils.getProvsionBtnView(view.findViewById(R.id.next), view.findViewById(R.id.next_global));
    }

    private void initView() {
        mBack.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                getActivity().onBackPressed();
            }
        });
        mSkip.setVisibility(View.GONE);
        mNext.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Uses mCurrentPhoneDescription, the device chosen in the base class. Step 3 goes
                // into R.id.page_content, while the in-system flow uses android.R.id.content.
                mStep2Listener.onFinishStep2(mCurrentPhoneDescription.mUdid, new QueryRestoreInGuideStep3Fragment(), R.id.page_content);
            }
        });
    }
}
