/*
 * Represents one named file inside a RemoteDir, using the same account, with a path built from the
 * directory's path plus "/" plus the name. For example, directory "/backup" and name "a.apk" give
 * "/backup/a.apk". exists() looks the file up by that path, caches its id and copies its stat into
 * the task's FileStat. delete() addresses the file by the cached id, so exists() must have
 * returned true before it is called.
 */
package com.miui.cloudbackup.kuaipan;

import android.accounts.Account;

import com.miui.cloudbackup.network.CheckResult;
import com.miui.cloudbackup.task.TaskFileInfo;
import com.miui.cloudbackup.utils.CloudUtils;
import com.xiaomi.opensdk.exception.AuthenticationException;
import com.xiaomi.opensdk.exception.RetriableException;
import com.xiaomi.opensdk.exception.UnretriableException;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class RemoteFile {
    public static final String TAG = "RemoteFile";
    public int mType;
    public String mName;
    public String mPath;
    public String mId;
    public RemoteDir mDir;
    private Account mAccount;
    
    /**
     * The directory must be non-null, because its account and path are read here and the path is
     * fixed at construction.
     */
    public RemoteFile(RemoteDir dir, String name){
        mDir = dir;
        mAccount = mDir.getAccount();
        mName = name;
        mPath = mDir.getPath() + "/" + mName;
    }
    
    /**
     * Queries the info endpoint by full path. Only when the file exists does it store the id and
     * fill the FileStat held by taskFileInfo. A missing file leaves both untouched and returns
     * false.
     */
    public boolean exists(TaskFileInfo taskFileInfo) throws UnretriableException, RetriableException, AuthenticationException{
        String url = CloudUtils.getInfoURL();
        Map<String, String> params = new HashMap<String, String>();
        params.put("path", mPath);
        params.put("priority", "idle");
        JSONObject infoJson = CloudUtils.getHttpResopnse(url, params, true);
        
        try {
            boolean result = CheckResult.checkExist(infoJson);
            if(result){
                mId = CheckResult.getFileId(infoJson);
                CheckResult.checkFilesInfo(infoJson, taskFileInfo.getFileStat());
            }
            return result;
        } catch (JSONException e) {
            throw new UnretriableException(e);
        }
    }
    
    /**
     * Deletes by the id cached by exists(), with permanent=true in the request. Returns the raw
     * code from CheckResult; the code shown here uses 0 for success on other requests.
     */
    public int delete() throws UnretriableException, RetriableException, AuthenticationException{
        String url = CloudUtils.deleteFileURL(mId);
        Map<String, String> params = new HashMap<String, String>();
        params.put("permanent", "true");
        JSONObject resultJson = CloudUtils.getHttpResopnse(url, params, true);
        
        try {
            return CheckResult.checkCode(resultJson);
        } catch (JSONException e) {
            throw new UnretriableException(e);
        }
    }
}
