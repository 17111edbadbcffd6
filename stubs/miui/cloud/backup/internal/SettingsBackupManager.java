// Stand-in for the platform's settings-backup SDK (not served by any registry): backs up and restores system settings per device on the cloud server (file /devices/<device>.json of namespace "settings").
package miui.cloud.backup.internal;

import android.content.ContentResolver;
import android.content.Context;
import android.provider.Settings;
import android.util.Log;

import cn.kuaipan.kss.utils.Encode;

import com.xiaomi.micloudsdk.exception.CloudServerException;
import com.xiaomi.micloudsdk.request.PlainTransport;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.nio.channels.FileChannel;
import java.nio.channels.FileLock;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardOpenOption;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class SettingsBackupManager {
    private static final String TAG = "SettingsBackup";
    /** The settings below are the settings provider's; no other package keeps settings here. */
    private static final String SETTINGS_PACKAGE = "com.android.providers.settings";
    private static final String SYSTEM = "system", SECURE = "secure";
    private static final String URL_SETTINGS = "https://settings.example/mic/sfs/v2/user/ns/settings/";
    private static final String DEVICES = "/devices";
    private static final int CODE_NOT_FOUND = 50404;
    private static final String[] SYSTEM_KEYS = {
            Settings.System.SCREEN_OFF_TIMEOUT, Settings.System.SCREEN_BRIGHTNESS_MODE,
            Settings.System.ACCELEROMETER_ROTATION, Settings.System.FONT_SCALE, Settings.System.TIME_12_24,
            Settings.System.HAPTIC_FEEDBACK_ENABLED, Settings.System.SOUND_EFFECTS_ENABLED,
            Settings.System.DTMF_TONE_WHEN_DIALING};
    private static final String[] SECURE_KEYS = {Settings.Secure.TTS_DEFAULT_RATE, Settings.Secure.TTS_DEFAULT_PITCH};

    private final Context mContext;
    private final SettingsBackupInterface mInterface;
    private final File mCacheFile;
    private final File mLockFile;
    /** The settings last stored on the server for this device. */
    private JSONObject mCache;

    public SettingsBackupManager(Context context, SettingsBackupInterface backupInterface) {
        mContext = context;
        mInterface = backupInterface;
        mCacheFile = new File(context.getFilesDir(), "settings_backup_cache.json");
        mLockFile = new File(context.getFilesDir(), "settings_backup.lock");
    }

    /** Debug commands run only when the tag is loggable (setprop log.tag.SettingsBackup DEBUG). */
    public static boolean isLoggable() {
        return Log.isLoggable(TAG, Log.DEBUG);
    }

    /** False when the cache of the last backup is there but unreadable. */
    public boolean loadCache() {
        try {
            mCache = mCacheFile.exists()
                    ? new JSONObject(new String(Files.readAllBytes(mCacheFile.toPath()), StandardCharsets.UTF_8))
                    : new JSONObject();
            return true;
        } catch (IOException | JSONException e) {
            Log.e(TAG, "cannot load cache " + mCacheFile, e);
            return false;
        }
    }

    /** Uploads this device's settings; without force only when they changed since the last backup. */
    public void fullBackupSettingsToCloud(boolean force) {
        try (FileChannel channel = lock(); FileLock lock = channel.lock()) {
            JSONObject settings = collect();
            if (!force && settings.toString().equals(mCache.toString())) {
                Log.d(TAG, "settings unchanged, no backup");
                return;
            }
            String device = mInterface.getWifiMac(mContext);
            byte[] content = settings.toString().getBytes(StandardCharsets.UTF_8);
            Map<String, String> dir = new HashMap<>();
            dir.put("path", DEVICES);
            dir.put("recursive", "true");
            Map<String, String> params = new HashMap<>();
            params.put("parent_id", call("POST", "dir", dir).getJSONObject("info").getString("id"));
            params.put("name", device + ".json");
            params.put("sha1", Encode.byteArrayToHexString(MessageDigest.getInstance("SHA1").digest(content)));
            params.put("mutable", "true");
            // A file of the same name in the dir gets a new version; content the server lacks is sent, then committed.
            JSONObject data = call("POST", "file", params);
            if (data.has("upload_id")) {
                HttpURLConnection conn = PlainTransport.open(data.getJSONObject("kss").getString("upload_url"), "PUT",
                        PlainTransport.userId(mContext), null);
                try {
                    PlainTransport.writeBody(conn, "application/octet-stream", content);
                    PlainTransport.checkStatus(conn);
                } catch (CloudServerException e) {
                    throw new IOException(e);
                } finally {
                    conn.disconnect();
                }
                call("POST", "file/storage", Collections.singletonMap("upload_id", data.getString("upload_id")));
            }
            mCache = settings;
            Files.write(mCacheFile.toPath(), content);
            Log.i(TAG, "backed up settings of " + device);
        } catch (IOException | JSONException | NoSuchAlgorithmException e) {
            Log.e(TAG, "settings backup failed", e);
        }
    }

    public void backupPackageToCloud(String packageName, boolean force) {
        if (SETTINGS_PACKAGE.equals(packageName)) {
            fullBackupSettingsToCloud(force);
        } else {
            Log.w(TAG, packageName + " keeps no settings that are backed up");
        }
    }

    /** Writes the settings stored for the device into this device's settings. */
    public void fullRestoreSettingsFromCloud(String device) {
        try (FileChannel channel = lock(); FileLock lock = channel.lock()) {
            JSONObject settings = download(device);
            if (settings == null) {
                Log.w(TAG, "no settings stored for " + device);
                return;
            }
            apply(settings.optJSONObject(SYSTEM), SYSTEM);
            apply(settings.optJSONObject(SECURE), SECURE);
            Log.i(TAG, "restored settings of " + device);
        } catch (IOException | JSONException e) {
            Log.e(TAG, "settings restore failed", e);
        }
    }

    public boolean cleanSettingsByDevice(String device) {
        try {
            String id = fileId(DEVICES + "/" + device + ".json");
            if (id != null) {
                call("POST", "file/" + id + "/delete", null);
            }
            return true;
        } catch (IOException | JSONException e) {
            Log.e(TAG, "cannot remove settings of " + device, e);
            return false;
        }
    }

    public void dump() {
        try {
            Log.d(TAG, "local settings: " + collect().toString(2));
        } catch (JSONException e) {
            Log.e(TAG, "dump failed", e);
        }
    }

    public void dumpByDevice(String device) {
        try {
            Log.d(TAG, "settings of " + device + ": " + download(device));
        } catch (IOException | JSONException e) {
            Log.e(TAG, "dump of " + device + " failed", e);
        }
    }

    public void dumpDevices() {
        try {
            String id = fileId(DEVICES);
            Log.d(TAG, "devices with settings: " + (id == null ? null : call("GET", "dir/" + id + "/list", null)));
        } catch (IOException | JSONException e) {
            Log.e(TAG, "device dump failed", e);
        }
    }

    private FileChannel lock() throws IOException {
        return FileChannel.open(mLockFile.toPath(), StandardOpenOption.CREATE, StandardOpenOption.WRITE);
    }

    private JSONObject collect() throws JSONException {
        ContentResolver resolver = mContext.getContentResolver();
        JSONObject system = new JSONObject();
        for (String key : SYSTEM_KEYS) {
            system.putOpt(key, Settings.System.getString(resolver, key));
        }
        JSONObject secure = new JSONObject();
        for (String key : SECURE_KEYS) {
            secure.putOpt(key, Settings.Secure.getString(resolver, key));
        }
        return new JSONObject().put(SYSTEM, system).put(SECURE, secure);
    }

    private void apply(JSONObject values, String namespace) throws JSONException {
        if (values == null) {
            return;
        }
        ContentResolver resolver = mContext.getContentResolver();
        for (Iterator<String> keys = values.keys(); keys.hasNext(); ) {
            String key = keys.next();
            if (SYSTEM.equals(namespace)) {
                Settings.System.putString(resolver, key, values.getString(key));
            } else {
                Settings.Secure.putString(resolver, key, values.getString(key));
            }
        }
    }

    /** The id of the file or dir at path in the namespace, or null when there is none. */
    private String fileId(String path) throws IOException, JSONException {
        JSONObject data = call("POST", "info", Collections.singletonMap("path", path));
        return data == null ? null : data.getJSONObject("info").getString("id");
    }

    /** The settings stored for the device, or null. */
    private JSONObject download(String device) throws IOException, JSONException {
        String id = fileId(DEVICES + "/" + device + ".json");
        if (id == null) {
            return null;
        }
        String url = call("POST", "file/" + id + "/storage", null).getJSONObject("kss").getString("download_url");
        HttpURLConnection conn = PlainTransport.open(url, "GET", PlainTransport.userId(mContext), null);
        try {
            PlainTransport.checkStatus(conn);
            return new JSONObject(new String(PlainTransport.readAll(conn.getInputStream()), StandardCharsets.UTF_8));
        } catch (CloudServerException e) {
            throw new IOException(e);
        } finally {
            conn.disconnect();
        }
    }

    /**
     * One call to the cloud server for the signed-in account (the transport sends it to the base URL in the system
     * property cloudbackup.server). Returns the answer's data, or null when the server has nothing stored (code 50404).
     */
    private JSONObject call(String method, String path, Map<String, String> params) throws IOException, JSONException {
        JSONObject answer;
        try {
            answer = new JSONObject(PlainTransport.call(method, URL_SETTINGS + path, params, PlainTransport.userId(mContext)));
        } catch (CloudServerException e) {
            throw new IOException(e);
        }
        int code = answer.getInt("code");
        if (code == CODE_NOT_FOUND) {
            return null;
        } else if (code != 0) {
            throw new IOException(method + " " + path + ": code " + code + " " + answer.optString("description"));
        }
        return answer.optJSONObject("data");
    }
}
