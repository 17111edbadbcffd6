/*
 * Shows one restore-related alert dialog chosen by a type string in the launching intent, then
 * acts on the user's choice once the dialog closes. createAlertIntent packs the type and any extra
 * data into a PendingIntent that opens this activity. onCreate reads the type and calls one of
 * four builders, each of which passes its button list to buildDialog. Button callbacks only record
 * a RestoreAction in pendingAction and dismiss the dialog. The dismiss listener then carries out
 * that action and finishes the activity, so the work runs in one place however the dialog closes.
 */
package com.miui.cloudbackup.ui;

import android.app.PendingIntent;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.Html;
import android.text.format.Formatter;
import android.view.WindowManager;

import utils.ActivityHelper;
import util.PageTracker;

import java.util.ArrayList;
import java.util.List;

import miui.os.Build;

import miuix.appcompat.app.AlertDialog;
import miuix.appcompat.app.AppCompatActivity;

import com.miui.cloudbackup.R;

import logging.Logger;

import core.LauncherProgressProvider;

public class AlertDialogActivity extends AppCompatActivity {
    /**
     * Set by a button callback just before the dialog is dismissed, and read by the dismiss
     * listener; null or ACTION_NONE means the dialog closed without an action.
     */
    private RestoreAction pendingAction;
    /**
     * Assigned in onCreate after the builder is created; applyAction dismisses it, so callbacks
     * rely on onCreate having reached that assignment.
     */
    private AlertDialog dialog;
    public enum RestoreAction {
        ACTION_NONE, ACTION_CANCEL_RESTORE, ACTION_RESTART_RESTORE, ACTION_RESTORE_WITH_METERED_FLUX_LIMIT
    }

    /**
     * Pairs a string resource id for the label with an optional callback; a null callback makes
     * the click run nothing of its own.
     */
    public static class DialogButton {
        public final int labelResId;
        public final Runnable callback;
        public DialogButton(int labelResId, Runnable callback) {
            this.labelResId = labelResId;
            this.callback = callback;
        }
    }

    /**
     * The position of a button in buttonList sets its role. With one to three buttons the first is
     * positive, the last is negative, and the middle one of three is neutral. For example, two
     * buttons give positive [0] and negative [1]; three give positive [0], neutral [1] and
     * negative [2]. With more than three, the message is dropped and the labels become a tappable
     * list. An empty array gives a title and message with no buttons.
     */
    private AlertDialog.Builder buildDialog(final CharSequence title, CharSequence message, final DialogButton[] buttonList) {
        AlertDialog.Builder b = new AlertDialog.Builder(this);
        b.setTitle(title);
        // More than three buttons don't fit, so they are shown as a list
        if (buttonList.length > 3) {
            String[] items = new String[buttonList.length];
            for (int i = 0; i < buttonList.length; i++) {
                items[i] = getString(buttonList[i].labelResId);
            }
            // which is the tapped item's index, and it matches buttonList because items was filled
            // in the same order.
            b.setItems(items, (dialog, which) -> {
                Runnable callback = buttonList[which].callback;
                if (callback != null) {
                    callback.run();
                }
            });
        } else {
            b.setMessage(message);

            DialogButton positiveBtn = buttonList.length > 0 ? buttonList[0] : null;
            // With exactly two buttons the last index is 1, so the second button becomes negative,
            // not neutral.
            DialogButton negativeBtn = buttonList.length > 1 ? buttonList[buttonList.length - 1] : null;
            DialogButton neutralBtn = buttonList.length > 2 ? buttonList[1] : null;

            if (positiveBtn != null) {
                b.setPositiveButton(positiveBtn.labelResId, (dialog, which) -> {
                    Runnable callback = positiveBtn.callback;
                    if (callback != null) {
                        callback.run();
                    }
                });
            }
            if (negativeBtn != null) {
                b.setNegativeButton(negativeBtn.labelResId, (dialog, which) -> {
                    Runnable callback = negativeBtn.callback;
                    if (callback != null) {
                        callback.run();
                    }
                });
            }
            if (neutralBtn != null) {
                b.setNeutralButton(neutralBtn.labelResId, (dialog, which) -> {
                    Runnable callback = neutralBtn.callback;
                    if (callback != null) {
                        callback.run();
                    }
                });
            }
        }
        return b;
    }

