/*
 * Runs as a background service that reacts to action strings in start intents to start, stop or
 * trigger cloud app backup, restore apps after setup, answer metadata queries and report restore
 * progress. onCreate needs an account and a working CloudDataCenter, and stops the service without
 * them. Restore work goes through CloudDataCenter, which calls back onStateChange once the service
 * is registered as its listener. Each state change is forwarded to the desktop through StateHolder
 * and may delete the package's cached restore row. It also schedules a throttled progress
 * notification that the main-looper handler builds later.
 */
package com.miui.cloudbackup.service;

import android.accounts.Account;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Binder;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.ResultReceiver;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.text.TextUtils;

import com.miui.cloudbackup.CloudBackupCondition;
import com.miui.cloudbackup.R;
import com.miui.cloudbackup.manager.CloudDataCenter;
import com.miui.cloudbackup.manager.Metadata;
import com.miui.cloudbackup.manager.MetadataManager;
import com.miui.cloudbackup.state.Listener;
import com.miui.cloudbackup.state.ProgressInfo;
import com.miui.cloudbackup.state.StateHolder;
import com.miui.cloudbackup.state.StateInfo;
import com.miui.cloudbackup.task.CloudTaskManager;
import com.miui.cloudbackup.utils.CloudBackupUtils;
import com.miui.cloudbackup.utils.CloudConstants;
import com.miui.cloudbackup.utils.CloudUtils;
import com.miui.cloudbackup.utils.PrefUtils;

import java.io.FileDescriptor;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.concurrent.atomic.AtomicInteger;

import miui.accounts.ExtraAccountManager;
import miui.cloud.common.XLogger;
import miui.os.Build;

import org.json.JSONArray;
import org.json.JSONException;

public class CloudBackupService extends Service implements Listener {

	private static final String TAG = "CloudBackupService";
	private LocalBinder mBinder = new LocalBinder();
	private CloudDataCenter mDataCenter;
	/**
	 * Bound to the main looper, so notification work runs on the main thread even when
	 * onStateChange is called from another thread.
	 */
	private NotificationHandler mNotificationHandler = new NotificationHandler(
			Looper.getMainLooper());
	private final int MSG_CANCEL_NOTIFICATION = 0;
	private final int MSG_RESTORE_NOTIFICATION = 1;
	/**
	 * Counts how many pending notification messages were replaced since the last notification was
	 * shown; showRestoreNotification resets it to zero.
	 */
	private AtomicInteger mForceRefresh = new AtomicInteger(0);

