package summary;

import android.content.Context;
import android.text.format.DateUtils;

import com.miui.cloudbackup.R;
import com.miui.cloudbackup.infos.DeviceId;
import com.miui.cloudbackup.server.transport.CloudBackupNetwork;

import java.util.ArrayList;
import java.util.List;

import logging.Logger;

import protocol.RestorePackInfo;

/**
 * A backup pack as the space screen lists it: the pack and the device it was made on.
 */
public class PackUiSummary {
    private static final String TAG = "PackUiSummary";

    public final RestorePackInfo packInfo;
    public final DeviceId deviceId;

    public PackUiSummary(RestorePackInfo packInfo, DeviceId deviceId) {
        this.packInfo = packInfo;
        this.deviceId = deviceId;
    }

    /**
     * The device the pack was made on ("this device" when markSelf and it is this one), with the
     * pack's time when withTime.
     */
    public String getTitle(Context context, boolean markSelf, DeviceId selfDeviceId, boolean withTime) {
        String title = markSelf && deviceId.matches(selfDeviceId, true)
                ? context.getString(R.string.cloud_app_current_device) : packInfo.deviceId;
        return withTime ? title + ", " + DateUtils.formatDateTime(context, packInfo.backupTime,
                DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_SHOW_TIME) : title;
    }

    public static class PackUiSummaryFactory {
        /**
         * A pack whose device id does not parse is left out.
         */
        public static List<PackUiSummary> create(CloudBackupNetwork network, List<RestorePackInfo> packs) {
            List<PackUiSummary> summaries = new ArrayList<>();
            for (RestorePackInfo pack : packs) {
                try {
                    summaries.add(new PackUiSummary(pack, DeviceId.parse(pack.deviceId)));
                } catch (DeviceId.DeviceIdErrorFormatException e) {
                    Logger.warn(TAG, "skip pack of " + pack.deviceId, e);
                }
            }
            return summaries;
        }
    }
}
