/*
 * Collects the fixed strings and path builders the backup code uses to reach the cloud file
 * service and to lay out local temp files. getHttpResopnse sends a GET or POST through
 * Request.secureGet or securePost and sorts every failure into the retriable, unretriable or
 * authentication exception that callers' retry loops act on, and getRetryInterval gives the pause
 * between attempts. Remote paths are keyed by a device UDID that Device.init derives from the MAC
 * address, so init must run before getUDID returns anything but null. Local temp directories nest
 * under the app files directory by account name.
 */
package com.miui.cloudbackup.utils;

import android.accounts.Account;
import android.content.Context;
import android.os.UserHandle;

import com.miui.cloudbackup.manager.CloudDataCenter;
import com.xiaomi.accountsdk.account.XMPassport;
import com.xiaomi.micloudsdk.exception.CloudServerException;
import com.xiaomi.micloudsdk.request.Request;
import com.xiaomi.opensdk.exception.AuthenticationException;
import com.xiaomi.opensdk.exception.RetriableException;
import com.xiaomi.opensdk.exception.UnretriableException;

import java.io.File;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.Map;

import javax.crypto.BadPaddingException;
import javax.crypto.IllegalBlockSizeException;

import miui.accounts.ExtraAccountManager;
import miui.cloud.common.XLogger;
import miui.cloud.util.SysHelper;

import org.apache.http.client.ClientProtocolException;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * CloudUtils
 */
public class CloudUtils {
    
    private static final String TAG = "CloudUtils";

    /**
     * Keys read from or written to the JSON bodies of the file service; the PARAM_TAG_ constants
     * below are request parameter names.
     */
    public static final String JSON_TAG_CODE = "code";
    public static final String JSON_TAG_DATA = "data";
    public static final String JSON_TAG_INFO = "info";
    
    public static final String JSON_TAG_SIZE = "size";
    public static final String JSON_TAG_TYPE = "type";
    public static final String JSON_TAG_SHA1 = "sha1";
    public static final String JSON_RESULT_DIR = "dir";
    public static final String JSON_TAG_LIST = "list";

    public static final String JSON_CREATE_TIME = "create_time";
    public static final String JSON_MODIFY_TIME = "modify_time";
    public static final String JSON_TAG_ID = "id";
    public static final String JSON_TAG_NAME = "name";
    public static final String JSON_TAG_VER = "ver";
    public static final String JSON_TAG_KSS = "kss";

    public static final String PARAM_TAG_PATH = "path";
    public static final String PARAM_TAG_RECURSIVE = "recursive";

    public static final String PARAM_TAG_FILE_IDS = "file_ids";
    public static final String PARAM_TAG_PERMANENT = "permanent";
    public static final String PARAM_TAG_PRIORITY = "priority";
    // ====== for http host begin ======
    public static final boolean USE_PREVIEW = XMPassport.USE_PREVIEW;
    /**
     * Picks one of two hosts from USE_PREVIEW once, when the class loads; every URL builder below
     * appends to HTTPHOST_SFS_URL, which is built on it.
     */
    public static final String HTTPHOST_SFS_BASE = USE_PREVIEW ? "http://sfsapi.micloud.preview.n.xiaomi.net" 
            : "http://sfsapi.micloud.xiaomi.net";
    private static final String HTTPHOST_SFS_URL =  HTTPHOST_SFS_BASE + "/mic/sfs/v2/user";
    public static final String HTTPHOST_NS_APPLIST_URL = "/ns/applist/";
    
    public static String createDirURL() {
        return HTTPHOST_SFS_URL + HTTPHOST_NS_APPLIST_URL + "dir";
    }
    
    /**
     * The id is inserted as is, so for id "42" the result ends in "/ns/applist/dir/42/list".
     */
    public static String listDirURL(String id) {
        return HTTPHOST_SFS_URL + HTTPHOST_NS_APPLIST_URL + "dir/" + id + "/list";
    }
    
