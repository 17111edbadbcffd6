/*
 * Lists the device's user-installed apps, leaving out system and updated system packages and this
 * app itself. It turns them either into APK identifiers or into backup entries with saved icons.
 * It then asks the server what it knows of those APKs. getLocalApps and collectInstalledApps both
 * read through localPackages. queryInstalledPackageInfos turns the identifiers into key strings
 * and hands them to queryMarketInfo. queryMarketInfo posts the keys as one JSON array and maps the
 * server's answers by package name.
 */
package appinfo;

import backupinfo.BackupAppInfo;
import backupinfo.BackupFileInfo;
import backupinfo.InstalledAppInfo;

import common.BackupFileNames;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import com.miui.cloudbackup.server.protocol.ProtocolBadContentException;
import com.miui.cloudbackup.server.transport.CloudBackupNetwork;
import com.miui.cloudbackup.server.transport.RequestBadResponseException;
import com.miui.cloudbackup.server.transport.RequestIOException;
import com.miui.cloudbackup.server.transport.RequestServiceNotAvailableException;
import com.miui.cloudbackup.server.transport.client.AccountHttpClient;
import com.miui.cloudbackup.utils.Coder;
import com.miui.cloudbackup.utils.GetInstalledAppsHelper;
import com.miui.cloudbackup.utils.IconFileUtils;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import model.AppIdentifiers;
import model.InstalledPackageInfo;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import request.PackPageFetcher;

/**
 * The installed apps a backup takes the APK of, and what the server knows of those APKs.
 */
public class AppInfoCollector {
    /**
     * The endpoint that queryMarketInfo posts the app keys to.
     */
    private static final String URL_QUERY_APPS = "https://backup.example/v2/apps/query";

    /**
     * What identifies the APK of each local app (see localPackages).
     */
    public static Set<AppIdentifiers> getLocalApps(Context context)
            throws GetInstalledAppsHelper.GetInstalledAppsDeniedException, IOException {
        Set<AppIdentifiers> apps = new HashSet<>();
        // Asks for the listing with strict false; collectInstalledApps passes isBackground in this
        // place instead.
        for (PackageInfo info : localPackages(context, false)) {
            // The size and SHA-1 of each identifier come from the APK file at the app's sourceDir.
            File apk = new File(info.applicationInfo.sourceDir);
            apps.add(new AppIdentifiers(info.packageName, apk.length(), Coder.sha1(apk)));
        }
        return apps;
    }

    /**
     * What a backup takes of each local app (see getLocalApps), by package name; each app's icon is
     * written into iconDir under its icon file name.
     */
    public static Map<String, InstalledAppInfo> collectInstalledApps(Context context, File iconDir, boolean isBackground)
            throws GetInstalledAppsHelper.GetInstalledAppsDeniedException, IOException,
            IconFileUtils.CreateBitmapFailedException, PackageManager.NameNotFoundException, InterruptedException {
        Map<String, InstalledAppInfo> apps = new HashMap<>();
        for (PackageInfo info : localPackages(context, isBackground)) {
            // Throws IOException when sourceDir is not a regular file, which ends the whole
            // collection; icons already written stay in iconDir. The APK's hash is reused below as
            // BackupAppInfo's hash, so the two always match.
            BackupFileInfo apk = BackupFileInfo.BackupFileInfoFactory.create(info.applicationInfo.sourceDir);
            String label = String.valueOf(context.getPackageManager().getApplicationLabel(info.applicationInfo));
            // installTime and systemApp are always false here; localPackages has already dropped
            // every package with a system flag.
            apps.put(info.packageName, new InstalledAppInfo(new BackupAppInfo(info.packageName, label,
                    info.versionName, info.versionCode, apk.hash), apk, false, info.applicationInfo.sourceDir, false));
            // Every listed app gets an icon file. A failure to build or save one propagates and
            // stops the loop.
            IconFileUtils.saveAppIcon(context, info.packageName, new File(iconDir, BackupFileNames.getIconFileName(info.packageName)));
        }
        return apps;
    }

    /**
     * The installed apps that are not part of the system image, other than this app.
     */
    private static List<PackageInfo> localPackages(Context context, boolean strict)
            throws GetInstalledAppsHelper.GetInstalledAppsDeniedException {
        List<PackageInfo> packages = new ArrayList<>();
        for (Object installed : GetInstalledAppsHelper.getInstalledPackages2(context, 0, strict)) {
            PackageInfo info = (PackageInfo) installed;
            // Both system flags are masked. A package with only FLAG_UPDATED_SYSTEM_APP set gives
            // a nonzero result and is dropped, just like a preinstalled one.
            if ((info.applicationInfo.flags & (ApplicationInfo.FLAG_SYSTEM | ApplicationInfo.FLAG_UPDATED_SYSTEM_APP)) == 0
                    && !context.getPackageName().equals(info.packageName)) {
                packages.add(info);
            }
        }
        return packages;
    }

    /**
     * Package name to the server's answer; packages the server does not answer for are left out.
     */
    public static Map<String, InstalledPackageInfo> queryInstalledPackageInfos(Context context,
            CloudBackupNetwork network, Set<AppIdentifiers> apps)
            throws InterruptedException, CloudBackupNetwork.NetworkNotAvailableException,
            RequestServiceNotAvailableException, RequestBadResponseException, RequestIOException,
            ProtocolBadContentException {
        Set<String> keys = new HashSet<>();
        for (AppIdentifiers app : apps) {
            // Identical keys collapse in the set, so such apps are sent once.
            keys.add(AppIdentifiers.PackageKeyFactory.create(app));
        }
        return queryMarketInfo(context, network, keys);
    }

    /**
     * The same for APKs named by their keys (AppIdentifiers.PackageKeyFactory).
     */
    public static Map<String, InstalledPackageInfo> queryMarketInfo(Context context, CloudBackupNetwork network,
            Set<String> keys) throws InterruptedException, ProtocolBadContentException, RequestBadResponseException,
            AccountHttpClient.AccountTransportClientException, AccountHttpClient.AccountTunnelException {
        try {
            JSONArray list = new JSONArray();
            for (String key : keys) {
                // Each key must be the text of a JSON object. Any other text throws JSONException,
                // which surfaces as ProtocolBadContentException.
                list.put(new JSONObject(key));
            }
            Map<String, String> params = new HashMap<>();
            // The whole key list goes as one "apps" parameter holding the array's JSON text.
            params.put("apps", list.toString());
            JSONObject data = PackPageFetcher.query(network, false, true, URL_QUERY_APPS, params);
            Map<String, InstalledPackageInfo> infos = new HashMap<>();
            // A missing "apps" array or a missing field throws JSONException, so a partly bad
            // answer gives no map at all.
            JSONArray answered = data.getJSONArray("apps");
            for (int i = 0; i < answered.length(); i++) {
                JSONObject app = answered.getJSONObject(i);
                // Results are keyed by package name only. If an answer names a package twice, the
                // later entry replaces the earlier one.
                infos.put(app.getString("packageName"),
                        new InstalledPackageInfo(app.getBoolean("inMarket"), app.getBoolean("backedUp")));
            }
            return infos;
        } catch (JSONException e) {
            // This catch covers both a badly formed local key and a badly formed server answer.
            throw new ProtocolBadContentException(e);
        }
    }
}
