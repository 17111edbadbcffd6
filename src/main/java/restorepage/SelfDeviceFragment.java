/*
 * Builds a restore page listing the account's backups. onCreateView starts a page query over any
 * query network, and onPacksQueried, registered as the querier's listener, rebuilds the item list
 * once the query has stopped. The list shows an error, an empty note, or a device-and-time line
 * with a button for each backup. Both the button and the back press hand control to the hosting
 * activity, which must implement RestorePackListener. onDestroyView clears the listener before
 * cancelling, so the cancelled query no longer reaches this fragment's views.
 */
package restorepage;

import android.os.Bundle;
import android.text.format.DateUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import restorelistener.RestorePackListener;

import com.miui.cloudbackup.R;
import com.miui.cloudbackup.infos.DeviceId;
import com.miui.cloudbackup.server.transport.CloudBackupNetwork;
import com.miui.cloudbackup.task.query.PagePackUiSummaryQuerier;

import summary.PackUiSummary;

import navigation.BackHandler;

/**
 * The account's backups, each with the device it was made on (this one or another) and its time; its
 * button chooses it. With none, the page says so.
 */
public class SelfDeviceFragment extends Fragment implements BackHandler {
    private PagePackUiSummaryQuerier mQuerier;
    private LinearLayout mItems;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.restore_page, container, false);
        mItems = root.findViewById(R.id.items);
        mQuerier = new PagePackUiSummaryQuerier(CloudBackupNetwork.createAnyQueryNetwork(requireContext()), false);
        // The listener is set before startQuery, so a result that arrives straight away is not
        // missed.
        mQuerier.setListener(this::onPacksQueried);
        mQuerier.startQuery(requireContext());
        return root;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        mQuerier.setListener(null);
        mQuerier.cancelQuery();
    }

    private void onPacksQueried() {
        // The listener can run while a query is still going, or after the fragment has lost its
        // context; in either case the list is left as it is.
        if (mQuerier.isQuerying() || getContext() == null) {
            return;
        }
        // Each result rebuilds the list from empty, so a second callback does not duplicate rows.
        mItems.removeAllViews();
        if (!(mQuerier.getPageQueryPackResult() instanceof PagePackUiSummaryQuerier.SuccessResult)) {
            addText(R.string.error_unknown);
            return;
        }
        if (mQuerier.getPackUiSummaryList().isEmpty()) {
            addText(R.string.cloud_app_no_data);
            return;
        }
        addText(R.string.restore_choose_backup);
        // The arguments must hold a DeviceId under "device_id", because requireArguments throws
        // when there are none. A backup whose device id matches it is labelled as the current
        // device.
        DeviceId self = requireArguments().getParcelable("device_id");
        for (final PackUiSummary summary : mQuerier.getPackUiSummaryList()) {
            TextView device = new TextView(getContext());
            device.setText(getString(summary.deviceId.matches(self, true) ? R.string.cloud_app_current_device
                    : R.string.cloud_app_other_devices) + ": " + summary.packInfo.deviceId + ", "
                    + DateUtils.formatDateTime(getContext(), summary.packInfo.backupTime,
                    DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_SHOW_TIME));
            mItems.addView(device);
            Button choose = new Button(getContext());
            choose.setText(R.string.button_next);
            // The cast throws ClassCastException if the hosting activity does not implement
            // RestorePackListener.
            choose.setOnClickListener(v -> ((RestorePackListener) requireActivity()).onRestorePackSelected(summary.packInfo));
            mItems.addView(choose);
        }
    }

    private void addText(int resId) {
        TextView text = new TextView(getContext());
        text.setText(resId);
        mItems.addView(text);
    }

    @Override
    public void handleBackPressed() {
        ((RestorePackListener) requireActivity()).onFinishRequested();
    }
}
