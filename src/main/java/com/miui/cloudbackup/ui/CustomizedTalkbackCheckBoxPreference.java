/*
 * A check box preference whose summary view can carry a custom accessibility description.
 * setContentDescriptionText only stores the text. onBindViewHolder applies it after the parent
 * class has bound the row, so the text takes effect on the next bind rather than at once.
 */
package com.miui.cloudbackup.ui;

import android.content.Context;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.widget.TextView;

import androidx.preference.PreferenceViewHolder;

import miuix.preference.CheckBoxPreference;

public class CustomizedTalkbackCheckBoxPreference extends CheckBoxPreference {

    private CharSequence contentDescription;

    public CustomizedTalkbackCheckBoxPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public CustomizedTalkbackCheckBoxPreference(Context context) {
        super(context);
    }

    @Override
    public void onBindViewHolder(PreferenceViewHolder holder) {
        super.onBindViewHolder(holder);
        TextView summaryView = (TextView) holder.findViewById(android.R.id.summary);
        // Null or empty text leaves the summary's description unchanged, and a row without a
        // summary view is skipped.
        if (summaryView != null && !TextUtils.isEmpty(contentDescription)) {
            summaryView.setContentDescription(contentDescription);
        }
    }

    public void setContentDescriptionText(CharSequence data) {
        contentDescription = data;
    }
}
