/*
 * First step of the in-system restore flow, shown as a preference list. Two choices, "use as new
 * device" and "restore data", sit under two header views: a logo view and a summary view. A tap
 * reports the choice to the step 1 listener, which is false with no fragment for a new device, or
 * true with a new in-system step 2 fragment. The account comes only from the one-argument
 * constructor. When the fragment is built through the empty constructor, as Android does when it
 * recreates fragments, onResume finishes the activity.
 */
package com.miui.cloudbackup.ui;

import android.accounts.Account;
import android.app.Activity;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.preference.PreferenceScreen;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.miui.cloudbackup.R;
import com.miui.cloudbackup.interfaces.CloudQueryRestoreStep1Listener;
import com.xiaomi.mistatistic.sdk.MiStatInterface;

import miui.preference.ValuePreference;

public class QueryRestoreInSystemStep1Fragment extends PreferenceFragment {
    private static final String TAG = "CloudBackupQueryRestoreFragment";

    /**
     * These keys must match the preference keys in R.xml.query_restore_preference, or
     * findPreference returns null.
     */
    private static final String PREF_AS_NEW_DEVICE = "asNewDevice";
    private static final String PREF_RESTORE_DATA = "restoreData";

    private ValuePreference mPrefAsNewDevice;
    private ValuePreference mPrefRestoreData;

    private Activity mActivity;
    private QueryRestoreLogoView mQueryRestoreLogoView;
    private QueryRestoreSummaryView mQueryRestoreSummaryView;
    private ListView mListView;

    private Account mAccount;

    private CloudQueryRestoreStep1Listener mStep1Listener;

    private static final String MI_STAT = "提醒覆盖";
    private static final String COVER = "覆盖";
    private static final String RESTORE = "恢复";

    /**
     * Leaves mAccount null, so onResume closes the activity.
     */
    public QueryRestoreInSystemStep1Fragment() {
    }

    public QueryRestoreInSystemStep1Fragment(Account account) {
        mAccount = account;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // Kept to build the header views in onCreateView.
        mActivity = activity;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Preferences are loaded only while no header view has been built yet, that is on this
        // instance's first onCreateView, so a rebuilt view does not add them twice.
        if (mQueryRestoreLogoView == null) {
            addPreferencesFromResource(R.xml.query_restore_preference);
        }
        mPrefAsNewDevice = (ValuePreference) findPreference(PREF_AS_NEW_DEVICE);
        mPrefRestoreData = (ValuePreference) findPreference(PREF_RESTORE_DATA);

        // Arrows and summaries are set again on every onCreateView.
        mPrefAsNewDevice.setShowRightArrow(true);
        mPrefAsNewDevice.setSummary(R.string.as_new_device_summary);
        mPrefRestoreData.setShowRightArrow(true);
        mPrefRestoreData.setSummary(R.string.restore_data_summary);

        View view = super.onCreateView(inflater, container, savedInstanceState);
        mListView = (ListView) view.findViewById(android.R.id.list);
        // Clears the list padding so the header views reach the list edges.
        mListView.setPadding(0, 0, 0, 0);

        mQueryRestoreLogoView = new QueryRestoreLogoView(mActivity);
        // Headers are added to the newly created ListView in order, logo first and then summary,
        // above the preference rows.
        mListView.addHeaderView(mQueryRestoreLogoView);
        mQueryRestoreSummaryView = new QueryRestoreSummaryView(mActivity);
        mListView.addHeaderView(mQueryRestoreSummaryView);

        return view;
    }

    @Override
    public void onResume() {
        MiStatInterface.recordPageStart(getActivity(), MI_STAT);
        super.onResume();
        // A missing account ends the flow here. The same check happens in the activity, but this
        // one covers fragments rebuilt through the empty constructor.
        if (mAccount == null) {
            getActivity().finish();
        }
    }

    @Override
    public void onPause() {
        MiStatInterface.recordPageEnd();
        super.onPause();
    }

    @Override
    public boolean onPreferenceTreeClick(PreferenceScreen preferenceScreen, Preference preference) {
        // Preferences are compared by identity. A tap on any other preference only reaches the
        // super call.
        if (preference == mPrefAsNewDevice) {
            MiStatInterface.recordCountEvent("选择", COVER);
            mStep1Listener.onFinishStep1(false, null);
        } else if (preference == mPrefRestoreData) {
            MiStatInterface.recordCountEvent("选择", RESTORE);
            mStep1Listener.onFinishStep1(true, new QueryRestoreInSystemStep2Fragment());
        }
        return super.onPreferenceTreeClick(preferenceScreen, preference);
    }

    /**
     * Must be set before a choice is tapped, because onPreferenceTreeClick calls the listener
     * without checking it.
     */
    public void setCloudQueryRestoreStep1Listener(CloudQueryRestoreStep1Listener step1Listener) {
        mStep1Listener = step1Listener;
    }
}
