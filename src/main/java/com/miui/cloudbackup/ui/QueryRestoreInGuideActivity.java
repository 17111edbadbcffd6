/*
 * Runs the restore flow as pages in page_content: a step 1 choice, then on recover the step 2
 * list, then the inherited step 3 flow. A back view in the layout appears whenever a page is
 * pushed. Back navigation pops pages, cancels restore tasks when leaving the second pushed page,
 * and finishes with RESULT_CANCELED once the stack is empty.
 */
package com.miui.cloudbackup.ui;

import android.app.Fragment;
import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;

import com.miui.cloudbackup.CloudBackupCondition;
import com.miui.cloudbackup.R;
import com.miui.cloudbackup.manager.CloudBackupManager;
import com.miui.cloudbackup.manager.MetadataManager;
import com.miui.cloudbackup.task.CloudTaskManager;
import com.miui.cloudbackup.utils.CloudBackupUtils;
import com.miui.cloudbackup.utils.CloudUtils;
import com.miui.cloudbackup.utils.FriendlyFragmentUtils;
import com.xiaomi.mistatistic.sdk.MiStatInterface;

import miui.accounts.ExtraAccountManager;
import miui.cloud.common.XLogger;

public class QueryRestoreInGuideActivity extends QueryRestoreBaseActivity
        implements View.OnClickListener {
    private static String TAG = "QueryRestoreInGuideActivity";

    private View mBackView;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Without a Xiaomi account, the activity finishes at once.
        if (ExtraAccountManager.getXiaomiAccount(getApplicationContext()) == null) {
            XLogger.logv("no account or not syncable, stopself");
            super.onCreate(savedInstanceState);
            finish();
        } else {
            // The layout and back view must exist before the step 1 fragment is added to
            // page_content. The super call, which binds the service, comes after both.
            initView();
            loadChooseFragment();
            super.onCreate(savedInstanceState);
        }
    }

    @Override
    public void onClick(View v) {
        // Only the back view is handled. It records a count event, then takes the same path as the
        // system back key.
        if (v.getId() == R.id.back) {
            MiStatInterface.recordCountEvent("点击按钮", "返回");
            onBackPressed();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        final int id = item.getItemId();
        switch (id) {
            case android.R.id.home:
                onBack();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    @Override
    public void onBackPressed() {
        onBack();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode,
            Intent data) {
        final int REQUEST_CODE_WIFI = 0;
        // Only request code 0 is handled. After it the flow always moves to step 2 with recover
        // true, whether or not Wi-Fi came up.
        if (requestCode == REQUEST_CODE_WIFI) {
            if (CloudBackupUtils.isWifiConnected(this)) {
                XLogger.logv("try query");
                if (CloudBackupManager.getInstance() != null) {
                    // When Wi-Fi is on and the manager exists, metadata is queried on a separate
                    // thread, so step 2 is shown without waiting for that query.
                    final CloudBackupCondition condition = new CloudBackupCondition(
                            this, true, false,
                            CloudUtils.RetryIntervalLevel.LEVEL2);
                    new Thread() {
                        @Override
                        public void run() {
                            MetadataManager.getInstance()
                                    .queryAndUpdateMetadata(
                                            ExtraAccountManager
                                                    .getXiaomiAccount(getApplicationContext()),
                                            condition);
                        }
                    }.start();
                }
            }
            onFinishStep1(true, new QueryRestoreInGuideStep2Fragment());
        }
    }

    @Override
    public void onFinishStep1(boolean recover,
            QueryRestoreStep2BaseFragment mQueryRestoreStep2Fragment) {

        XLogger.logv("clear anti cover state");
        // The anti-cover state is cleared with this activity's tag before either choice is acted
        // on.
        CloudBackupUtils.clearAntiCoverBackupState(getApplicationContext(), 202, TAG);

        if (recover) {
            MiStatInterface.recordCountEvent("开机引导", "恢复");
            loadMetaListFragment(mQueryRestoreStep2Fragment);
        } else {
            MiStatInterface.recordCountEvent("开机引导", "作为新手机");
            setResult(RESULT_OK);
            finish();
        }
    }

    @Override
    public void onBack() {
        // popBackStack is asynchronous, so the counts read after it are still the counts from
        // before the pop. At two, the second pushed page is being left and all restore tasks are
        // cancelled. At one, the stack is about to empty, so the back view is hidden. At zero, the
        // activity finishes cancelled.
        if (getFragmentManager().getBackStackEntryCount() > 0) {
            popupFragment();
            if (getFragmentManager().getBackStackEntryCount() == 2) {
                CloudTaskManager.getInstance().cancelAllRestoreTask();
            } else if (getFragmentManager().getBackStackEntryCount() == 1) {
                mBackView.setVisibility(View.GONE);
            }
        } else {
            setResult(RESULT_CANCELED);
            finish();
        }
    }

    private void loadMetaListFragment(
            QueryRestoreStep2BaseFragment mQueryRestoreStep2Fragment) {
        mQueryRestoreStep2Fragment.setCloudQueryRestoreStep2Listener(this);
        replaceFragment(mQueryRestoreStep2Fragment, R.id.page_content, false, true);
    }

    @Override
    public void replaceFragment(Fragment f, int resourceId,
            boolean popupTop, boolean addToBackStack) {
        super.replaceFragment(f, resourceId, popupTop, addToBackStack);
        // The back view is shown whenever a page is pushed; hiding it is left to onBack.
        if (addToBackStack) {
            mBackView.setVisibility(View.VISIBLE);
        }
    }

    private void initView() {
        setContentView(R.layout.query_restore_cloud_app);
        mBackView = findViewById(R.id.back);
        mBackView.setVisibility(View.GONE);
        mBackView.setOnClickListener(this);
    }

    private void loadChooseFragment() {
        overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_left);
        QueryRestoreInGuideStep1Fragment queryRestoreInGuideStep1Fragment = new QueryRestoreInGuideStep1Fragment();
        // This activity is set as the step 1 listener, so the user's choice arrives in
        // onFinishStep1.
        queryRestoreInGuideStep1Fragment.setCloudQueryRestoreStep1Listener(this);
        FriendlyFragmentUtils.addFragment(getFragmentManager(),
                R.id.page_content, queryRestoreInGuideStep1Fragment);
    }
}
