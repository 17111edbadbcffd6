/*
 * A checkable list row that restyles its checkbox, name text and size text for the selected and
 * unselected states.
 */
package com.miui.cloudbackup.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.CheckBox;
import android.widget.TextView;

import common.BaseItemView;

import com.miui.cloudbackup.R;

public class ProvisionBackupListItemView extends BaseItemView {

    public ProvisionBackupListItemView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public void updateItemState(boolean isSelected, CheckBox typeCheckBox, TextView nameTextView, TextView sizeTextView) {
        // The checkbox state and its content description both follow the selection, so
        // accessibility services announce the current state.
        typeCheckBox.setChecked(isSelected);
        if (isSelected) {
            typeCheckBox.setContentDescription(getResources().getString(R.string.selected_state_desc));
            nameTextView.setTextColor(getResources().getColor(R.color.item_title_checked));
            sizeTextView.setTextColor(getResources().getColor(R.color.item_summary_checked));
            // Both branches use the same background. Only the check state, the description and the
            // two text colours differ.
            setBackgroundResource(R.drawable.item_background);
        } else {
            typeCheckBox.setContentDescription(getResources().getString(R.string.unselected_state_desc));
            nameTextView.setTextColor(getResources().getColor(R.color.item_title_unchecked));
            sizeTextView.setTextColor(getResources().getColor(R.color.item_summary_unchecked));
            setBackgroundResource(R.drawable.item_background);
        }
    }
}