	/**
	 * Every branch returns START_NOT_STICKY. Tablets stop at once, and an unprovisioned device
	 * ignores the intent.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		boolean isTablet = Build.IS_TABLET;
		boolean isDeviceProvisioned = CloudBackupUtils.deviceProvisioned(getApplicationContext());
		XLogger.logv(TAG + ": onStartCommand():" + intent.getAction() + "; isTablet:" + isTablet
				+ "; isDeviceProvisioned:" + isDeviceProvisioned + "package: " + intent.getPackage());
		if (isTablet) {
			stopSelf();
		} else if (isDeviceProvisioned) {
			if ("launcher_progress_manager_ready".equals(intent.getAction())) {
				try {
					// The udid stored in the "sp" preferences decides whose backup is restored; it
					// defaults to "" when absent.
					String udid = getSharedPreferences("sp", MODE_PRIVATE).getString("udid", "");
					restoreAppsIfNeed(udid);
				} catch (JSONException e) {
					// A malformed package list stops the restore steps, but the backup state check
					// below still runs.
					XLogger.loge("JSONException in onStartCommand", e);
				}
				CloudBackupUtils.checkBackupState(getApplicationContext());
			} else if ("open_cloud_back_up"
					.equals(intent.getAction())) {
				CloudBackupUtils.checkBackupState(getApplicationContext());
			} else if ("close_cloud_back_up"
					.equals(intent.getAction())) {
				if (CloudTaskManager.getInstance() != null) {
					XLogger.logv("cancel backup task");
					// Cancels only the task keyed "applist" and then stops the alarm, so no later
					// backup is scheduled.
					CloudTaskManager.getInstance().cancelTask("applist");
				}
				CloudBackupUtils.stopAlarm(getApplicationContext());
			} else if ("back_up_now".equals(intent
					.getAction())) {
				CloudBackupUtils.backupNow(getApplicationContext());
			} else if ("com.miui.cloudbackup.account_changed".equals(intent
					.getAction())) {
				// Runs off the main thread in a fixed order: the data center gets the new account
				// first, then this device's metadata is fetched, then backup state and the upload
				// alarm are rechecked.
				new Thread() {
					public void run() {
						updateAccount(ExtraAccountManager
								.getXiaomiAccount(getApplicationContext()));
						downloadSelfMeta();
						CloudBackupUtils.checkBackupState(getApplicationContext());
						CloudBackupUtils.initAlarmForUpload(getApplicationContext());
					};
				}.start();
			} else if ("com.miui.cloudbackup.query_all_metadata".equals(intent
					.getAction())) {
				final ResultReceiver receiver = intent.getParcelableExtra("QueryAllMetadataReceiver");
				new Thread() {
					public void run() {
						CloudBackupService.this.tryQuery();
						for (Metadata md : MetadataManager.getInstance()
								.getAllMetadata()) {
							// Metadata whose backup started after its last update is dropped, so
							// an incomplete backup does not count as present.
							if (md.startBackupTime > md.updateTime) {
								XLogger.logv("metadata of" + md.deviceName
										+ "is not available");
								MetadataManager.getInstance().removeMetadata(
										md.udid);
							}
						}
						Bundle bd = new Bundle();
						Metadata tmp = MetadataManager.getInstance()
								.getMetadata(CloudUtils.Device.getUDID());
						
						if (tmp != null) {
							XLogger.logv("there is a back up of current device in cloud");
							bd.putBoolean("queryResult", true);
						} else {
							bd.putBoolean("queryResult", false);
						}
                        // Sends result code -1 with queryResult true only when metadata for the
                        // current device's UDID survives the filtering above.
                        receiver.send(-1, bd);
					}
				}.start();
			} else if ("com.miui.home.action.on_click".equals(intent
					.getAction())) {
				String pkgName = intent.getStringExtra("android.intent.extra.update_progress_key");
				// Clicks are ignored unless the data center exists and Wi-Fi is connected.
				if (CloudDataCenter.getInstance() == null
						|| !CloudBackupUtils.isWifiConnected(getApplicationContext())) {
					return START_NOT_STICKY;
				}
				// A package in state 48 has its restore issued again; any other state only raises
				// its task's priority.
				if (restoreFailed(pkgName)) {
					String udid = getSharedPreferences("sp", MODE_PRIVATE).getString("udid", "");
					restoreApp(udid, pkgName, true);
				} else {
					XLogger.logv("RestoreControlReceiver click task: " + pkgName);
					CloudTaskManager.getInstance().raisePriority(pkgName);
				}
			} else if ("android.intent.action.APPLICATION_PROGRESS_QUERY"
					.equals(intent.getAction())) {
				String[] pkgName = intent
						.getStringArrayExtra("android.intent.extra.update_progress_key");
				long uniqueCode = intent.getLongExtra(
						"android.intent.extra.update_progress_check_code", 0);

				if (StateHolder.getInstance() == null) {
					return START_NOT_STICKY;
				} else if (pkgName == null || pkgName.length == 0) {
					if (!StateHolder.getInstance()
							.getRestoreStateMapKeys().isEmpty()) {
						StateHolder.getInstance().sendUpdateBroadCast(
								getApplicationContext(),
								StateHolder.getInstance()
										.getRestoreStateMapKeys(),
								uniqueCode);
					}
				} else {
					ArrayList<String> pnList = StateHolder.getInstance()
							.getRestoreStateMapKeys();
					for (String p : pkgName) {
						if (!pnList.contains(p)) {
							pnList.add(p);
						}
					}
					StateHolder.getInstance().sendUpdateBroadCast(
							getApplicationContext(), pnList, uniqueCode);
				}
			} else if ("com.miui.cloudbackup.action.reset_alarm".equals(intent.getAction())) {
				CloudBackupUtils.checkAlarmForTimeChange(this);
			}
		}
		return START_NOT_STICKY;
	}

	/**
	 * Calls getStateInfo on the StateHolder instance and reads the state of its result without
	 * checking either for null.
	 */
	private boolean restoreFailed(String pkgName) {
		return 48 == StateHolder.getInstance()
				.getStateInfo(pkgName).state;
	}

	/**
	 * An empty or missing Settings value means nothing to restore. The order matters: listed
	 * framework packages first, then apps listed in Settings, then the remaining apps with no home
	 * icon.
	 */
	private void restoreAppsIfNeed(String udid) throws JSONException {
		String pkgNames = Settings.System.getString(getContentResolver(),
				"micloudappbackup_pkgnames");
		ArrayList<String> iconNotInHomeApp = MetadataManager.getInstance()
				.getAppsNotShowOnDesk(udid);
		if (!TextUtils.isEmpty(pkgNames)) {
			JSONArray pkgNameJSONArray = new JSONArray(pkgNames);
			// Registers this service before any restore starts, so it receives every state change.
			addServiceListener();
			restoreGoogleFramwork(udid, iconNotInHomeApp);
			restoreAppShowsAtDesk(udid, pkgNameJSONArray);
			restoreAppNotShowsAtHome(udid, iconNotInHomeApp);
			// The Settings keys are cleared only after all restores are issued, so a later
			// launcher-ready intent does not start them again.
			StateHolder.getInstance().sendRestoreStateMap();
			clearRestoreInfoInSettings();
		}
	}

