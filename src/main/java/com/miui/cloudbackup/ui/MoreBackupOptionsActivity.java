/*
 * Hosts the backup options fragment for the current account under a "more backup options" title,
 * and adds no fragment when there is no account.
 */
package com.miui.cloudbackup.ui;

import android.accounts.Account;
import android.os.Bundle;

import base.BaseActivity;

import common.BackupOptionsFragment;

import helper.AccountHelper;

import com.miui.cloudbackup.R;

import util.FragmentHelper;

public class MoreBackupOptionsActivity extends BaseActivity {
    private Account account;

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        getCompatActionBar().setTitle(getString(R.string.more_backup_options));
        account = AccountHelper.getAccount(this);
        // The title is set before the account check, so it shows even when there is no account.
        if (account == null) return;

        showOptions();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The account is checked again on every resume.
        AccountHelper.checkAccount(this, account);
    }

    private void showOptions() {
        FragmentHelper.replace(getSupportFragmentManager(), android.R.id.content, BackupOptionsFragment.newInstance(account));
    }
}
