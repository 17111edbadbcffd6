/*
 * A preference row that carries a PermissionInfo. When it is bound, it colours its right-hand text
 * according to an enabled flag.
 */
package com.miui.cloudbackup.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TextView;

import androidx.preference.PreferenceViewHolder;

import miuix.preference.TextPreference;

import permission.PermissionInfo;

import com.miui.cloudbackup.R;


public class PermissionPreferenceItem extends TextPreference {

    private PermissionInfo permissionInfo;
    /**
     * Defaults to true. setItemEnabled changes only this field, so the colour follows the next
     * time the row is bound.
     */
    private boolean enabled = true;

    public PermissionPreferenceItem(Context context) {
        super(context);
    }

    /**
     * Only this constructor sets permissionInfo; the other two leave it null.
     */
    public PermissionPreferenceItem(Context context, PermissionInfo permissionInfo) {
        this(context);
        this.permissionInfo = permissionInfo;
    }

    public PermissionPreferenceItem(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public void onBindViewHolder(PreferenceViewHolder holder) {
        super.onBindViewHolder(holder);

        // Expects a view with id text_right in the bound layout, and picks its colour by the flag.
        TextView textView = holder.itemView.findViewById(R.id.text_right);
        if (!enabled) {
            textView.setTextColor(getContext().getColor(R.color.permission_text_disabled));
        } else {
            textView.setTextColor(getContext().getColor(R.color.permission_text_enabled));
        }
    }

    public PermissionInfo getPermissionInfo() {
        return permissionInfo;
    }

    public void setItemEnabled(boolean enabled) {
       this.enabled = enabled;
    }
}