	/**
	 * Empties both restore keys and records the provisioned flag as the string "true".
	 */
	private void clearRestoreInfoInSettings() {
		Settings.System
				.putString(getContentResolver(), "micloudappbackup_pkgnames", "");
		Settings.System
				.putString(getContentResolver(), "micloudappbackup_server", "");
		Settings.System
				.putString(getContentResolver(), "extra_micloudapp_provisioned",
						String.valueOf(true));
	}

	private void restoreAppNotShowsAtHome(String udid, ArrayList<String> iconNotInHomeApp) {
		for (String pkgName : iconNotInHomeApp) {
			XLogger.logv("restore icon not in home: " + pkgName);
			restoreApp(udid, pkgName, true);
		}
	}

	/**
	 * Uses the package name from the StateInfo that StateHolder returns for each JSON entry, not
	 * the JSON string itself.
	 */
	private void restoreAppShowsAtDesk(String udid, JSONArray pkgNameJSONArray)
			throws JSONException {
		for (int i = 0; i < pkgNameJSONArray.length(); i++) {
			StateInfo si = StateHolder.getInstance().getStateInfo(
					pkgNameJSONArray.getString(i));
			XLogger.logv("restore: " + si.pkgName);
			restoreApp(udid, si.pkgName, true);
		}
	}

	/**
	 * Removing each restored package from the shared list stops restoreAppNotShowsAtHome from
	 * restoring it a second time.
	 */
	private void restoreGoogleFramwork(String udid, ArrayList<String> iconNotInHomeApp) {
		for (String googleApp : CloudConstants.GOOGLE_FRAMEWORK_PKGS) {
			if (iconNotInHomeApp.contains(googleApp)) {
				XLogger.logv("restore: " + googleApp);
				restoreApp(udid, googleApp, true);
				iconNotInHomeApp.remove(googleApp);
			}
		}
	}

	@Override
	public void onCreate() {
		XLogger.logv(TAG + ": onCreate()");
		super.onCreate();
		if (ExtraAccountManager.getXiaomiAccount(this) != null) {
			saveAccountName();
			// Resets the shut_down flag, which onStateChange reads before deleting cached restore
			// rows.
			clearShutDownState();
			if(mDataCenter == null) {
				initCloudDataCenter();
			}
		} else {
			XLogger.logv("account is null ,stopSelf()");
			stopSelf();
		}
	}

	private void clearShutDownState() {
		XLogger.logv("clear shut down state");
		PrefUtils
				.saveBoolean(getApplicationContext(), "shut_down", false);
	}

	private void saveAccountName() {
		SharedPreferences prefs = PreferenceManager
				.getDefaultSharedPreferences(this);
		// commit() writes the name synchronously before the data center is set up.
		prefs.edit()
				.putString("account_name",
						ExtraAccountManager.getXiaomiAccount(this).name)
				.commit();
	}

	@Override
	public void onDestroy() {
		XLogger.logv(TAG + ": onDestroy()");
		if (mDataCenter != null) {
			mDataCenter.destory();
		}
		super.onDestroy();
	}

	@Override
	public IBinder onBind(Intent intent) {
		XLogger.logv("[onBind]");
		return mBinder;
	}

	@Override
	public boolean onUnbind(Intent intent) {
		XLogger.logv(TAG + ": onUnbind()");
		return super.onUnbind(intent);
	}

	/**
	 * On success, restores left in StateHolder are resumed; on failure the service stops itself.
	 */
	private void initCloudDataCenter() {
		if (CloudDataCenter.init(this)) {
			mDataCenter = CloudDataCenter.getInstance();
			resumeRestoreIfNeed();
		} else {
			XLogger.loge("init CloudDataCenter failed.");
			this.stopSelf();
		}
	}

