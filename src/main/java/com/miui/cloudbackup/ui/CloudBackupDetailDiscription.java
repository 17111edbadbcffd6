/*
 * A frame layout that inflates the detail description layout into itself and keeps a reference to
 * its restore summary text view.
 */
package com.miui.cloudbackup.ui;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.miui.cloudbackup.R;

public class CloudBackupDetailDiscription extends FrameLayout {
    private View mCloudBackupDetailDiscription;
    private TextView mDiscription;

    public CloudBackupDetailDiscription(Context context) {
        super(context);
        initView(context);
    }

    private void initView(Context context) {
        // Passing this as root attaches the inflated views directly to the layout.
        mCloudBackupDetailDiscription = LayoutInflater.from(context).inflate(R.layout.cloud_back_up_detail_discription, this);
        mDiscription = (TextView) mCloudBackupDetailDiscription.findViewById(R.id.restore_summary);
    }
}