    public static String getInfoURL() {
        return HTTPHOST_SFS_URL + HTTPHOST_NS_APPLIST_URL + "info";
    }
    
    public static String batchDeleteURL() {
        return HTTPHOST_SFS_URL + HTTPHOST_NS_APPLIST_URL + "file/batchdelete";
    }
    
    public static String deleteFileURL(String id) {
        return HTTPHOST_SFS_URL + HTTPHOST_NS_APPLIST_URL + "file/" + id + "/delete";
    }
    
    public static String quotaURL() {
        return HTTPHOST_SFS_URL + HTTPHOST_NS_APPLIST_URL + "quota";
    }
    
    // ====== for http host end ======
    
    public static final int RETRY_INTERVAL_SHORT_LEVEL2 = 2000;
    /**
     * A retry cap of its own, separate from the 15 attempts NetworkUtils uses.
     */
    public static final int PULL_MAX_RETRY_TIME = 5;

    public static final int SECOND = 1000;


    /**
     * get query result of http from cloud server
     *
     * @param url url
     * @param params parameters
     * @param isUsePost true-use post method , false-use get method
     * @return result
     * @throws UnretriableException unretriable exception
     * @throws RetriableException retriable exception
     * @throws AuthenticationException authentication exeption
     */
    public static JSONObject getHttpResopnse(String url, Map<String, String> params, boolean isUsePost)
            throws UnretriableException, RetriableException, AuthenticationException {
        String ret;
        try {
            if (isUsePost) {
                ret = Request.securePost(url, params);
            } else {
                ret = Request.secureGet(url, params);
            }
            // A body that is not a JSON object throws JSONException, which ends up as an
            // UnretriableException below.
            return new JSONObject(ret);
        } catch (UnsupportedEncodingException e) {
            XLogger.loge(new Object[]{"getHttpResopnse error", e});
            throw new UnretriableException("getHttpResopnse error:" + e);
        } catch (IllegalBlockSizeException e) {
            XLogger.loge(new Object[] {"getHttpResopnse error", e });
            throw new UnretriableException("getHttpResopnse error:" + e);
        } catch (BadPaddingException e) {
            XLogger.loge(new Object[] {"getHttpResopnse error", e });
            throw new UnretriableException("getHttpResopnse error:" + e);
        } catch (ClientProtocolException e) {
            XLogger.loge(new Object[] {"getHttpResopnse error", e });
            throw new UnretriableException("getHttpResopnse error:" + e);
        } catch (IOException e) {
            XLogger.loge(new Object[]{"getHttpResopnse error", e});
            // Only IOExceptions that RetriableException.isRetriableException accepts are retried,
            // with a fixed 300000 delay value; the rest become unretriable.
            if (RetriableException.isRetriableException(e)) {
                throw new RetriableException("IOException:" + e, 300000L);
            } else {
                throw new UnretriableException("getHttpResopnse error:" + e);
            }
        } catch (CloudServerException e) {
            // Maps the server status: 401 and 403 become an AuthenticationException, 500 is
            // retried after the same fixed delay, 503 uses the retry time the server reported, and
            // any other status is final.
            switch (e.getStatusCode()) {
                case 401:
                case 403:
                    throw new AuthenticationException();
                case 500:
                    throw new RetriableException("IOException:" + e, 300000L);
                case 503:
                    throw new RetriableException("IOException:" + e, e.retryTime);
                default:
                    throw new UnretriableException("getHttpResopnse error:" + e);
            }
        } catch (JSONException e) {
            throw new UnretriableException(e);
        }
    }