	private void resumeRestoreIfNeed() {
		if (mDataCenter != null && StateHolder.getInstance() != null) {
			for (StateInfo si : StateHolder.getInstance()
					.getRestoreStateMapValues()) {
				// Packages listed in CloudConstants.SYSTEM_APPS are skipped. The listener is added
				// before each resumed restore.
				if (!CloudConstants.SYSTEM_APPS.contains(si.pkgName)) {
					XLogger.logv("restore: pkgName:" + si.pkgName + ",udid:"
							+ si.udid);
					addServiceListener();
					mDataCenter.restoreApp(si.udid, si.pkgName,
							true);
				}
			}
		}
	}

	@Override
	protected void dump(FileDescriptor fd, PrintWriter pw, String[] args) {
		if (mDataCenter == null) {
			return;
		}
		for (String arg : args) {
			// On "user" and "userdebug" builds, "--rs=<pkg>" restores that package for this device
			// and stops reading arguments, and "--stat" dumps state followed by a header. On other
			// builds the first argument causes a single dump.
			if ("user".equals(Build.TYPE) || "userdebug".equals(Build.TYPE)) {
				if (arg.startsWith("--rs=")) {
					mDataCenter.restoreApp(CloudUtils.Device.getUDID(), arg.replace("--rs=", ""), true);
					break;
				} else if (arg.equals("--stat")) {
					mDataCenter.dump(pw);

					pw.println();
					pw.println("================================================");
					pw.println("CloudBackupService state:");
					pw.println("================================================");
					pw.println();
				}
			} else {
				mDataCenter.dump(pw);
				break;
			}
		}
	}

	/**
	 * Both metadata methods do nothing when MetadataManager has no instance. They use a condition
	 * built with two false flags and retry level LEVEL2.
	 */
	public void tryQuery() {
		if (MetadataManager.getInstance() != null) {
			MetadataManager.getInstance().queryAndUpdateMetadata(
					ExtraAccountManager.getXiaomiAccount(this),
					new CloudBackupCondition(
							this, false, false, CloudUtils.RetryIntervalLevel.LEVEL2));
		}
	}

	public void downloadSelfMeta() {
		if (MetadataManager.getInstance() != null) {
			MetadataManager.getInstance().getAndUpdateMetadata(
					ExtraAccountManager.getXiaomiAccount(this),
					new CloudBackupCondition(
							this, false, false, CloudUtils.RetryIntervalLevel.LEVEL2));
		}
	}

	public void restoreApp(String udid, String pkgName, boolean onlyViaWifi) {
		if (mDataCenter != null) {
			mDataCenter.restoreApp(udid, pkgName, onlyViaWifi);
		}
	}

	public void addServiceListener() {
		if (mDataCenter != null) {
			mDataCenter.addServiceListener(this);
		}
	}

	/**
	 * Handles only states 40 to 48. The desktop is told about a change when the state has no udid,
	 * or when that udid's metadata marks the app's icon as being on the home screen.
	 */
	@Override
	public void onStateChange(StateInfo stateInfo) {
		if (restoreTaskExits(stateInfo)) {
			if (!TextUtils.isEmpty(stateInfo.udid)) {
				if (appShowsOnHome(stateInfo, getMetadata(stateInfo.udid))) {
					notifyChangeToDesktop(stateInfo);
				}
			} else {
				notifyChangeToDesktop(stateInfo);
			}
			if (taskStopsRunning(stateInfo)) {
				XLogger.logv("[onRestoreStateChange] finish or cancel["
						+ stateInfo.state + "]");
				XLogger.logv("delete package:" + stateInfo.pkgName);
				// The cache row is kept while the shut_down preference is true.
				if (!shutDown()) {
					deletePackage(stateInfo);
				}
			}
			// Every other package schedules a coalesced refresh of the restore notification.
			if (!"com.miui.home".equals(stateInfo.pkgName)) {
				sendNotificationMsg(MSG_RESTORE_NOTIFICATION);
			}
		}
	}

	private boolean shutDown() {
		return PrefUtils.getBoolean(getApplicationContext(),
				"shut_down", false);
	}

	private void notifyChangeToDesktop(StateInfo stateInfo) {
		StateHolder.getInstance().notifyChangeToDesktop(stateInfo.pkgName, stateInfo.state, stateInfo.progress);
	}

	private void deletePackage(StateInfo stateInfo) {
		Uri uri = Uri.parse("content://com.miui.cloudbackup.dbcache/restore/"
				+ stateInfo.pkgName);
		getContentResolver().delete(uri, null, null);
	}

	// restore states in which the task is no longer running
	private boolean taskStopsRunning(StateInfo stateInfo) {
		return stateInfo.state == 47
				|| stateInfo.state == 46
				|| stateInfo.state == 45;
	}

	private Metadata getMetadata(String udid) {
		return MetadataManager.getInstance().getMetadata(udid);
	}