    /**
     * The dismiss button has no callback, so choosing it leaves pendingAction null and the
     * listener only finishes the activity.
     */
    private AlertDialog.Builder createRestoreProgressDialog() {
        List<DialogButton> list = new ArrayList<>();
        list.add(new DialogButton(R.string.dismiss_dialog, null));
        list.add(new DialogButton(R.string.cancel_restore, () -> applyAction(RestoreAction.ACTION_CANCEL_RESTORE)));
        return buildDialog(getString(R.string.restore_alert_title),
                getString(R.string.restore_alert_message),
                list.toArray(new DialogButton[list.size()]));
    }

    /**
     * Restart comes first, so it is the positive button; close comes last and becomes the negative
     * button with no action.
     */
    private AlertDialog.Builder createRestoreErrorDialog() {
        DialogButton[] list = {
                new DialogButton(R.string.restart_restore, () ->
                        applyAction(RestoreAction.ACTION_RESTART_RESTORE)),
                new DialogButton(R.string.dialog_close, null)
        };
        return buildDialog(getString(R.string.restore_error_title),
                getString(R.string.restore_error_message),
                list);
    }

    /**
     * Uses the same title and message as the progress dialog. The settings button has no callback,
     * and only its label changes on international builds.
     */
    private AlertDialog.Builder createNetworkUnconnectedDialog() {
        int setMeteredSettingsBtnText = R.string.set_metered_settings;
        if (Build.IS_INTERNATIONAL_BUILD) {
            setMeteredSettingsBtnText = R.string.set_metered_settings_international;
        }
        DialogButton[] list = {
                new DialogButton(setMeteredSettingsBtnText, null),
                new DialogButton(R.string.cancel_restore, () ->
                        applyAction(RestoreAction.ACTION_CANCEL_RESTORE))

        };
        return buildDialog(getString(R.string.restore_alert_title),
                getString(R.string.restore_alert_message),
                list);
    }

    /**
     * A negative needFluxBytes, including the -1 default used when the intent lacks the extra,
     * selects the plain message. Otherwise the byte count is formatted as a readable file size,
     * inserted into an HTML format string and rendered with Html.fromHtml. The three buttons map
     * to positive continue, neutral settings and negative cancel, and the dialog has no title.
     */
    private AlertDialog.Builder createNetworkPausedDialog(long needFluxBytes) {
        CharSequence basicMessage;
        if (needFluxBytes < 0) {
            basicMessage = getString(R.string.restore_paused_message);
        } else {
            CharSequence storage = Formatter.formatFileSize(this, needFluxBytes);
            basicMessage = Html.fromHtml(String.format(getString(R.string.restore_paused_message_with_size), storage));
        }
        int continueBtnText = R.string.continue_restore;
        Runnable continueCallback = () -> applyAction(RestoreAction.ACTION_RESTORE_WITH_METERED_FLUX_LIMIT);
        int setMeteredSettingsBtnText = R.string.set_metered_settings;
        if (Build.IS_INTERNATIONAL_BUILD) {
            setMeteredSettingsBtnText = R.string.set_metered_settings_international;
        }

        DialogButton[] list = {
                new DialogButton(continueBtnText, continueCallback),
                new DialogButton(setMeteredSettingsBtnText, null),
                new DialogButton(R.string.cancel_restore, () -> applyAction(RestoreAction.ACTION_CANCEL_RESTORE))
        };
        return buildDialog(null, basicMessage, list);
    }

    /**
     * The dismiss listener reads pendingAction to decide what to do, so the action must be
     * recorded before dismiss is called.
     */
    private void applyAction(RestoreAction restoreAction) {
        pendingAction = restoreAction;
        dialog.dismiss();
    }

