/*
 * Shows the no-network message, whose text depends on whether this is the international build. A
 * retry button calls RestoreFlowCallback.onRetryRequested, and a skip button completes the flow
 * through ProvisionNavigator. Back cancels the flow.
 */
package provision;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import callback.ProvisionNavigator;
import callback.RestoreFlowCallback;

import com.miui.cloudbackup.R;

import common.BackPressHandler;

import miui.os.Build;

/**
 * Without a network the restore cannot go on: try again once connected, or skip it.
 */
public class UnconnectedFragment extends Fragment implements BackPressHandler {
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.restore_page, container, false);
        LinearLayout items = root.findViewById(R.id.items);
        TextView message = new TextView(getContext());
        // Only the message differs between the two builds; the buttons are the same.
        message.setText(Build.IS_INTERNATIONAL_BUILD ? R.string.networkDialogMessageGlobal : R.string.networkDialogMessage);
        items.addView(message);
        Button retry = new Button(getContext());
        retry.setText(R.string.retry);
        retry.setOnClickListener(v -> ((RestoreFlowCallback) requireActivity()).onRetryRequested());
        items.addView(retry);
        Button skip = new Button(getContext());
        skip.setText(R.string.networkDialogNegative);
        // Skipping completes the flow, while back cancels it.
        skip.setOnClickListener(v -> ((ProvisionNavigator) requireActivity()).completeFlow());
        items.addView(skip);
        return root;
    }

    @Override
    public void handleBack() {
        ((ProvisionNavigator) requireActivity()).cancelFlow();
    }
}
