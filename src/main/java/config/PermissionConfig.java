package config;

import android.Manifest;
import android.content.Context;
import android.os.Build;

import com.miui.cloudbackup.R;

import java.util.ArrayList;
import java.util.List;

import model.PermissionItem;

/**
 * The runtime permissions the app uses, in the order they are shown. The storage pair shares one
 * label and is asked for only below API 33; notifications need asking from API 33 on.
 */
public abstract class PermissionConfig {
    public static List<PermissionItem> getPermissionItems(Context context) {
        List<PermissionItem> items = new ArrayList<>();
        items.add(new PermissionItem(Manifest.permission.READ_PHONE_STATE, R.string.permission_label_phone));
        items.add(new PermissionItem("com.android.permission.GET_INSTALLED_APPS", R.string.permission_label_installed_apps));
        if (Build.VERSION.SDK_INT < 33) {
            items.add(new PermissionItem(Manifest.permission.READ_EXTERNAL_STORAGE, R.string.permission_label_storage));
            items.add(new PermissionItem(Manifest.permission.WRITE_EXTERNAL_STORAGE, R.string.permission_label_storage));
        } else {
            items.add(new PermissionItem(Manifest.permission.POST_NOTIFICATIONS, R.string.permission_label_notifications));
        }
        return items;
    }
}