    /**
     * Builds a PendingIntent that opens this activity in a new task, with no history and no entry
     * in recents. The given bundle, or a new one when it is null, gets the alert type under the
     * key that onCreate reads, so a caller's bundle is changed in place. FLAG_CANCEL_CURRENT
     * replaces an earlier PendingIntent with the same request code, and FLAG_IMMUTABLE stops
     * senders from altering its extras.
     */
    public static PendingIntent createAlertIntent(Context context, int intentRequestCode, String type, Bundle data) {
        Intent i = new Intent(context, AlertDialogActivity.class);

        i.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY | Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
        if (data == null) {
            data = new Bundle();
        }
        data.putString("extra_action_alert_type", type);
        i.putExtras(data);

        return PendingIntent.getActivity(
                context,
                intentRequestCode,
                i,
                PendingIntent.FLAG_CANCEL_CURRENT | PendingIntent.FLAG_IMMUTABLE
        );
    }

    protected void onCreate(Bundle icicle) {
        super.onCreate(icicle);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION);
        ActivityHelper.applyTheme(this);
        Intent intent = getIntent();

        // Each known type maps to exactly one builder; only the network-paused type also reads a
        // byte count, which defaults to -1 when absent.
        String alertType = intent.getStringExtra("extra_action_alert_type");
        AlertDialog.Builder b;
        if ("action_alert_restore_progress".equals(alertType)) {
            b = createRestoreProgressDialog();
        } else if ("action_alert_restore_error".equals(alertType)) {
            b = createRestoreErrorDialog();
        } else if ("action_alert_restore_network_unconnected".equals(alertType)) {
            b = createNetworkUnconnectedDialog();
        } else if ("action_alert_restore_network_paused".equals(alertType)) {
            long needFluxBytes = intent.getLongExtra("key_long_restore_continue_need_flux_bytes", -1);
            b = createNetworkPausedDialog(needFluxBytes);
        } else {
            // For an unknown or null type the activity finishes before dialog is assigned, so no
            // listener is installed and nothing is tracked.
            finish();
            return;
        }
        b.setCancelable(true);
        // Kept as a final local so the listener lambda can take the builder's context when
        // starting the restore screen.
        final AlertDialog.Builder restoreBuilder = b;
        // Runs for every close, whether by a button or by cancelling; only a recorded action
        // triggers work, and the activity always finishes afterwards.
        b.setOnDismissListener((dialog) -> {
            Logger.info("Dialog dismissed");
            if (pendingAction != null) {
                switch (pendingAction) {
                    case ACTION_CANCEL_RESTORE:
                        LauncherProgressProvider.cancelRestore();
                        break;
                    case ACTION_RESTART_RESTORE:
                        Intent retryIntent =
                                new Intent(restoreBuilder.getContext(), SystemRestoreActivity.class);
                        retryIntent.putExtra("stat_key_source", "alert_restart_restore");
                        retryIntent.addFlags(
                                Intent.FLAG_ACTIVITY_CLEAR_TOP |
                                        Intent.FLAG_ACTIVITY_NEW_TASK |
                                        Intent.FLAG_ACTIVITY_SINGLE_TOP
                        );
                        startActivity(retryIntent);
                        break;
                    case ACTION_RESTORE_WITH_METERED_FLUX_LIMIT:
                        // Reads the extra again from the activity's intent instead of reusing the
                        // value from onCreate; both reads default to -1.
                        long needFluxBytes = getIntent().getLongExtra("key_long_restore_continue_need_flux_bytes", -1);
                        LauncherProgressProvider.restoreWithMeteredFluxLimit(needFluxBytes);
                        break;
                }
            }
            // Reset so that a later dismiss cannot repeat the same action.
            pendingAction = RestoreAction.ACTION_NONE;
            finish();
        });
        // Must be assigned before any button can be tapped, because applyAction calls
        // dialog.dismiss().
        dialog = b.create();
        dialog.show();
        PageTracker.trackPage("alert_dialog", this, alertType);
    }
}
