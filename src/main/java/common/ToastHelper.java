package common;

import android.content.Context;
import android.widget.Toast;

import com.miui.cloudbackup.R;
import com.miui.cloudbackup.server.transport.CloudBackupNetwork;

/**
 * Short toasts of the app's messages.
 */
public final class ToastHelper {
    private ToastHelper() {
    }

    public static void showToast(Context context, int resId) {
        Toast.makeText(context, resId, Toast.LENGTH_SHORT).show();
    }

    /**
     * A missing network has its own message; any other error shows the generic one.
     */
    public static void showErrorToast(Context context, Exception e) {
        showToast(context, e instanceof CloudBackupNetwork.NetworkNotAvailableException
                ? R.string.networkUnavailable : R.string.error_unknown);
    }
}