    /**
     * Retry interval for an error code
     * 
     * @param errorCode error code
     * @param level retry level
     * @return retry interval in milliseconds
     */
    public static int getRetryInterval(int errorCode, RetryIntervalLevel level) {
        // Every path through both switches ends in a return of RETRY_INTERVAL_SHORT_LEVEL2, so for
        // any code and level the result is 2000 ms; code 503 at LEVEL1 returns 2000 from the inner
        // switch, and code 50010 breaks out and returns 2000 at the end.
        switch (errorCode) {
        case -206:
        case -202:
        case -200:
        case -10000:
            switch (level) {
            case LEVEL1:
            case LEVEL2:
                return RETRY_INTERVAL_SHORT_LEVEL2;
            default:
            }
            break;
        case 50010:
        case 504400:
        case 504110:
        case 504111:
        case 401:
        case 504501:
        case -301:
        case -204:
            break;
        case 400:
        case 503:
        case 502:
            switch (level) {
            case LEVEL1:
            case LEVEL2:
                return RETRY_INTERVAL_SHORT_LEVEL2;
            default:
            }
            break;
        default:
        }
        

        switch (level) {
        case LEVEL1:
        case LEVEL2:
        default:
        }

        return RETRY_INTERVAL_SHORT_LEVEL2;
    }

    /**
     * Folder names for the local temp layout built by the helpers below.
     */
    public static final String METADATA_TMP_DIR_ROOT = "metadata";
    public static final String CLOUD_TMP_DIR_ROOT = "cloud";
    public static final String ICON_TMP_DIR = "icon";
    private static final String DIR_UPLOAD = "upload";
    public static final String DIR_DOWNLOAD = "download";
    public static final String DIR_BACKUP = "backup";
    public static final String DIR_CACHE = "cache";

    public static final String DIR_REMOVE = "remove";

    /**
     * Metadata files share one remote folder for all devices, while data, apks and icons are split
     * per device UDID.
     */
    public static String getMetadataRemoteDir() {
        return "/app_backup/metadatas";
    }

    public static String getAppDataRemoteDir(String udid) {
        return "/app_backup/daily_datas/" + udid;
    }

    /**
     * For udid "u1" and md5 "abc" the path is "/app_backup/u1/apks/abc".
     */
    public static String getApkFileRemotePath(String udid, String md5) {
        return getApkFileRemoteDir(udid) + "/" + md5;
    }

    public static String getIconFileRemotePath(String udid, String pkgName) {
        return getIconFileRemoteDir(udid) + "/" + CloudBackupUtils.getIconFileName(pkgName);
    }

    public static String getApkFileRemoteDir(String udid) {
        return "/app_backup/" + udid + "/apks";
    }

    public static String getIconFileRemoteDir(String udid) {
        return "/app_backup/" + udid + "/icons";
    }

    /**
     * For udid "u1" and sha1 "f0" the path is "/app_backup/daily_datas/u1/f0".
     */
    public static String getAppDataRemoteFilePath(String udid, String dataSHA1) {
        return getAppDataRemoteDir(udid) + "/" + dataSHA1;
    }

    /**
     * Root of all local cloud temp files, <files dir>/cloud; getIconTmpDir and the per-account
     * directories sit under it.
     */
    public static File getCloudTmpRootDir(Context context) {
        return new File(context.getFilesDir(), CLOUD_TMP_DIR_ROOT);
    }

    public static File getIconTmpDir(Context context) {
        return new File(getCloudTmpRootDir(context), ICON_TMP_DIR);
    }

    /**
     * With an account, the result is <files dir>/cloud/<account name>. With a null account, it
     * falls back to the system account, hands that account to CloudDataCenter.updateAccount, and
     * uses its name; only when there is none does it return <cache dir>/tmp, outside the cloud
     * tree.
     */
    public static File getAccountTmpDir(Context context, Account account) {
        if (account == null) {
            XLogger.logv(new Object[]{"getAccountTmpDir account null, so update account"});
			if (ExtraAccountManager.getXiaomiAccount(context)!=null) {
                XLogger.logv(new Object[]{TAG, "getAccountTmpDir system account not null, so update account"});
				CloudDataCenter.getInstance().updateAccount(ExtraAccountManager.getXiaomiAccount(context));
				return new File(getCloudTmpRootDir(context),ExtraAccountManager.getXiaomiAccount(context).name);
			}
            return new File(context.getCacheDir(), "tmp");
        }
        File tmpRoot = getCloudTmpRootDir(context);
        return new File(tmpRoot, account.name);
    }

