/*
 * Singleton that carries backup tasks to remote storage. init() must run before getInstance()
 * returns non-null. Each task method checks its inputs and returns an ErrorCode, then creates the
 * remote directory if it is missing. It then hands off to KuaipanBackupMaster, RemoteDir or
 * RemoteFile. SDK failures are raised as exceptions rather than codes. Transfer progress reaches
 * the task's callback through TransFerListener.
 */
package com.miui.cloudbackup.network;

import android.accounts.Account;

import com.miui.cloudbackup.IBackupRestoreTransport;
import com.miui.cloudbackup.kuaipan.KuaipanBackupMaster;
import com.miui.cloudbackup.kuaipan.RemoteDir;
import com.miui.cloudbackup.kuaipan.RemoteFile;
import com.miui.cloudbackup.task.TaskFileInfo;
import com.miui.cloudbackup.utils.CloudUtils;
import com.xiaomi.opensdk.exception.AuthenticationException;
import com.xiaomi.opensdk.exception.RetriableException;
import com.xiaomi.opensdk.exception.UnretriableException;
import com.xiaomi.opensdk.file.model.MiCloudFileListener;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class TransportService {

    /**
     * Null until init() runs; getInstance() only reads it.
     */
    private static TransportService sSelf;

    public static TransportService getInstance() {
        return sSelf;
    }

    private TransportService() {
    }

    public static synchronized TransportService init() {
        if (sSelf == null) {
            sSelf = new TransportService();
        }
        return sSelf;
    }

    /**
     * The path must contain '/'; "/backup/a/f.db" gives "/backup/a", while a path with no slash
     * makes substring(0, -1) throw.
     */
    private String getParentPath(String path) {
        return path.substring(0, path.lastIndexOf('/'));
    }

    /**
     * "/backup/a/f.db" gives "f.db"; a path with no slash is returned whole.
     */
    private String getFileName(String path) {
        return path.substring(path.lastIndexOf('/') + 1);
    }

    /**
     * Returns PARAMETER_ERROR for invalid input, the directory-create code if that step fails, and
     * otherwise OK once upload returns.
     */
    public int backupData(TaskFileInfo taskFileInfo) throws UnretriableException, RetriableException, AuthenticationException, InterruptedException{
        int ret = ErrorCode.PARAMETER_ERROR;
        if (isInvalidBackupInfo(taskFileInfo)) {
            return ret;
        }
        
        ret = ErrorCode.OK;
        RemoteDir dataDir = new RemoteDir(taskFileInfo.getAccount(), getParentPath(taskFileInfo.getRemoteFilePath()));
        if(!dataDir.exists()){
            ret = dataDir.create();
            if(ret != ErrorCode.OK)
                return ret;
        } 
        String remoteFileName = getFileName(taskFileInfo.getRemoteFilePath());
        // Before upload, name holds the local file path, sha1 holds the remote file name and
        // parentid holds the remote directory id.
        taskFileInfo.getFileStat().name = taskFileInfo.getFile().getPath();
        taskFileInfo.getFileStat().sha1 = remoteFileName;
        taskFileInfo.getFileStat().parentid = dataDir.getId();
        taskFileInfo.getFileStat().background = true;
        KuaipanBackupMaster.upload(taskFileInfo.getFileStat(),
                new TransFerListener(taskFileInfo.getCallback()));
        return ret;
    } 
     
    /**
     * Same checks and directory step as backupData, but calls KuaipanBackupMaster.replace and
     * leaves background as it was.
     */
    public int replace(TaskFileInfo taskFileInfo) throws UnretriableException, RetriableException, AuthenticationException, InterruptedException{
        int ret = ErrorCode.PARAMETER_ERROR;
        if (isInvalidBackupInfo(taskFileInfo)) {
            return ret;
        }
        
        ret = ErrorCode.OK;
        RemoteDir dataDir = new RemoteDir(taskFileInfo.getAccount(), getParentPath(taskFileInfo.getRemoteFilePath()));
        if(!dataDir.exists()){
            ret = dataDir.create();
            if(ret != ErrorCode.OK)
                return ret;
        } 
        
        taskFileInfo.getFileStat().name = taskFileInfo.getFile().getPath();
        taskFileInfo.getFileStat().sha1 = getFileName(taskFileInfo.getRemoteFilePath());
        taskFileInfo.getFileStat().parentid = dataDir.getId();
        KuaipanBackupMaster.replace(taskFileInfo.getFileStat(),
                new TransFerListener(taskFileInfo.getCallback()));
        return ret;
    } 
  
    /**
     * Also true when the local file does not exist yet, so this check applies only to uploads.
     */
    private boolean isInvalidBackupInfo(TaskFileInfo taskFileInfo) {
        return taskFileInfo.getAccount() == null ||
                taskFileInfo.getRemoteFilePath() == null || taskFileInfo.getFile() == null
                || !taskFileInfo.getFile().exists();
    }

    /**
     * Account is checked first, then the remote id and local target; the local file does not have
     * to exist.
     */
    public int restoreData(TaskFileInfo taskFileInfo) throws InterruptedException, RetriableException, UnretriableException, AuthenticationException {
        int ret = ErrorCode.OK;
        if (taskFileInfo.getAccount() == null) {
            ret = ErrorCode.ACCOUNT_ERROR;
        } else if (taskFileInfo.getFileStat().id == null || taskFileInfo.getFile() == null) {
            ret = ErrorCode.PARAMETER_ERROR;
        } else {
            KuaipanBackupMaster.download(taskFileInfo.getFileStat(), taskFileInfo.getFile(), new TransFerListener(taskFileInfo.getCallback()));
        }
        return ret;
    }

    /**
     * Here the remote path names a directory, not a file: the directory is created if missing, and
     * the stat's name is looked up inside it.
     */
    public int getFileInfo(TaskFileInfo taskFileInfo) throws UnretriableException, RetriableException, AuthenticationException {
        int ret = ErrorCode.OK;
        if (taskFileInfo.getAccount() == null) {
            ret = ErrorCode.ACCOUNT_ERROR;
        } else if (taskFileInfo.getRemoteFilePath() == null
                || taskFileInfo.getFileStat() == null) {
            ret = ErrorCode.PARAMETER_ERROR;
        } else {
            RemoteDir dir = new RemoteDir(taskFileInfo.getAccount(), taskFileInfo.getRemoteFilePath());
            if(!dir.exists()){
                ret = dir.create();
                if(ret != ErrorCode.OK)
                    return ret;
            } 
            RemoteFile file = new RemoteFile(dir, taskFileInfo.getFileStat().name);
            if (file.exists(taskFileInfo)) {
                ret = ErrorCode.OK;
            } else {
                ret = ErrorCode.REMOTE_FILE_NON_EXIST;
            }
        }
        return ret;
    }
      
    /**
     * A missing directory is created before listing, so listing a new path creates it.
     */
    public int listDir(Account mAccount, String remoteDirPath, List<FileStat> result)
            throws UnretriableException, RetriableException, AuthenticationException{
        int ret = ErrorCode.OK;
        if(mAccount == null){
            ret = ErrorCode.ACCOUNT_ERROR;
        } else if(remoteDirPath == null || result == null){
            ret = ErrorCode.PARAMETER_ERROR;
        } else {
            RemoteDir dir = new RemoteDir(mAccount, remoteDirPath);
            if(!dir.exists()){
                ret = dir.create();
                if(ret != ErrorCode.OK)
                    return ret;
            } 
            dir.listFilesStat(result);
        }
        return ret;
    }
    
    public int batchRemove(Account mAccount, List<String> idList)
            throws UnretriableException, RetriableException, AuthenticationException {
        int ret = ErrorCode.OK;
        if(mAccount == null){
            ret = ErrorCode.ACCOUNT_ERROR;
        } else if (idList == null || idList.isEmpty()) {
            ret = ErrorCode.PARAMETER_ERROR;
        } else {
            // The ids are joined with commas, e.g. ["a","b","c"] gives "a,b,c" and ["a"] gives
            // "a"; the empty check above keeps idList.get(cnt - 1) in range.
            String url = CloudUtils.batchDeleteURL();
            String ids = "";
            int cnt = idList.size();
            for (int index = 0; index < cnt - 1; index++) {
                ids += (idList.get(index) + ",");
            }
            ids += idList.get(cnt - 1);
            Map<String, String> params = new HashMap<String, String>();
            params.put("file_ids", ids);
            params.put("permanent", "true");
            params.put("priority", "idle");
            JSONObject resultJson = CloudUtils.getHttpResopnse(url, params, true);
            try {
                // The server's code becomes the result; a malformed reply is raised as
                // UnretriableException, matching the other non-retriable failures.
                ret = CheckResult.checkCode(resultJson);
            } catch (JSONException e) {
                throw new UnretriableException(e);
            }
        }
        return ret;
    }
    
    /**
     * Passes upload and download progress to the task's callback; the callback is not checked for
     * null.
     */
    private class TransFerListener implements MiCloudFileListener {

        private IBackupRestoreTransport.Callback callback;

        public TransFerListener(IBackupRestoreTransport.Callback callback) {
            this.callback = callback;
        }

        @Override
        public void onDataSended(long pos, long total) {
            callback.onDataSended(pos, total);
        }

        @Override
        public void onDataReceived(long pos, long total) {
            callback.onDataReceived(pos, total);
        }
    }
}
