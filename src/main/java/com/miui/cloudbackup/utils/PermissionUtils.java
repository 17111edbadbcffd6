/*
 * Gathers the app's permission handling: status queries, runtime permission lists, permission
 * dialogs and the consent (CTA) screen. getPermissionStatus asks the security package's content
 * provider for a permission's state, routing installed-apps queries through
 * GetInstalledAppsHelper. It falls back to checkSelfPermission when that provider query reports
 * failure. The runtime permission list comes from PermissionConfig minus the fixed
 * requiredPermissions, and the inform dialog requests whichever of those are still denied. The
 * dialogs log analytics only when POST_NOTIFICATIONS is denied on API 33 or later. shouldShowCta
 * decides whether the consent screen is needed, startCtaActivity launches it through the security
 * center intent, and setCtaAgreed records the answer and initializes the app.
 */
package com.miui.cloudbackup.utils;

import android.Manifest;
import android.accounts.Account;
import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.LauncherApps;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Process;
import android.text.TextUtils;
import android.util.ArraySet;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import common.BackupSuccessRecorder;
import common.DeviceUtils;
import common.MainThreadChecker;
import util.PageTracker;
import common.IntentHelper;

import com.miui.cloudbackup.CloudBackupApp;

import config.PermissionConfig;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import miuix.appcompat.app.AlertDialog;

import com.miui.cloudbackup.R;

import logging.Logger;

import core.AutoBackupPolicy;

import model.PermissionItem;

public abstract class PermissionUtils {
    /**
     * Gate for getPermissionStatusCommonly: true only when the security package is installed and
     * its metadata sets the boolean flag; a missing package, bundle or key all give false.
     */
    public static boolean supportsGetPermissionState(Context context) {
        try {
            ApplicationInfo info = context.getPackageManager().getApplicationInfo("com.lbe.security.miui", PackageManager.GET_META_DATA);
            if (info != null && info.metaData != null) {
                boolean support = info.metaData.getBoolean("miui.supportGetPermissionState", false);
                return support;
            }
        } catch (PackageManager.NameNotFoundException ex) {
            Logger.error(LOG_TAG, "supportGetPermissionState is not supported : " + ex);
        }
        return false;
    }

    private static void openAppDetailsSettings(Activity host) {
        // Opens the system app-details page for the host's own component under the current user,
        // via LauncherApps rather than an explicit settings intent.
        LauncherApps launcherApps = (LauncherApps) host.getSystemService(Context.LAUNCHER_APPS_SERVICE);
        launcherApps.startAppDetailsActivity(host.getComponentName(), Process.myUserHandle(), null, null);
    }

    static void openAppDetails(Activity activity) {
        openAppDetailsSettings(activity);
    }

    /**
     * Permissions excluded from getRuntimePermissions, so the inform dialog never requests them
     * through ActivityCompat; filled once in the static block below.
     */
    private static final List requiredPermissions = new ArrayList();

    static {
        requiredPermissions.add(Manifest.permission.READ_PHONE_STATE);
        requiredPermissions.add("com.android.permission.GET_INSTALLED_APPS");
    }

