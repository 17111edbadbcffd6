package com.miui.cloudbackup.utils;

import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;

public abstract class FriendlyFragmentUtils {
    /**
     * commitAllowingStateLoss lets the add go through even after the activity saved its state.
     */
    public static void addFragment(FragmentManager fragmentManager, int containerId, Fragment fragment) {
        FragmentTransaction transaction = fragmentManager.beginTransaction();
        transaction.add(containerId, fragment, fragment.getClass().getSimpleName());
        transaction.commitAllowingStateLoss();
    }
}
