/*
 * Hosts the authorization management screen. It sets the action bar title and layout and puts an
 * AuthorizationManageFragment into the fragment container. Outside international regions it also
 * shows a link that opens a fixed web page. It then records a page view and passes the root
 * layout, the link view and a spacing dimension to ViewHelper.adjustLayout.
 */
package com.miui.cloudbackup.ui;

import fragment.AuthorizationManageFragment;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import base.BaseActivity;

import util.FragmentHelper;
import utils.ViewHelper;
import util.PageTracker;

import region.RegionHelper;

import com.miui.cloudbackup.R;

public class AuthorizationManageActivity extends BaseActivity {
    private void attachContentFragment() {
        AuthorizationManageFragment authorizationManageFragment = new AuthorizationManageFragment();
        FragmentHelper.replace(getSupportFragmentManager(), R.id.fragment_container, authorizationManageFragment);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getCompatActionBar().setTitle(getString(R.string.authorization_manage_title));

        // The layout has to be set before attachContentFragment, because the fragment goes into a
        // container defined by this layout.
        setContentView(R.layout.authorization_manage_activity);
        attachContentFragment();
        // Only outside international regions is the link made visible and given a click handler.
        if (!RegionHelper.isInternational()) {
            TextView cqc = (TextView) findViewById(R.id.icp_filing_link);
            cqc.setVisibility(View.VISIBLE);
            cqc.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // ACTION_VIEW lets the system pick an app for the web address; startActivity
                    // throws ActivityNotFoundException if no app can handle it.
                    Intent intent = new Intent(Intent.ACTION_VIEW);
                    Uri uri = Uri.parse("https://beian.miit.gov.cn/");
                    intent.setData(uri);
                    startActivity(intent);
                }
            });
        }
        PageTracker.trackPage("authorization_manage", this);
        // Runs in every region, including those where the link's visibility was left unchanged.
        ViewHelper.adjustLayout(findViewById(R.id.root_layout),
                findViewById(R.id.icp_filing_link),
                R.dimen.content_spacing);
    }
}