    public static AlertDialog createPostNotificationsDialog(final Activity host, String reason) {
        // Evaluated once when the dialog is built, so tracking follows the permission state at
        // creation even if it changes while the dialog is open.
        final boolean needReport = needsPostNotificationPermission(host);
        AlertDialog.Builder builder = new AlertDialog.Builder(host)
                .setTitle(host.getString(R.string.post_notifications_dialog_title))
                .setMessage(host.getString(R.string.post_notifications_dialog_message, reason))
                .setOnShowListener(new DialogInterface.OnShowListener() {
                    @Override
                    public void onShow(DialogInterface dialog) {
                        if (needReport) {
                            PageTracker.trackDialogShow("post_notifications_authorize_dialog");
                        }
                    }
                })
                .setPositiveButton(R.string.post_notifications_dialog_positive, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The positive button only opens app details; the permission is granted,
                        // if at all, on that settings page, not by this dialog.
                        openAppDetails(host);
                        if (needReport) {
                            PageTracker.trackClick("post_notifications_authorize_dialog", "dialog_positive_button");
                        }
                    }
                })
                .setNegativeButton(R.string.post_notifications_dialog_negative, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if (needReport) {
                            PageTracker.trackClick("post_notifications_authorize_dialog", "dialog_negative_button");
                        }
                    }
                })
                .setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if (needReport) {
                            // Cancel fires when the dialog is dismissed without a button, such as
                            // a tap outside or Back; it is logged separately from the negative
                            // button.
                            PageTracker.trackClick("post_notifications_authorize_dialog", "dialog_blank");
                        }
                    }
                });
        return builder.create();
    }

    public static AlertDialog createInformDialog(final Activity host, final int requestCode) {
        final boolean needReport = needsPostNotificationPermission(host);
        return buildDialog(host, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // The denied set is recomputed at click time, not at creation, so permissions
                // granted meanwhile are skipped. When nothing is left, no request is made.
                String[] permissions = getNotGrantedPermissions(host, getRuntimePermissions(host));
                if (permissions.length > 0) {
                    requestPermissions(host, permissions, requestCode);
                }
                if (needReport) {
                    PageTracker.trackClick("post_notifications_inform_dialog", "dialog_positive_button");
                }
            }
        }, new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialog) {
                if (needReport) {
                    PageTracker.trackDialogShow("post_notifications_inform_dialog");
                }
            }
        });
    }

    public static AlertDialog createDialog(Activity activity,
                                     DialogInterface.OnClickListener positiveButtonClickListener,
                                     DialogInterface.OnClickListener negativeButtonClickListener) {
        // Not cancelable, so the dialog only closes through one of the two caller-supplied
        // listeners; a null listener just dismisses.
        return new AlertDialog
                .Builder(activity)
                .setTitle(R.string.permission_dialog_title)
                .setMessage(R.string.permission_dialog_message)
                .setPositiveButton(R.string.permission_dialog_positive, positiveButtonClickListener)
                .setNegativeButton(R.string.permission_dialog_negative, negativeButtonClickListener)
                .setCancelable(false)
                .create();
    }

    /**
     * Builds a new list and leaves the input untouched. For example, items named A, B and C with
     * excluded [B] give [A, C]. Matching uses the item's name with the excluded list's contains.
     */
    public static List excludePermissions(List permissions, List excludedPermissions) {
        List<PermissionItem> list = new ArrayList<>();
        for (PermissionItem permissionItem : (List<PermissionItem>) permissions) {
            boolean excluded = excludedPermissions.contains(permissionItem.name);
            if (!excluded) {
                list.add(permissionItem);
            }
        }
        return list;
    }

    private static Intent createSecurityCenterIntent() {
        // Shared by shouldShowCta, which checks that it resolves, and by startCtaActivity, which
        // launches it, so the check and the launch target the same intent.
        Intent intent = new Intent("miui.intent.action.SYSTEM_PERMISSION_DECLARE");
        intent.setPackage("com.miui.securitycenter");
        return intent;
    }

    public static final String LOG_TAG = "PermissionUtils_Log";

    /**
     * Falls back to checkSelfPermission when the security center can't be queried.
     */
    public static int getPermissionStatus(Context context, String permission) {
        MainThreadChecker.checkNotMainThread("getPermissionStatus in main thread");
        int permissionStatus;
        try {
            if (TextUtils.equals(permission, "com.android.permission.GET_INSTALLED_APPS")) {
                // -999 marks a status the provider reply did not contain; it is returned as is,
                // not treated as a failure.
                permissionStatus = GetInstalledAppsHelper.getPermissionStatus(context, -999);
            } else {
                permissionStatus = getPermissionStatusCommonly(context, permission, -999);
            }
        } catch (PermissionStatusQueryFailedException e) {
            Logger.warn(LOG_TAG, permission + " - use checkSelfPermission : " + e);
            // Only a checked query failure lands here. Any non-granted result collapses to -1, so
            // the provider-only values 1 and 2 never come from this fallback.
            int status = ContextCompat.checkSelfPermission(context, permission);
            permissionStatus = status == PackageManager.PERMISSION_GRANTED ? PackageManager.PERMISSION_GRANTED : -1;
        }
        Logger.info(LOG_TAG, permission + " - status = " + permissionStatus);
        return permissionStatus;
    }

    public static int getPermissionStatusCommonly(Context context, String permission,
                                                  int defval) throws PermissionStatusQueryFailedException {
        MainThreadChecker.checkNotMainThread("getPermissionStatus in main thread");
        // Null arguments are rejected up front with a descriptive message, before the support
        // check or any provider call.
        if (context == null || permission == null) {
            throw new NullPointerException(
                    "context and permissionName can not be null, context: " + context + ",permissionName: " + permission);
        }

        Logger.warn(LOG_TAG, permission + " - use getPermissionStatusCommonly");
        if (!supportsGetPermissionState(context)) {
            throw new PermissionStatusQueryFailedException("not support getting permission state from security center");
        }

        Bundle args = new Bundle();
        args.putString("permissionName", permission);
        try {
            // Synchronous provider call to the security package. A null reply makes the getInt
            // below throw, and that NullPointerException is converted into the checked failure.
            Bundle bundle = context.getContentResolver().call(Uri.parse("content://com.lbe.security.miui.autostartmgr"), "getPermissionState", null, args);
            return bundle.getInt("flag", defval);
        } catch (NullPointerException e) {
            throw new PermissionStatusQueryFailedException("query security center failed, permission: " + permission);
        }
    }

    public static String getPermissionLabels(Context context, String[] permissions) {
        // Permissions without a configured label are skipped. The ArraySet drops duplicate labels,
        // and the join follows the set's order, not the input order. An empty input gives an empty
        // string.
        Map<String, String> labelMap = getPermissionLabelMap(context);
        Set<String> labels = new ArraySet<>();
        for (String permission : permissions) {
            if (labelMap.containsKey(permission)) {
                labels.add(labelMap.get(permission));
            }
        }
        return TextUtils.join(", ", labels.toArray());
    }

    public static Map getPermissionLabelMap(Context context) {
        List<PermissionItem> list = PermissionConfig.getPermissionItems(context);
        // LinkedHashMap keeps config order. A repeated permission name keeps its first position
        // but takes the last label.
        Map labelMap = new LinkedHashMap();
        for (PermissionItem permissionItem : list) {
            labelMap.put(permissionItem.name, context.getResources().getString(permissionItem.labelRes));
        }
        return labelMap;
    }

    private static String getPrivacyPolicyUrl() {
        // Locale.getDefault() is formatted with toString, so a locale such as en_US is inserted
        // with an underscore, unlike getUserAgreementUrl, which splits language and country.
        return String.format("https://privacy.mi.com/%s/%s/",
                "xiaomicloud", Locale.getDefault());
    }

    public static String[] getRuntimePermissions(Context context) {
        List<PermissionItem> list = PermissionConfig.getPermissionItems(context);
        List permissions = new ArrayList();
        for (PermissionItem permissionItem : list) {
            permissions.add(permissionItem.name);
        }
        // removeAll drops every occurrence of a required permission. For example, config
        // [READ_PHONE_STATE, CAMERA] yields [CAMERA].
        permissions.removeAll(requiredPermissions);
        return (String[]) permissions.toArray(new String[0]);
    }

    public static String[] getNotGrantedPermissions(Context context, String[] permissions) {
        List notGrantedPermissions = new ArrayList();
        for (String permission : permissions) {
            // Keeps input order and includes only results equal to PERMISSION_DENIED; an empty
            // input gives an empty array.
            if (ContextCompat.checkSelfPermission(context, permission) == PackageManager.PERMISSION_DENIED) {
                notGrantedPermissions.add(permission);
            }
        }
        return (String[]) notGrantedPermissions.toArray(new String[0]);
    }

    public static String[] getGrantedPermissions(String[] permissions, int[] grantResults) {
        List grantedPermissions = new ArrayList();
        // permissions and grantResults are parallel arrays, as delivered to
        // onRequestPermissionsResult; grantResults must be at least as long as permissions.
        for (int i = 0; i < permissions.length; i++) {
            if (grantResults[i] == PackageManager.PERMISSION_GRANTED) {
                grantedPermissions.add(permissions[i]);
            }
        }
        return (String[]) grantedPermissions.toArray(new String[0]);
    }

    private static String getUserAgreementUrl(Context context) {
        // Uses the resource configuration's locale; a locale with no country yields an empty
        // region value.
        Locale locale = context.getResources().getConfiguration().locale;
        return String.format("https://i.mi.com/useragreement?lang=%s&region=%s",
                locale.getLanguage(), locale.getCountry());
    }

    private static boolean needsPostNotificationPermission(Context context) {
        // -1 is PERMISSION_DENIED. Below API 33 this is always false, so the dialogs never log
        // tracking events there.
        return Build.VERSION.SDK_INT >= 33 && ContextCompat.checkSelfPermission(context, Manifest.permission.POST_NOTIFICATIONS) == -1;
    }

    public static void jumpToPermissionEditor(Context context) {
        Intent intent = new Intent("miui.intent.action.APP_PERM_EDITOR_PRIVATE");
        intent.putExtra("extra_pkgname", context.getPackageName());
        intent.setPackage("com.miui.securitycenter");
        // Resolves the intent before starting it, so a missing editor is logged instead of raising
        // ActivityNotFoundException.
        if (context.getPackageManager().queryIntentActivities(intent, 0).size() > 0) {
            context.startActivity(intent);
        } else {
            Logger.error(LOG_TAG, "Jump failed , please check the intent content.");
        }
    }

    public static boolean shouldShowCta(Context context) {
        // The consent screen is shown only when all four checks pass: not an international build,
        // consent not yet agreed or blocked, the security center intent resolves, and backup is
        // unused with auto backup off.
        if (miui.os.Build.IS_INTERNATIONAL_BUILD) {
            Logger.info(LOG_TAG, "check CTA: global rom - Ignore");
            return false;
        }
        if (BackupSuccessRecorder.isCtaAgreedOrBlocked(context)) {
            Logger.info(LOG_TAG, "check CTA: user agreed OR CTA is blocked - Ignore");
            return false;
        }
        List<ResolveInfo> availableActivities = context.getPackageManager().queryIntentActivities(createSecurityCenterIntent(), 0);
        if (availableActivities.size() <= 0) {
            Logger.info(LOG_TAG, "check CTA: miui security center not support. - Ignore");
            return false;
        }
        if (AutoBackupPolicy.isBackupUsedOrAutoBackupOpened(context)) {
            Logger.info(LOG_TAG, "check CTA: CloudBackup is used OR auto backup is opened - Ignore");
            return false;
        }
        return true;
    }

    public static void reportPostNotificationsResult(String[] permissions, int[] result) {
        for (int i = 0; i < permissions.length; i++) {
            if (permissions[i].equals(Manifest.permission.POST_NOTIFICATIONS)) {
                // Reports only the first POST_NOTIFICATIONS entry and then stops; arrays without
                // it report nothing.
                PageTracker.trackEvent(result[i] == PackageManager.PERMISSION_GRANTED
                        ? "post_notifications_granted" : "post_notifications_not_granted");
                break;
            }
        }
    }

    public static void requestPermissions(Activity activity, String[] permissions, int code) {
        // Results arrive in the activity's onRequestPermissionsResult with this code.
        ActivityCompat.requestPermissions(activity, permissions, code);
    }

    private static AlertDialog buildDialog(Context context,
                                            DialogInterface.OnClickListener positiveButtonClickListener,
                                            DialogInterface.OnShowListener showListener) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle(context.getString(R.string.permission_inform_dialog_title))
                .setMessage(context.getString(R.string.permission_inform_dialog_message))
                .setPositiveButton(context.getString(R.string.permission_inform_dialog_positive), positiveButtonClickListener);
        builder.setOnShowListener(showListener);
        // With cancelling disabled and only a positive button, that button is the one way to close
        // the dialog.
        builder.setCancelable(false);
        return builder.create();
    }

    public static void setCtaAgreed(Context context, boolean agreed) {
        // The choice is stored before app initialization runs with the same flag.
        BackupSuccessRecorder.setCtaAgreed(context, agreed);
        CloudBackupApp.init(context, agreed);
    }

    public static boolean hasMissingPermissions(Context context, String[] permissions) {
        return getNotGrantedPermissions(context, permissions).length != 0;
    }

    public static boolean needsAccountCta(Context context, Account account) {
        // True only on international builds, the opposite gate from shouldShowCta, and per account
        // rather than per device.
        return miui.os.Build.IS_INTERNATIONAL_BUILD && !BackupSuccessRecorder.isAccountCtaAgreed(context, account);
    }

    public static void startCtaActivity(Activity activity, int requestCode) {
        Intent intent = createSecurityCenterIntent();
        intent.putExtra("app_name", activity.getResources().getString(R.string.app_name));
        intent.putExtra("all_purpose", activity.getResources().getString(R.string.cta_all_purpose));
        intent.putExtra("use_network", true);
        intent.putExtra("mandatory_permission", true);
        intent.putExtra("show_locked", false);
        // Built in step so runtime_perm and runtime_perm_desc stay index-aligned: each permission
        // added pushes its description at the same position.
        List<String> permissions = new ArrayList<>();
        List<String> descriptions = new ArrayList<>();
        // The storage group is listed only below API 33. The installed-apps permission is listed
        // only when the security package declares it, so the arrays can be empty.
        if (Build.VERSION.SDK_INT < 33) {
            permissions.add(Manifest.permission_group.STORAGE);
            descriptions.add(activity.getResources().getString(R.string.cta_storage_permission_desc));
        }
        if (!GetInstalledAppsHelper.isPermissionNonexistent(activity)) {
            permissions.add("com.android.permission.GET_INSTALLED_APPS");
            descriptions.add(activity.getResources().getString(R.string.cta_installed_apps_permission_desc));
        }
        intent.putExtra("runtime_perm", (String[]) permissions.toArray(new String[0]));
        intent.putExtra("runtime_perm_desc", (String[]) descriptions.toArray(new String[0]));
        intent.putExtra("user_agreement", getUserAgreementUrl(activity));
        intent.putExtra("privacy_policy", getPrivacyPolicyUrl());
        // Tablet and foldable devices get the intent adjusted by IntentHelper before launch.
        if(DeviceUtils.isTablet() || DeviceUtils.isFoldable()) {
            IntentHelper.adaptForDevice(intent);
        }
        Logger.info(LOG_TAG, "show CTA - requestCode = " + requestCode);
        // The outcome returns to the activity's onActivityResult with this requestCode.
        activity.startActivityForResult(intent, requestCode);
    }

    /**
     * Checked signal that the provider query is unavailable or failed; getPermissionStatus catches
     * it and falls back to checkSelfPermission.
     */
    public static class PermissionStatusQueryFailedException extends Exception {
        public PermissionStatusQueryFailedException(String message) {
            super(message);
        }
    }
}
