package util;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

public abstract class FragmentHelper {
    /**
     * commitAllowingStateLoss lets the switch go through even after the state was saved, e.g. from
     * a callback that arrives while the activity is stopped.
     */
    public static void replace(FragmentManager fragmentManager, int containerId, Fragment fragment) {
        fragmentManager.beginTransaction()
                .replace(containerId, fragment, fragment.getClass().getSimpleName())
                .commitAllowingStateLoss();
    }
}
