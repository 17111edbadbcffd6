/*
 * Represents one directory on the cloud service for an account and talks to the service through
 * CloudUtils HTTP calls, reading each JSON reply through CheckResult. exists() and create() both
 * store the server's id for the directory when they succeed. listFilesStat() builds its URL from
 * that stored id, so one of them must have succeeded first. Any JSONException raised while reading
 * a reply is rethrown as UnretriableException.
 */
package com.miui.cloudbackup.kuaipan;

import android.accounts.Account;

import com.miui.cloudbackup.network.CheckResult;
import com.miui.cloudbackup.network.FileStat;
import com.miui.cloudbackup.utils.CloudUtils;
import com.xiaomi.opensdk.exception.AuthenticationException;
import com.xiaomi.opensdk.exception.RetriableException;
import com.xiaomi.opensdk.exception.UnretriableException;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class RemoteDir {
    private Account mAccount;
    private String mPath;
    /**
     * Server-side id of the directory; it stays null until exists() returns true or create()
     * returns 0.
     */
    private String mId;
    
    /**
     * Plain holder for an id, name and type string; its fields are public and can be changed.
     */
    public static class FileInfo {
        public String id;
        public String name;
        public String type;
        
        public FileInfo(String id, String name, String type){
            this.id = id;
            this.name = name;
            this.type = type;
        }
    }
    
    public RemoteDir(Account account, String path){
        mAccount = account;
        mPath = path;
    }
    
    public String getPath(){
        return mPath;
    }
    
    public String getId(){
        return mId;
    }
    
    public Account getAccount(){
        return mAccount;
    }
    
    /**
     * Looks the directory up by path on the info endpoint at idle priority. When CheckResult
     * reports that it exists, the id is cached from the same reply. A false result leaves any
     * earlier mId unchanged.
     */
    public boolean exists() throws UnretriableException, RetriableException, AuthenticationException{
        String url = CloudUtils.getInfoURL();
        Map<String, String> params = new HashMap<String, String>();
        params.put("path", mPath);
        params.put("priority", "idle");
        JSONObject infoJson = CloudUtils.getHttpResopnse(url, params, true);
        
        try {
            boolean result = CheckResult.checkExist(infoJson);
            if(result){
                mId = CheckResult.getFileId(infoJson);
            }
            return result;
        } catch (JSONException e) {
            throw new UnretriableException(e);
        }
    }
    
    /**
     * Asks the server to create the path; recursive=true lets it create missing parent folders as
     * well. The id is cached only when the returned code is 0, and any other code goes back to the
     * caller unchanged.
     */
    public int create() throws UnretriableException, RetriableException, AuthenticationException{
        String url = CloudUtils.createDirURL();
        Map<String, String> params = new HashMap<String, String>();
        params.put("path", mPath);
        params.put("recursive", "true");
        params.put("priority", "idle");
        JSONObject resultJson = CloudUtils.getHttpResopnse(url, params, true);
        try {
            int result = CheckResult.checkCode(resultJson);
            if(result == 0){
                mId = CheckResult.getFileId(resultJson);
            }
            return result;
        } catch (JSONException e) {
            throw new UnretriableException(e);
        }
    }
    
    /**
     * Lists the directory by its cached id rather than its path, and passes the caller's list to
     * CheckResult to be filled from the reply.
     */
    public void listFilesStat(List<FileStat> filestats) throws UnretriableException, RetriableException, AuthenticationException{
        String url = CloudUtils.listDirURL(mId);
        Map<String, String> params = new HashMap<String, String>();
        params.put("priority", "idle");
        JSONObject resultJson = CloudUtils.getHttpResopnse(url, params, false);
        try {
            CheckResult.checkListFilesInfo(resultJson, filestats);
        } catch (JSONException e) {
            throw new UnretriableException(e);
        }
    }
}
