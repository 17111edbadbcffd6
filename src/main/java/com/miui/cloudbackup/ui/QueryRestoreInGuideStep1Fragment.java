/*
 * Runs the first step of the guided restore flow. It shows two radio-style rows, "don't restore"
 * and "recover from cloud", with the cloud option selected at start. A row tap stores the row's
 * label in mCurrentDescription and redraws the list, so Step1Adapter checks only the row whose
 * text matches. The Next button reads that label. Recovery needs Wi-Fi: without it a dialog offers
 * the Wi-Fi settings screen, and with it a new step 2 fragment goes to the listener. Choosing not
 * to restore reports false. The listener has to be set through setCloudQueryRestoreStep1Listener
 * before Next is tapped.
 */
package com.miui.cloudbackup.ui;

import android.app.AlertDialog;
import android.app.ListFragment;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.RadioButton;
import android.widget.TextView;

import com.miui.cloudbackup.R;
import com.miui.cloudbackup.interfaces.CloudQueryRestoreStep1Listener;
import com.miui.cloudbackup.utils.CloudBackupUtils;
import com.xiaomi.mistatistic.sdk.MiStatInterface;

import java.util.ArrayList;
import java.util.List;

public class QueryRestoreInGuideStep1Fragment extends ListFragment implements AdapterView.OnItemClickListener {
    private static String TAG = QueryRestoreInGuideStep1Fragment.class.getSimpleName();

    /**
     * Request code for the Wi-Fi settings launch. startActivityForResult is called on the
     * activity, so the result is delivered to the activity's onActivityResult and not to this
     * fragment.
     */
    private static final int REQUEST_CODE_WIFI = 0;

    /**
     * Labels backing the list adapter, in row order: index 0 is "don't restore" and index 1 is
     * "recover from cloud". Filled once in onCreate.
     */
    private ArrayList<String> mOption = new ArrayList<String>();

    /**
     * Label of the selected row. It is matched by string equality against the resource strings,
     * both in the Next handler and when rows are drawn.
     */
    private String mCurrentDescription;

    private View mBack;
    private TextView mSkip;
    private View mNext;

    private CloudQueryRestoreStep1Listener mStep1Listener;

    private static final String MI_STAT = "选择恢复";

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must run before onViewCreated, because the adapter built there wraps mOption and reads
        // mCurrentDescription.
        initTextContent();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.query_restore_cloud_app_step1, null);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        findView(view);
        initView();
        // The adapter wraps the same mOption list, so rows appear in the order initTextContent
        // added them.
        getListView().setAdapter(new Step1Adapter(getActivity(), R.layout.list_item_view, R.id.item_view, mOption));
        getListView().setOnItemClickListener(this);
    }

    private void findView(View view) {
        // mBack and mNext each hold whichever view CloudBackupUtils.getProvsionBtnView returns
        // from the two candidate button views in the layout.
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
                MiStatInterface.recordCountEvent("点击按钮", "下一步");
                // Each choice is matched against its label. If mCurrentDescription matched neither
                // label, the tap would do nothing.
                if (getString(R.string.recover_from_micloud).equals(mCurrentDescription)) {
                    if (!CloudBackupUtils.isWifiConnected(getActivity())) {
                        // The listener is not called here. Once Wi-Fi is on, the user has to press
                        // Next again to go on.
                        requestWifiAlert().show();
                    } else {
                        // true means restore; the listener gets a new step 2 fragment to show.
                        mStep1Listener.onFinishStep1(true, new QueryRestoreInGuideStep2Fragment());
                    }
                } else if (getString(R.string.cloud_app_dont_restore).equals(mCurrentDescription)) {
                    // false with no fragment means the user chose not to restore.
                    mStep1Listener.onFinishStep1(false, null);
                }
            }
        });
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

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        ArrayAdapter adapter = (ArrayAdapter) parent.getAdapter();
        // The position maps straight to mOption because the list has no header rows. Tapping row 1
        // stores the "recover from micloud" label.
        mCurrentDescription = (String) adapter.getItem(position);
        MiStatInterface.recordCountEvent("选择", mCurrentDescription);
        // Redrawing runs getView again on every visible row, so the old choice is unchecked and
        // the new one checked.
        adapter.notifyDataSetChanged();
    }

    private void initTextContent() {
        mOption.add(getString(R.string.cloud_app_dont_restore));
        mOption.add(getString(R.string.recover_from_micloud));

        // Default selection, so Next works even if no row is tapped.
        mCurrentDescription = getString(R.string.recover_from_micloud);
    }

    /**
     * ArrayAdapter that also sets each row's radio button from the shared mCurrentDescription.
     */
    private class Step1Adapter extends ArrayAdapter<String> {

        public Step1Adapter(Context context, int resource, int textViewResourceId, List<String> objects) {
            super(context, resource, textViewResourceId, objects);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View v = super.getView(position, convertView, parent);
            RadioButton checkedTextView = (RadioButton) v.findViewById(R.id.item_view);
            // Rows without an item_view child are left as drawn. Otherwise the button is checked
            // only when its label equals mCurrentDescription; with "recover" selected, row 1 is
            // checked and row 0 is not.
            if (checkedTextView != null) {
                checkedTextView.setChecked(((String) getItem(position)).equals(mCurrentDescription));
                checkedTextView.setTag(getItem(position));
            }
            return v;
        }

    }

    /**
     * Builds the dialog but does not show it; the caller calls show(). Cancel only dismisses it,
     * and the user stays on this step.
     */
    private AlertDialog requestWifiAlert() {
        return new AlertDialog.Builder(getActivity())
                .setTitle(R.string.open_wifi)
                .setMessage(R.string.open_wifi_description)
                .setIconAttribute(android.R.attr.alertDialogIcon)
                .setCancelable(true)
                .setNegativeButton(R.string.button_cancel, null)
                .setPositiveButton(R.string.open_wifi_setting, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        Intent intent = new Intent();
                        // Opens the Wi-Fi screen of the system Settings app by explicit component
                        // name, passing the extras below with it.
                        intent.setClassName("com.android.settings", "com.android.settings.Settings$WifiSettingsActivity");
                        intent.putExtra("wifi_setup_wizard", true);
                        intent.putExtra(":android:show_fragment_title", " ");
                        intent.putExtra("extra_disable_back", true);
                        getActivity().startActivityForResult(intent, REQUEST_CODE_WIFI);
                    }

                }).create();
    }

    /**
     * Has to be called before the user taps Next, because the click handler calls the listener
     * directly.
     */
    public void setCloudQueryRestoreStep1Listener(CloudQueryRestoreStep1Listener step1Listener) {
        mStep1Listener = step1Listener;
    }
}
