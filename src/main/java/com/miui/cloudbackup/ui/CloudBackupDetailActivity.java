/*
 * Shows CloudBackupDetailFragment as the screen's content and keeps a static flag that other code
 * reads to learn whether a detail screen is in the foreground. onResume sets the flag and onPause
 * clears it.
 */
package com.miui.cloudbackup.ui;

import android.app.Fragment;
import android.app.FragmentTransaction;
import android.os.Bundle;

import miui.app.Activity;

public class CloudBackupDetailActivity extends Activity {
    private static boolean sActivityVisible;

    /**
     * True between onResume and onPause of a detail screen.
     */
    public static boolean isActivityVisible() {
        return sActivityVisible;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // After a recreate the framework restores the fragment itself, so adding it again is
        // skipped.
        if (savedInstanceState == null) {
            CloudBackupDetailFragment fragment = new CloudBackupDetailFragment();
            replaceFragment(fragment, android.R.id.content, true);
        }
        super.onCreate(savedInstanceState);
    }

    @Override
    protected void onResume() {
        super.onResume();
        sActivityVisible = true;
    }

    @Override
    protected void onPause() {
        sActivityVisible = false;
        super.onPause();
    }

    /**
     * commitAllowingStateLoss lets the commit go ahead even after state was saved; the fragment is
     * tagged with its simple class name.
     */
    private void replaceFragment(Fragment f, int id, boolean goback) {
        FragmentTransaction ft = getFragmentManager().beginTransaction();
        if (goback) {
            getFragmentManager().popBackStack();
        }
        ft.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
        ft.replace(id, f, f.getClass().getSimpleName());
        ft.commitAllowingStateLoss();
    }
}
