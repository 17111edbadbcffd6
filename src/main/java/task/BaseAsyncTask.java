package task;

import android.content.Context;
import android.os.AsyncTask;

import com.miui.cloudbackup.R;
import com.miui.cloudbackup.cloudcontrol.WeChatBackupOverrideConfig;
import com.xiaomi.micloudsdk.exception.CloudServerException;
import com.xiaomi.micloudsdk.request.Request;

import common.ToastHelper;

import device.DeviceTypeHelper;

import java.io.IOException;
import java.security.GeneralSecurityException;
import java.util.Collections;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

import org.json.JSONException;
import org.json.JSONObject;

import logging.Logger;

/**
 * Fetches the cloud-control config and keeps what it says for this device's type: whether WeChat
 * backup is supported (WeChatBackupOverrideConfig; a type the config leaves out loses its
 * override). The result is true once the config is stored; a task that is not silent shows a
 * toast when the fetch fails.
 */
public class BaseAsyncTask extends AsyncTask<Void, Void, Boolean> {
    /**
     * Runs the fetches one after another.
     */
    public static final Executor EXECUTOR = Executors.newSingleThreadExecutor();

    private static final String TAG = "BaseAsyncTask";
    private static final String URL_CLOUD_CONFIG = "https://cloudcontrol.example/cloudbackup/config";

    private final Context mContext;
    private final boolean mIsSilent;

    protected BaseAsyncTask(Context context, boolean isSilent) {
        mContext = context.getApplicationContext();
        mIsSilent = isSilent;
    }

    @Override
    protected Boolean doInBackground(Void... params) {
        String type = String.valueOf(DeviceTypeHelper.getDeviceType(mContext));
        try {
            JSONObject answer = new JSONObject(Request.secureGet(URL_CLOUD_CONFIG,
                    Collections.singletonMap("type", type)));
            if (answer.getInt("code") != 0) {
                Logger.warn(TAG, "fetch config failed, code ", answer.getInt("code"));
                return false;
            }
            JSONObject supported = answer.getJSONObject("data").optJSONObject("wechat_backup_supported");
            if (supported != null && supported.has(type)) {
                WeChatBackupOverrideConfig.setSupported(mContext, type, supported.getBoolean(type));
            } else {
                WeChatBackupOverrideConfig.clearSupported(mContext, type);
            }
            return true;
        } catch (IOException | CloudServerException | GeneralSecurityException | JSONException e) {
            Logger.warn(TAG, "fetch config failed ", e);
            return false;
        }
    }

    @Override
    protected void onPostExecute(Boolean result) {
        if (!result && !mIsSilent) {
            ToastHelper.showToast(mContext, R.string.error_unknown);
        }
    }
}
