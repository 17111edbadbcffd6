/*
 * Builds the restore step's first screen from a pack summary query that onCreateView starts and
 * onDestroyView cancels. When the query ends, a failure goes to RestoreFlowCallback.onRestoreError
 * and an empty pack list goes to ProvisionNavigator.autoSkip. Otherwise two buttons are added: one
 * hands the first backup and the whole list to RestoreSelectionListener, the other completes the
 * flow. The host activity is cast to all three interfaces, so it has to implement each of them.
 */
package provision;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;

import androidx.fragment.app.Fragment;

import callback.ProvisionNavigator;
import callback.RestoreFlowCallback;
import callback.RestoreSelectionListener;

import com.miui.cloudbackup.R;
import com.miui.cloudbackup.server.transport.CloudBackupNetwork;
import com.miui.cloudbackup.task.query.PagePackUiSummaryQuerier;

import common.BackPressHandler;

import java.util.ArrayList;
import java.util.List;

import model.RestoreItem;

import summary.PackUiSummary;

/**
 * The setup's restore step: restore the account's latest backup (the others to pick from) or set
 * the phone up as new. Without a backup the step goes on as the setup asked; a failed query is
 * the restore's error.
 */
public class MainFragment extends Fragment implements BackPressHandler {
    private PagePackUiSummaryQuerier mQuerier;
    private LinearLayout mItems;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.restore_page, container, false);
        mItems = root.findViewById(R.id.items);
        mQuerier = new PagePackUiSummaryQuerier(CloudBackupNetwork.createAnyQueryNetwork(requireContext()), false);
        mQuerier.setListener(this::onPacksQueried);
        mQuerier.startQuery(requireContext());
        return root;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Clearing the listener before cancelling keeps onPacksQueried from running against this
        // released view.
        mQuerier.setListener(null);
        mQuerier.cancelQuery();
    }

    private void onPacksQueried() {
        // The listener may fire while the query is still running, or after the fragment has left
        // its activity; in both cases nothing is done yet.
        if (mQuerier.isQuerying() || getActivity() == null) {
            return;
        }
        if (!(mQuerier.getPageQueryPackResult() instanceof PagePackUiSummaryQuerier.SuccessResult)) {
            ((RestoreFlowCallback) getActivity()).onRestoreError(mQuerier.getPageQueryException());
            return;
        }
        final List<RestoreItem> backups = new ArrayList<>();
        for (PackUiSummary summary : mQuerier.getPackUiSummaryList()) {
            // Each summary becomes a RestoreItem holding only the device id, v1 flag and backup
            // time, in the querier's order, so the querier's first pack is the one the restore
            // button offers.
            backups.add(new RestoreItem(summary.packInfo.deviceId, summary.packInfo.isV1, summary.packInfo.backupTime));
        }
        if (backups.isEmpty()) {
            ((ProvisionNavigator) getActivity()).autoSkip();
            return;
        }
        Button restore = new Button(getContext());
        restore.setText(R.string.recover_from_micloud);
        // backups is final and captured here, so the click hands over the list exactly as built
        // above.
        restore.setOnClickListener(v -> ((RestoreSelectionListener) requireActivity()).onRestoreSelected(backups.get(0),
                false, backups));
        mItems.addView(restore);
        Button skip = new Button(getContext());
        skip.setText(R.string.as_new_device);
        skip.setOnClickListener(v -> ((ProvisionNavigator) requireActivity()).completeFlow());
        mItems.addView(skip);
    }

    @Override
    public void handleBack() {
        ((ProvisionNavigator) requireActivity()).cancelFlow();
    }
}