	/**
	 * Each step is null-checked, so missing metadata, app entry or description all yield false.
	 */
	private boolean appShowsOnHome(StateInfo stateInfo, Metadata metaData) {
		return metaData != null
				&& metaData.apps != null
				&& metaData.apps.get(stateInfo.pkgName) != null
				&& metaData.apps.get(stateInfo.pkgName).appDesc != null
				&& metaData.apps.get(stateInfo.pkgName).appDesc.iconInHome;
	}

	/**
	 * Because && binds tighter than ||, this reads as (40..47) or 48, which is the range 40 to 48.
	 * For example, 45 passes and 49 fails.
	 */
	private boolean restoreTaskExits(StateInfo stateInfo) {
		return stateInfo.state >= 40
				&& stateInfo.state <= 47
				|| stateInfo.state == 48;
	}

	private void updateAccount(Account acc) {
		if (mDataCenter != null) {
			mDataCenter.updateAccount(acc);
		}
	}

	private class NotificationHandler extends Handler {
		public NotificationHandler(Looper mainLooper) {
			super(mainLooper);
		}

		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case MSG_CANCEL_NOTIFICATION:
				NotificationManager nm = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
				nm.cancel(R.string.process_whole_recovery);
				break;
			case MSG_RESTORE_NOTIFICATION:
				showRestoreNotification();
				break;
			}
			super.handleMessage(msg);
		}

	}

	/**
	 * Gives clients in the same process direct access to this service instance.
	 */
	public class LocalBinder extends Binder {
		public CloudBackupService getService() {
			return CloudBackupService.this;
		}
	}

	/**
	 * Coalesces refresh requests. A new request replaces a pending one and is delayed 2 seconds,
	 * so a steady stream would postpone the notification forever. Once replacements bring the
	 * counter to 8 since the last display, the message is sent at once instead.
	 */
	private void sendNotificationMsg(int msg) {
		boolean sendMsgNow = false;
		Message message = Message.obtain();
		message.what = msg;
		if (mNotificationHandler.hasMessages(msg)) {
			mNotificationHandler.removeMessages(msg);
			if (mForceRefresh.incrementAndGet() >= 8) {
				sendMsgNow = true;
			}
		}
		if (sendMsgNow) {
			mNotificationHandler.sendMessage(message);
		} else {
			mNotificationHandler.sendMessageDelayed(message, 2 * CloudConstants.SEC);
		}
	}

	/**
	 * Resetting the counter first restarts the 8-replacement count for the next burst.
	 */
	private void showRestoreNotification() {
		mForceRefresh.getAndSet(0);
		String state = CloudBackupUtils.getTaskState(getApplicationContext());
		if ("idle".equals(state)) {
			NotificationManager nm = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
			nm.cancel(R.string.process_whole_recovery);
			XLogger.logv("no restore task, cancel notification, return");
		} else {
			ProgressInfo progressInfo = StateHolder.getInstance()
					.getTotalProgress();
			// A total of 0 would cause a division by zero in showNotification, so it is logged and
			// skipped. Example: total 5 and totalProgress 250 give a bar maximum of 500 and 50%.
			if (progressInfo.total != 0) {
				String title = String.format(
						getString(R.string.restoreing_file_tile),
						Integer.valueOf(progressInfo.left));
				showNotification(this, R.drawable.icon, title, null, false,
						R.string.process_whole_recovery, progressInfo.total
								* 100, progressInfo.totalProgress);
				CloudTaskManager.getInstance().sendAboutToRecoverStateToHome();
			} else {
				XLogger.loge("show restore notification, total = " + progressInfo.total);
			}
		}
	}

	/**
	 * The caller passes a maximum of total*100, so the percentage is current*100/maximum.
	 * Auto-cancel is the opposite of ongoing.
	 */
	@SuppressWarnings("deprecation")
	private void showNotification(Context context, int smallIcon, String title, PendingIntent contentIntent,
			boolean ongoing, int notifyId, int total, int current) {
		Notification.Builder builder = new Notification.Builder(context);
		builder.setWhen(System.currentTimeMillis());
		builder.setSmallIcon(smallIcon);
		builder.setContentTitle(title);
		builder.setAutoCancel(!ongoing);
		builder.setOngoing(ongoing);
		builder.setContentIntent(contentIntent);
		builder.setProgress(total, current, false);
		builder.setContentInfo(current * 100 / total + "%");
		builder.setContentText(getString(R.string.restore_from_cloud));
		Notification notification = builder.getNotification();
		NotificationManager nm = (NotificationManager) context
				.getSystemService(NOTIFICATION_SERVICE);
		nm.notify(notifyId, notification);
	}
}
