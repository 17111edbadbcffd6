package core;

import android.content.Context;

import com.miui.cloudbackup.cloudcontrol.FetchCloudConfigJobService;

/**
 * Starts fetching the cloud-control config: the periodic job 2.
 */
public class RemoteConfigInitializer {
    public static void init(Context context) {
        FetchCloudConfigJobService.scheduleConfigJob(context);
    }
}
