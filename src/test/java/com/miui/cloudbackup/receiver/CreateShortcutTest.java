/*
 * Sends the shortcut broadcast twice and checks that ShortcutManager then holds exactly one pinned
 * shortcut, and that it opens CloudBackupDetailActivity.
 */
package com.miui.cloudbackup.receiver;

import static org.junit.Assert.assertEquals;

import android.app.Application;
import android.content.Intent;
import android.content.pm.ShortcutInfo;
import android.content.pm.ShortcutManager;

import com.miui.cloudbackup.ui.CloudBackupDetailActivity;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class CreateShortcutTest {
    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void aRepeatedBroadcastPinsOneShortcutToTheBackupScreen() {
        // The second receive has to leave the existing shortcut in place rather than pin another
        // one.
        new CreateShortcutReceiver().onReceive(app, new Intent());
        new CreateShortcutReceiver().onReceive(app, new Intent());
        List<ShortcutInfo> pinned = app.getSystemService(ShortcutManager.class).getPinnedShortcuts();
        assertEquals(1, pinned.size());
        // The shortcut's intent has to target the backup detail screen by class name.
        assertEquals(CloudBackupDetailActivity.class.getName(), pinned.get(0).getIntent().getComponent().getClassName());
    }
}
