package restoreprovider;

import android.content.Context;
import android.content.pm.PackageManager;

import com.miui.cloudbackup.server.RemoteServiceException;
import com.miui.cloudbackup.server.protocol.ProtocolBadContentException;
import com.miui.cloudbackup.server.transport.CloudBackupNetwork;
import com.miui.cloudbackup.server.transport.RequestBadResponseException;
import com.miui.cloudbackup.server.transport.RequestNetworkIOException;
import com.miui.cloudbackup.server.transport.client.AccountHttpClient;

import common.BackupFileNames;

import config.IconCacheManager;

import core.NsUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import miui.cloud.os.MultiuserUtils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import request.PackPageFetcher;

import restoreinfo.AppRestoreInfo;

/**
 * The apps of a device's backup, page by page from the server, and which of them a restore installs.
 */
public class AppRestoreInfoProvider {
    private static final String URL_RESTORE_APPS = "https://backup.example/v2/restore/apps";
    private static final int PAGE_LIMIT = 100;
    private static final String ICONS_PACKAGE = "com.miui.cloudbackup.icons";
    private static final String WECHAT_PACKAGE = "com.tencent.mm";

    /**
     * What the user chose to restore; bit 4 of the restore flags is the app data.
     */
    public static class RestoreOption {
        public final boolean restoreWeChatData;

        public RestoreOption(boolean restoreWeChatData) {
            this.restoreWeChatData = restoreWeChatData;
        }
    }

    /**
     * Each app is restored for this user, its icon cached in the device's icon dir.
     */
    public static List<AppRestoreInfo> fetchRestoreInfos(Context context, boolean isBackground, String deviceId,
            boolean isV1, CloudBackupNetwork network) throws ProtocolBadContentException, RequestBadResponseException,
            RequestNetworkIOException, AccountHttpClient.AccountTransportClientException,
            AccountHttpClient.AccountTunnelException, InterruptedException {
        List<AppRestoreInfo> infos = new ArrayList<>();
        File iconDir = IconCacheManager.getInstance().getIconDirFile(deviceId);
        String offset = "";
        try {
            JSONObject data;
            do {
                Map<String, String> params = new HashMap<>();
                params.put("deviceId", deviceId);
                params.put("offset", offset);
                params.put("limit", String.valueOf(PAGE_LIMIT));
                data = PackPageFetcher.query(network, isBackground, false, URL_RESTORE_APPS, params);
                JSONArray items = data.getJSONArray("items");
                for (int i = 0; i < items.length(); i++) {
                    JSONObject item = items.getJSONObject(i);
                    item.put("userId", MultiuserUtils.myUserId()).put("iconPath",
                            new File(iconDir, BackupFileNames.getIconFileName(item.getString("packageName"))).getPath());
                    infos.add(AppRestoreInfo.fromExtras(item));
                }
                offset = data.optString("nextOffset");
            } while (data.getBoolean("hasMore"));
        } catch (JSONException e) {
            throw new ProtocolBadContentException(e);
        }
        return infos;
    }

    /**
     * The same, declaring the NetworkNotAvailableException that the network check of each request
     * throws unchecked.
     */
    public static List<AppRestoreInfo> loadAppRestoreInfos(Context context, boolean isBackground, String deviceId,
            boolean isV1, CloudBackupNetwork network) throws InterruptedException, RemoteServiceException,
            CloudBackupNetwork.NetworkNotAvailableException {
        return fetchRestoreInfos(context, isBackground, deviceId, isV1, network);
    }

    public static RestoreOption getRestoreOption(int restoreFlag) {
        return new RestoreOption((restoreFlag & 4) != 0);
    }

    public static boolean needRestore(Context context, AppRestoreInfo info, RestoreOption option) {
        return isRestorable(context, info, option.restoreWeChatData);
    }

    /**
     * The launchers' data and the icon pack, which a backup lists beside its apps.
     */
    public static boolean isPackedData(String packageName) {
        return NsUtils.shouldAlwaysRestore(packageName) || ICONS_PACKAGE.equals(packageName);
    }

    /**
     * An app is installed when its APK can be had and this device lacks it or has an older version
     * (or it is WeChat and its data comes back too). The launchers' data and the icon pack are
     * restored on their own, not installed.
     */
    public static boolean isRestorable(Context context, AppRestoreInfo info, boolean restoreWeChatData) {
        String packageName = info.appInfo.packageInfo.packageName;
        if (isPackedData(packageName)) {
            return false;
        }
        if (!info.isPublicResource() && !info.isPersonalCloud()) {
            return false;
        }
        if (restoreWeChatData && WECHAT_PACKAGE.equals(packageName)) {
            return true;
        }
        try {
            return context.getPackageManager().getPackageInfo(packageName, 0).getLongVersionCode()
                    < info.appInfo.packageInfo.versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            return true;
        }
    }
}
