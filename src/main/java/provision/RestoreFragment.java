/*
 * Starts or joins the restore and passes its end to the host. onCreate registers for progress
 * events and starts a restore from the arguments device_id, is_v1 and restore_wechat_app_data, but
 * only when LauncherProgressProvider has no listener yet. Either way, the running RestoreTask is
 * then taken from the provider. Progress events change the text, and onTaskFinished reports either
 * the finish or an IOException through RestoreFlowCallback.
 */
package provision;

import android.accounts.Account;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import callback.RestoreFlowCallback;

import com.miui.cloudbackup.R;

import common.BackPressHandler;

import core.LauncherProgressProvider;

import helper.AccountHelper;

import java.io.IOException;

import progress.ProgressNotifier;

import restoretask.RestoreTask;

import protocol.RestoreParams;

/**
 * Runs the setup's restore of the chosen backup (its apps, and WeChat's data when chosen) and shows
 * its progress; its end is the restore's finish or error.
 */
public class RestoreFragment extends Fragment implements BackPressHandler, ProgressNotifier.Callback {
    private RestoreTask mTask;
    private TextView mProgress;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ProgressNotifier.register(this);
        Bundle args = requireArguments();
        // A listener already present means a restore is running, so this fragment joins it instead
        // of starting a second one.
        if (LauncherProgressProvider.getListener() == null) {
            Account account = AccountHelper.getAccount(requireActivity());
            // The flags always hold 2 for the apps, and choosing WeChat data adds 4, so 2|4 = 6
            // with WeChat and 2 without; the content is passed as null.
            LauncherProgressProvider.startRestore(requireContext(), account, args.getString("device_id"),
                    args.getBoolean("is_v1"), false,
                    new RestoreParams(2 | (args.getBoolean("restore_wechat_app_data") ? 4 : 0), null), 0, true);
        }
        // Read after the start call, so it is either the restore just started or the one already
        // running.
        mTask = (RestoreTask) LauncherProgressProvider.getListener();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.restore_page, container, false);
        LinearLayout items = root.findViewById(R.id.items);
        TextView title = new TextView(getContext());
        title.setText(R.string.restore_from_cloud);
        items.addView(title);
        mProgress = new TextView(getContext());
        mProgress.setText(R.string.desktop_recovering);
        items.addView(mProgress);
        return root;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Registration runs from onCreate to onDestroy, so events still arrive while the view is
        // gone; that is why onTaskProgressChanged checks mProgress.
        ProgressNotifier.unregister(this);
    }

    @Override
    public void onTaskStarted() {
    }

    @Override
    public void onTaskProgressChanged() {
        // A progress event can come before onCreateView has made the text view.
        if (mProgress != null) {
            mProgress.setText(R.string.process_whole_recovery);
        }
    }

    @Override
    public void onTaskFinished() {
        // The task can end after the fragment has left its activity; then nothing is reported.
        if (getActivity() == null) {
            return;
        }
        // A null task counts as a failure, as does a task that has not succeeded.
        if (mTask != null && mTask.isSuccess()) {
            ((RestoreFlowCallback) getActivity()).onRestoreFinished(requireArguments().getString("device_id"));
        } else {
            ((RestoreFlowCallback) getActivity()).onRestoreError(new IOException("restore of "
                    + requireArguments().getString("device_id") + " failed"));
        }
    }

    /**
     * The restore goes on; back does not leave it.
     */
    @Override
    public void handleBack() {
    }
}
