package com.miui.cloudbackup;

import static org.junit.Assert.assertEquals;

import android.content.Context;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class ResourcesTest {
    @Test
    public void loadsAppResourcesByRName() {
        Context context = RuntimeEnvironment.getApplication();
        assertEquals("Cloud Backup", context.getString(R.string.app_name));
    }
}
