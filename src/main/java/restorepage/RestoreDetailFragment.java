/*
 * Starts two queries when its view is made: one for the backup's app restore infos and one for its
 * app data summary. Both report to onQueried, which builds the page only after both are done. The
 * page holds a title, a checkbox with the app count, a checkbox for one package's data when the
 * summary has it, and a restore button. The creator must set the arguments deviceId, isV1,
 * backup_time and restore_flag, and the host activity must implement RestoreDetailListener.
 */
package restorepage;

import android.os.Bundle;
import android.text.format.DateUtils;
import android.text.format.Formatter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import restorelistener.RestoreDetailListener;

import appdata.AppDataInfo;

import com.miui.cloudbackup.R;
import com.miui.cloudbackup.task.query.AppDataSummaryInfoQuerier;
import com.miui.cloudbackup.task.query.AppRestoreInfoQuerier;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import restoreinfo.AppRestoreInfo;

import restoreprovider.AppRestoreInfoProvider;

import navigation.BackHandler;

/**
 * What a backup holds (its apps, WeChat's data when it has some) and which of them to restore. The
 * restore button hands on the chosen flags (2 apps, 4 WeChat's data) and the apps of the backup
 * that this device will not restore.
 */
public class RestoreDetailFragment extends Fragment implements BackHandler {
    private static final String WECHAT = "com.tencent.mm";

    private final AppRestoreInfoQuerier mAppsQuerier = new AppRestoreInfoQuerier();
    private final AppDataSummaryInfoQuerier mAppDataQuerier = new AppDataSummaryInfoQuerier();
    private LinearLayout mItems;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.restore_page, container, false);
        mItems = root.findViewById(R.id.items);
        String deviceId = requireArguments().getString("deviceId");
        // Listeners are set before the queries start so that neither completion is missed.
        mAppsQuerier.setListener(this::onQueried);
        mAppDataQuerier.setListener(this::onQueried);
        mAppsQuerier.startQuery(requireContext(), false, deviceId, requireArguments().getBoolean("isV1"));
        mAppDataQuerier.startQuery(requireContext(), deviceId, false);
        return root;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // The listeners are cleared first so that neither querier calls back into this fragment
        // once its views are gone.
        mAppsQuerier.setListener(null);
        mAppDataQuerier.setListener(null);
        mAppsQuerier.cancelQuery();
        mAppDataQuerier.cancelQuery();
    }

    private void onQueried() {
        // Each querier calls this when it ends, so the first of the two returns here. A null
        // context means the fragment is no longer attached.
        if (mAppsQuerier.isQuerying() || mAppDataQuerier.isQuerying() || getContext() == null) {
            return;
        }
        // Cleared first so that a repeated call rebuilds the views instead of adding a second set.
        mItems.removeAllViews();
        TextView title = new TextView(getContext());
        mItems.addView(title);
        // Only the apps query decides failure; a failed app data query just leaves out the data
        // checkbox.
        if (!(mAppsQuerier.getQueryResult() instanceof AppRestoreInfoQuerier.QuerySuccessResult)) {
            title.setText(R.string.error_unknown);
            return;
        }
        title.setText(getString(R.string.restore_detail_title, requireArguments().getString("deviceId"),
                DateUtils.formatDateTime(getContext(), requireArguments().getLong("backup_time"),
                        DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_SHOW_TIME)));
        final List<String> notRestored = new ArrayList<>();
        int apps = 0;
        for (AppRestoreInfo info : mAppsQuerier.getAppRestoreInfoList()) {
            String pkg = info.appInfo.packageInfo.packageName;
            // Packed data entries are neither counted nor listed. For example, 5 entries, of which
            // 1 is packed data and 2 are not restorable, give a count of 4 and two names.
            if (!AppRestoreInfoProvider.isPackedData(pkg)) {
                apps++;
                if (!AppRestoreInfoProvider.isRestorable(getContext(), info, false)) {
                    notRestored.add(pkg);
                }
            }
        }
        int flags = requireArguments().getInt("restore_flag");
        final CheckBox restoreApps = new CheckBox(getContext());
        restoreApps.setText(getString(R.string.restore_detail_apps, apps));
        // Bit 2 of restore_flag presets the apps box; bit 4 presets the data box below.
        restoreApps.setChecked((flags & 2) != 0);
        mItems.addView(restoreApps);
        // Created even when it is not shown, so the click handler can always read it; left
        // unshown, it stays unchecked and adds 0.
        final CheckBox restoreWeChatData = new CheckBox(getContext());
        Map<String, AppDataInfo> appData = mAppDataQuerier.getAppDataSummaryInfoMapOrNull();
        if (appData != null && appData.containsKey(WECHAT)) {
            restoreWeChatData.setText(getString(R.string.restore_detail_wechat,
                    Formatter.formatFileSize(getContext(), appData.get(WECHAT).dataSize)));
            restoreWeChatData.setChecked((flags & 4) != 0);
            mItems.addView(restoreWeChatData);
        }
        Button restore = new Button(getContext());
        restore.setText(R.string.startRestore);
        // The flags are rebuilt from the boxes at click time, e.g. both checked gives 2|4 = 6.
        // notRestored is the list fixed when the page was built.
        restore.setOnClickListener(v -> ((RestoreDetailListener) requireActivity()).onPackFlagsChosen(
                (restoreApps.isChecked() ? 2 : 0) | (restoreWeChatData.isChecked() ? 4 : 0), notRestored));
        mItems.addView(restore);
    }

    @Override
    public void handleBackPressed() {
        ((RestoreDetailListener) requireActivity()).onSelfDeviceRequested();
    }
}
