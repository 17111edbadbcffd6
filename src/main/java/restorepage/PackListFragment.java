/*
 * Shows a title, the names of the apps the restore will skip, and a next button, all added as
 * views into the items layout of restore_page. The app list arrives through arguments set by
 * newInstance. The next button and the back key both cast the hosting activity to
 * RestoreConfirmListener, so the host must implement it.
 */
package restorepage;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import restorelistener.RestoreConfirmListener;

import com.miui.cloudbackup.R;

import java.util.ArrayList;
import java.util.List;

import navigation.BackHandler;

/**
 * The apps of the pack that this device will not restore, before the restore goes on.
 */
public class PackListFragment extends Fragment implements BackHandler {
    public static Fragment newInstance(List noPermApps) {
        Bundle args = new Bundle();
        ArrayList<String> apps = new ArrayList<>();
        // String.valueOf lets the raw list fit a String array list in the Bundle; a null item
        // becomes "null".
        for (Object app : noPermApps) {
            apps.add(String.valueOf(app));
        }
        args.putStringArrayList("no_perm_apps", apps);
        PackListFragment fragment = new PackListFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.restore_page, container, false);
        LinearLayout items = root.findViewById(R.id.items);
        TextView title = new TextView(getContext());
        title.setText(R.string.restore_pack_list_title);
        items.addView(title);
        // The names are read back from the arguments each time the view is created, so they
        // survive recreation of the fragment.
        for (String app : requireArguments().getStringArrayList("no_perm_apps")) {
            TextView item = new TextView(getContext());
            item.setText(app);
            items.addView(item);
        }
        Button next = new Button(getContext());
        next.setText(R.string.button_next);
        next.setOnClickListener(v -> ((RestoreConfirmListener) requireActivity()).checkNetworkBeforeRestore());
        items.addView(next);
        return root;
    }

    @Override
    public void handleBackPressed() {
        ((RestoreConfirmListener) requireActivity()).onRestoreDetailRequested();
    }
}
