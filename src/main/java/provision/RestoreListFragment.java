/*
 * Lists the backups passed to newInstance and lets the user pick one before starting its restore.
 * newInstance flattens the RestoreItem list into parallel Bundle arrays of device ids, v1 flags
 * and backup times, plus the selected index and the WeChat choice. onCreateView builds one row per
 * device id, labelled with the id and the formatted backup time. The start button passes the
 * selected row's id and v1 flag, with the WeChat choice, to RestoreSelectionListener.startRestore.
 * Back returns to the main step.
 */
package provision;

import android.os.Bundle;
import android.text.format.DateUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import callback.ProvisionNavigator;
import callback.RestoreSelectionListener;

import com.miui.cloudbackup.R;
import com.miui.cloudbackup.ui.ProvisionBackupListItemView;

import common.BackPressHandler;

import java.util.ArrayList;
import java.util.List;

import model.RestoreItem;

/**
 * The account's backups to pick the one to restore from, the chosen one selected at first.
 */
public class RestoreListFragment extends Fragment implements BackPressHandler {
    /**
     * Rows are kept in the order of the argument arrays, so a row's position is its index into
     * them.
     */
    private final List<ProvisionBackupListItemView> mRows = new ArrayList<>();
    /**
     * Set from the arguments, then changed by each row click.
     */
    private int mSelected;

    public static Fragment newInstance(List backups, RestoreItem selected, boolean restoreWechatAppData) {
        ArrayList<String> deviceIds = new ArrayList<>();
        boolean[] isV1 = new boolean[backups.size()];
        long[] times = new long[backups.size()];
        int selectedIndex = 0;
        for (int i = 0; i < backups.size(); i++) {
            RestoreItem item = (RestoreItem) backups.get(i);
            deviceIds.add(item.deviceId);
            isV1[i] = item.isV1;
            times[i] = item.backupTime;
            // Matches by identity, so selected must be the same object as an entry of the list, or
            // index 0 stays. With backups [a, b, c] and selected b, selectedIndex ends at 1.
            selectedIndex = item == selected ? i : selectedIndex;
        }
        Bundle args = new Bundle();
        args.putStringArrayList("device_ids", deviceIds);
        args.putBooleanArray("is_v1", isV1);
        args.putLongArray("backup_times", times);
        args.putInt("selected", selectedIndex);
        args.putBoolean("restore_wechat_app_data", restoreWechatAppData);
        Fragment fragment = new RestoreListFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final Bundle args = requireArguments();
        View root = inflater.inflate(R.layout.restore_page, container, false);
        LinearLayout items = root.findViewById(R.id.items);
        final List<String> deviceIds = args.getStringArrayList("device_ids");
        mSelected = args.getInt("selected");
        // Cleared because onCreateView can run again on the same fragment instance, which still
        // holds the old rows.
        mRows.clear();
        for (int i = 0; i < deviceIds.size(); i++) {
            final int index = i;
            ProvisionBackupListItemView row = (ProvisionBackupListItemView) inflater.inflate(R.layout.provision_backup_item,
                    items, false);
            ((TextView) row.findViewById(R.id.name)).setText(deviceIds.get(i));
            ((TextView) row.findViewById(R.id.size)).setText(DateUtils.formatDateTime(getContext(),
                    args.getLongArray("backup_times")[i], DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_SHOW_TIME));
            row.setOnClickListener(v -> select(index));
            mRows.add(row);
            items.addView(row);
        }
        // Marks the starting row once all rows exist.
        select(mSelected);
        Button restore = new Button(getContext());
        restore.setText(R.string.startRestore);
        // mSelected is read at click time, so the row clicked last is the one restored.
        restore.setOnClickListener(v -> ((RestoreSelectionListener) requireActivity()).startRestore(
                deviceIds.get(mSelected), args.getBooleanArray("is_v1")[mSelected],
                args.getBoolean("restore_wechat_app_data")));
        items.addView(restore);
        return root;
    }

    private void select(int index) {
        mSelected = index;
        // Only the row at index is marked selected; every other row is cleared.
        for (int i = 0; i < mRows.size(); i++) {
            mRows.get(i).setItemSelected(i == index);
        }
    }

    @Override
    public void handleBack() {
        ((ProvisionNavigator) requireActivity()).onReturnToMain();
    }
}
