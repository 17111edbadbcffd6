/*
 * Shows the progress of a home-screen restore driven by state callbacks. onStateChange maps state
 * codes to text changes and listener calls, posting UI work through runOnUiThread because
 * callbacks can come from other threads. The cancel button and the back key both cancel every
 * cloud task, and onDestroy removes the fragment from CloudDataCenter's listeners.
 */
package com.miui.cloudbackup.ui;

import android.app.ListFragment;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.miui.cloudbackup.R;
import com.miui.cloudbackup.interfaces.CloudQueryRestoreStep3Listener;
import com.miui.cloudbackup.manager.CloudDataCenter;
import com.miui.cloudbackup.state.Listener;
import com.miui.cloudbackup.state.StateInfo;
import com.miui.cloudbackup.task.CloudTaskManager;
import com.xiaomi.mistatistic.sdk.MiStatInterface;

import miui.cloud.common.XLogger;

public class QueryRestoreStep3BaseFragment extends ListFragment implements View.OnClickListener, Listener {
    private static String TAG = "QueryRestoreStep3BaseFragment";

    private static String MI_STAT = "桌面恢复进度";

    protected TextView mDescriptionTv;
    protected Button mCancelBtn;

    protected CloudQueryRestoreStep3Listener mStep3Listener;

    public void onViewCreated(View view, Bundle savedInstanceState) {
        initCommonView(view);
    }

    public void onActivityCreated(Bundle savedInstanceState) {
        // The view must be focusable and focused so its key listener receives the back key.
        getView().setFocusableInTouchMode(true);
        getView().requestFocus();
        getView().setOnKeyListener(new View.OnKeyListener() {
            public boolean onKey(View v, int keyCode, KeyEvent event) {

                if(event.getAction()==KeyEvent.ACTION_DOWN){
                    switch(keyCode){
                        case KeyEvent.KEYCODE_BACK:
                            CloudTaskManager.getInstance().cancelAllCloudTask();
                            break;
                    }
                }
                // Returning false lets the back key go on to its default handling after the tasks
                // are cancelled.
                return false;
            }
        });

        // mCancelBtn is already set, since onViewCreated calls initCommonView before
        // onActivityCreated.
        mCancelBtn.setOnClickListener(this);
        super.onActivityCreated(savedInstanceState);
    }

    @Override
    public void onResume() {
        super.onResume();
        MiStatInterface.recordPageStart(getActivity(), MI_STAT);
    }

    @Override
    public void onPause() {
        super.onPause();
        MiStatInterface.recordPageEnd();
    }

    public void onClick(View view) {
        if (view.getId() == R.id.cancel) {
            MiStatInterface.recordCountEvent("点击按钮", "取消");
            CloudTaskManager.getInstance().cancelAllCloudTask();
            // Tasks are cancelled before the listener leaves the step.
            mStep3Listener.onBack();
        }
    }

    public void setCloudQueryRestoreStep3Listener(CloudQueryRestoreStep3Listener step3Listener) {
        mStep3Listener = step3Listener;
    }

    private void initCommonView(View view) {
        mDescriptionTv = (TextView) view.findViewById(R.id.tv_description);
        mCancelBtn = (Button) view.findViewById(R.id.cancel);
        mCancelBtn.setTag(getString(R.string.button_cancel));
        // Starts the progress text at 0 until the first progress state arrives.
        mDescriptionTv.setText(String.format(getString(R.string.download_settings), Integer.valueOf(0)));
    }


    public void onStateChange(final StateInfo stateInfo) {
        XLogger.logv("onStateChange: " + stateInfo.state);
        if (getActivity() == null) {
            // fragment is detached, the activity can no longer be used to change the ui
            return;
        }
        // This branch and the onBack call below run on the caller's thread, not posted to the UI
        // thread.
        if (stateInfo.state == 45) {
            mStep3Listener.onFinishStep3();
        } else if (stateInfo.state == 42) {
            getActivity().runOnUiThread(new Runnable() {
                public void run() {
                    mDescriptionTv.setText(String.format(
                            getString(R.string.download_settings),
                            Integer.valueOf(stateInfo.progress)));
                }
            });
        } else if (stateInfo.state == 46) {
            getActivity().runOnUiThread(new Runnable() {
                public void run() {
                    Toast.makeText(getActivity(), R.string.desktop_downloading,
                            Toast.LENGTH_LONG).show();
                }
            });
            mStep3Listener.onBack();
        } else if (stateInfo.state == 43) {
            getActivity().runOnUiThread(new Runnable() {
                public void run() {
                    mDescriptionTv.setText(R.string.wait_icon_download);
                }
            });
        } else if (stateInfo.state == 44) {
            // Here onRestoreStart runs inside the posted Runnable, after the text and button
            // change.
            getActivity().runOnUiThread(new Runnable() {
                public void run() {
                    mDescriptionTv.setText(R.string.recover_home_settings);
                    mCancelBtn.setText(R.string.recover_settings_description);
                    mStep3Listener.onRestoreStart();
                }
            });
        } else if (stateInfo.state == 49) {
            getActivity().runOnUiThread(new Runnable() {
                public void run() {
                    mDescriptionTv.setText(R.string.recover_miui_settings);
                    mCancelBtn.setText(R.string.recover_settings_description);
                    mStep3Listener.onRestoreStart();
                }
            });
        }
    }

    public void onDestroy() {
        XLogger.logv("remove listener: " + this);
        // The data center may never have been created, so it is checked before removing the
        // listener.
        if (CloudDataCenter.getInstance() != null) {
            CloudDataCenter.getInstance().removeListener(this);
        }
        super.onDestroy();
    }

}