    /**
     * Every metadata helper below nests under <account dir>/metadata; for example, account "a"
     * with the download folder and file "u1.md" gives <files dir>/cloud/a/metadata/download/u1.md.
     */
    public static File getMetadataTmpDir(Context context, Account account) {
        return new File(getAccountTmpDir(context, account), METADATA_TMP_DIR_ROOT);
    }

    public static File getMetadataTmpDirForCache(Context context, Account account) {
        return new File(getMetadataTmpDir(context, account), DIR_CACHE);
    }

    public static File getMetadataTmpDirForDownload(Context context, Account account) {
        return new File(getMetadataTmpDir(context, account), DIR_DOWNLOAD);
    }

    public static File getMetadataTmpDirForBackup(Context context, Account account) {
        return new File(getMetadataTmpDir(context, account), DIR_BACKUP);
    }

    public static File getMetadataTmpDirForUpload(Context context, Account account) {
        return new File(getMetadataTmpDir(context, account), DIR_UPLOAD);
    }

    public static File getMetadataTmpDirForRemove(Context context, Account account) {
        return new File(getMetadataTmpDir(context, account), DIR_REMOVE);
    }

    public static File getMetadataFileForCache(Context context, Account account, String mdFileName) {
        File tmpDir = getMetadataTmpDirForCache(context, account);
        return new File(tmpDir, mdFileName);
    }

    public static File getMetadataFileForDownload(Context context, Account account, String mdFileName) {
        File tmpDir = getMetadataTmpDirForDownload(context, account);
        return new File(tmpDir, mdFileName);
    }

    public static File getMetadataFileForUpload(Context context, Account account, String mdFileName) {
        File tmpDir = getMetadataTmpDirForUpload(context, account);
        return new File(tmpDir, mdFileName);
    }

    /**
     * Pairs with getMetadataRemoteFilePath: udid "u1" gives "u1.md" and then
     * "/app_backup/metadatas/u1.md".
     */
    public static String getMetadataFileName(String udid) {
        return udid + ".md";
    }

    public static String getMetadataRemoteFilePath(String fileName) {
        return getMetadataRemoteDir() + "/" + fileName;
    }

    /**
     * Builds the file URI by hand from the current user id, so each user profile gets its own
     * path; the name part comes from CloudBackupUtils.getIconFileName, as in
     * getIconFileRemotePath.
     */
    public static String getIconUri(String pkgName) {
        return "file:///data/user/" + UserHandle.myUserId() + "/com.miui.cloudbackup/"
                + "files/cloud/icon/" + CloudBackupUtils.getIconFileName(pkgName);
    }

    /**
     * Process-wide device identity held in static fields; both getters return null until init
     * succeeds.
     */
    public static class Device {

        private static final String TAG = "DEVICE";

        private static String MAC = null;
        private static String UDID = null;

        public static boolean init(String mac) {
            if (mac == null) {
                return false;
            }
            Device.MAC = mac;
            Device.UDID = SysHelper.isSecondUser() ? Coder.encodeMD5(mac)
                    + "@" + UserHandle.myUserId()
                    : Coder.encodeMD5(mac);
            XLogger.logv(
                    new Object[]{"MAC[" + Device.MAC + "] UUID[" + Device.UDID + "]"});
            return true;
        }

        public static String getMAC() {
            return MAC;
        }

        public static String getUDID() {
            return UDID;
        }
    }

    /**
     * getRetryInterval treats both levels alike.
     */
    public static enum RetryIntervalLevel {
        LEVEL1, LEVEL2
    }
}
