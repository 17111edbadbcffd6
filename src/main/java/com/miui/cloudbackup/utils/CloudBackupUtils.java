/*
 * Static helpers for the backup app: package and signature lookups, size, date and path
 * formatting, notifications, zip packing and extraction, and the alarms that drive periodic
 * backups. Per-account backup state is kept in rows of the provider at
 * CloudConstants.URI_CLOUD_BACKUP_INFO. Writers put the account name into the update values.
 * Readers query by account_name and read columns by position. Scheduling runs from
 * checkBackupState to checkAlarm or stopAlarm; backupNow sets a fallback alarm and starts the
 * app-list backup, and backupSuccess reschedules. startAlarm and stopAlarm build the same
 * PendingIntent, so each new alarm replaces the last. The file zip overloads gather files and pass
 * each one to zip(ZipOutputStream, File, String), while the unzip overloads write entries through
 * writeTo.
 */
package com.miui.cloudbackup.utils;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.PackageManager.NameNotFoundException;
import android.content.pm.Signature;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.PixelFormat;
import android.graphics.drawable.Drawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Parcel;
import android.os.ResultReceiver;
import android.os.StatFs;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.text.TextUtils;
import android.view.View;

import com.miui.cloudbackup.CloudBackupCondition;
import com.miui.cloudbackup.IBackupRestoreTransport;
import com.miui.cloudbackup.R;
import com.miui.cloudbackup.appusage.AppUsageIntentService;
import com.miui.cloudbackup.appusage.AppUsageUtils;
import com.miui.cloudbackup.manager.Metadata;
import com.miui.cloudbackup.manager.MetadataManager;
import com.miui.cloudbackup.service.CloudBackupService;
import com.miui.cloudbackup.service.QueryMetaIntentService;
import com.miui.cloudbackup.task.CloudTaskManager;
import com.miui.cloudbackup.task.TaskFileInfo;
import com.xiaomi.accountsdk.utils.CloudCoder;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Enumeration;
import java.util.Locale;
import java.util.zip.CRC32;
import java.util.zip.CheckedInputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

import libcore.io.IoUtils;

import miui.accounts.ExtraAccountManager;
import miui.cloud.common.XLogger;
import miui.os.Build;
import miui.os.Environment;
import miui.telephony.CloudTelephonyManager;
import miui.telephony.exception.IllegalDeviceException;
import miui.util.IOUtils;

import org.apache.http.entity.InputStreamEntity;

public class CloudBackupUtils {

    public static final String APP_BASE = "backup";

    /**
     * Files in a temp base directory whose names start with this prefix act as progress markers.
     * getProgress recognises the running and canceled names built from it, and treats any other
     * name with the prefix as success.
     */
    private static final String PROGRESS_FILE_PREFIX = "backup_progress_";

    private static final String PROGRESS_RUNNING_NAME = PROGRESS_FILE_PREFIX + "running";

    private static final String PROGRESS_CANCELED_NAME = PROGRESS_FILE_PREFIX + "canceled";

    private static final String APK_FILE_SUFFIX = ".apk";

    private static final String DATA_ZIP_FILE_SUFFIX = ".zip";

    private static final String DATA_TAR_FILE_SUFFIX = ".tar";

    private static final String ICON_FILE_SUFFIX = ".png";

    private static final String BACKUP_TMP_BASE_DIR_SUFFIX = "cloud/local/backup";

    private static final String RESTORE_TMP_BASE_DIR_SUFFIX = "cloud/local/restore";

    private static final String BACKUP_ICON_DIR_SUFFIX = "cloud/icon";

    private static final String RECORD_TMP_BASE_DIR_SUFFIX = "cloud/record";

    public static final boolean DEBUG = true;

    public static final String DATE_FORMAT_STRING = "yyyy-MM-dd HH:mm";

    /**
     * 50 × 1024 × 1024 = 52,428,800 bytes.
     */
    public static final long RESTORE_DATA_BASE_WARNING_LIMIT = 50 * 1024 * 1024;

    /**
     * Codes returned by getProgress. When markers for both running and canceled are present,
     * canceled wins.
     */
    public static final int PROGRESS_SUCCESS = 0;

    public static final int PROGRESS_RUNNING = 1;

    public static final int PROGRESS_CANCELED = 2;

    /**
     * Resolved once when the class is loaded, so APP_BASE_DIR and every directory getter built on
     * it use the external storage location seen at that moment.
     */
    public static final File MIUI_BASE_DIR = Environment
            .getExternalStorageMiuiDirectory();

    public static final File APP_BASE_DIR = new File(MIUI_BASE_DIR, APP_BASE);

    public static final String EXTRA_PACKAGE_NAME = "package_name";

    private CloudBackupUtils() {
        // prevent instantialize
    }

    /**
     * Returns null rather than throwing when either argument is null or the package is not
     * installed. getVersionCode turns that null into -1, and getVersionName passes it on as null.
     */
    public static PackageInfo getPkgInfo(Context context, String pkgName) {
        PackageInfo info = null;
        if (context != null && pkgName != null) {
            try {
                info = context.getPackageManager().getPackageInfo(pkgName, 0);
            } catch (NameNotFoundException e) {
                // Do nothing
            }
        }
        return info;
    }

    /**
     * Returns the last path segment, ignoring one trailing slash. Example: for "/a/b/", end starts
     * at 4 and drops to 3 because of the slash; lastIndexOf finds the slash at 2, and substring(3,
     * 4) gives "b". With no slash, as in "name.txt", beginIndex becomes 0 and the whole string
     * comes back. A null path yields null.
     */
    public static String getFileNameFromPath(String filePath) {
        String fileName = null;
        if (filePath == null) {
            fileName = null;
        } else {
            // end is the index of the last character to keep, inclusive, hence the end + 1 passed
            // to substring.
            int end = filePath.length() - 1;
            if (filePath.endsWith("/")) {
                end--;
            }
            int beginIndex = filePath.lastIndexOf('/', end);
            if (beginIndex != -1) {
                beginIndex++;
            } else {
                beginIndex = 0;
            }
            fileName = filePath.substring(beginIndex, end + 1);
        }
        return fileName;
    }

    /**
     * Thresholds step by 1024: 1536 gives "1.50K", 3,145,728 gives "3.00M", and 500 gives "500B".
     * String.format uses the default locale, so the decimal separator follows the device locale.
     */
    public static String getKMFormat(long len) {
        String result = "";
        double len2 = len;
        if (len2 >= 1024 * 1024) {
            result += String.format("%.2f", len2 / (1024 * 1024)) + "M";
        } else if (len2 >= 1024) {
            result += String.format("%.2f", len2 / 1024) + "K";
        } else {
            result += (int) len2 + "B";
        }
        return result;
    }

    /**
     * Decides the state of a job from marker files in tmpBase. listFiles returns null when tmpBase
     * is not a readable directory, and that case is reported as running. With no matching files,
     * or only prefixed files with neither marker name, the result is success.
     */
    public static int getProgress(final File tmpBase) {
        File[] files = tmpBase.listFiles(new FilenameFilter() {

            @Override
            public boolean accept(File dir, String filename) {
                return filename.startsWith(PROGRESS_FILE_PREFIX);
            }
        });
        if (files == null) {
            return PROGRESS_RUNNING;
        } else if (files.length > 0) {
            int progress = PROGRESS_SUCCESS;
            for (File file : files) {
                // Canceled is sticky: once it is seen, a running marker later in the listing
                // cannot downgrade it, so the result does not depend on listing order.
                if (TextUtils.equals(PROGRESS_CANCELED_NAME, file.getName())) {
                    progress = PROGRESS_CANCELED;
                } else if (TextUtils.equals(PROGRESS_RUNNING_NAME, file.getName())
                        && progress != PROGRESS_CANCELED) {
                    progress = PROGRESS_RUNNING;
                }
            }
            return progress;
        }
        return PROGRESS_SUCCESS;
    }

    public static String getPathByUri(Context context, Uri uri) {
        return getPathByUri(context, uri, true);
    }

    /**
     * Turns a URI into a path. For content URIs, only when checkContentScheme is true, the
     * settings and media providers are queried for the column that holds the target. The result is
     * resolved again if it is itself a URI with a scheme. File URIs return their path, any other
     * URI returns its string unchanged, and a null URI gives "".
     */
    public static String getPathByUri(Context context, Uri uri,
            boolean checkContentScheme) {
        if (uri == null) {
            return "";
        }
        String rawPath = uri.toString();
        String scheme = uri.getScheme();
        boolean linkPath = "content".equals(scheme) && checkContentScheme;
        if (linkPath) {
            String authority = uri.getAuthority();
            if ("settings".equals(authority)) {
                rawPath = getContentColumnValue(context, uri, "value");
            } else if ("media".equals(authority)) {
                rawPath = getContentColumnValue(context, uri, "_data");
            }
            final Uri parsedUri = Uri.parse(rawPath);
            if (parsedUri.getScheme() != null && !parsedUri.equals(uri)) {
                rawPath = getPathByUri(context, parsedUri);
            }
        } else if ("file".equals(scheme)) {
            rawPath = uri.getPath();
        }
        return rawPath;
    }

    /**
     * Reads the first row's only column. A null cursor, no rows, a null value or any exception all
     * map to "". Exceptions are printed and swallowed, so getPathByUri never throws from the
     * query.
     */
    private static String getContentColumnValue(Context context, Uri uri,
            String columnName) {
        String result = null;
        try {
            Cursor c = context.getContentResolver().query(uri,
                    new String[] { columnName }, null, null, null);
            if (c != null) {
                if (c.moveToFirst()) {
                    result = c.getString(0);
                }
                c.close();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        if (result == null) {
            result = "";
        }
        return result;
    }

    /**
     * Prefixes the device name with the account's user name, falling back to its nick name,
     * through the name_model format string with arguments (userName, deviceName). With no account,
     * or with both names empty, deviceName is returned unchanged.
     */
    public static String getDeviceName(Context ctx, String deviceName) {
        AccountManager am = AccountManager.get(ctx);
        Account account = ExtraAccountManager.getXiaomiAccount(ctx);
        if (account != null) {
            String userName = am.getUserData(account, "acc_user_name");
            if (TextUtils.isEmpty(userName)) {
                userName = am.getUserData(account, "acc_nick_name");
                if (!TextUtils.isEmpty(userName)) {
                    deviceName = String.format(
                            ctx.getString(R.string.name_model), userName,
                            deviceName);
                }
            } else {
                deviceName = String.format(ctx.getString(R.string.name_model),
                        userName, deviceName);
            }
        }
        return deviceName;
    }

    public static String getDataZipFileName(String pkgName) {
        return pkgName + DATA_ZIP_FILE_SUFFIX;
    }

    public static String getDataTarFileName(String pkgName) {
        return pkgName + DATA_TAR_FILE_SUFFIX;
    }

    public static String getApkFileName(String pkgName) {
        return pkgName + APK_FILE_SUFFIX;
    }

    public static String getIconFileName(String pkgName) {
        return pkgName + ICON_FILE_SUFFIX;
    }

    /**
     * Lives under internal app storage, unlike the backup and restore temp dirs, which are under
     * APP_BASE_DIR on external storage.
     */
    public static File getIconTmpDir(Context context) {
        return new File(context.getFilesDir(), BACKUP_ICON_DIR_SUFFIX);
    }

    public static File getBackupTmpDir() {
        return new File(APP_BASE_DIR, BACKUP_TMP_BASE_DIR_SUFFIX);
    }

    public static File getRestoreTmpDir() {
        return new File(APP_BASE_DIR, RESTORE_TMP_BASE_DIR_SUFFIX);
    }

    /**
     * This and getRestorePkgTmpDir resolve to the same external cache subdirectory named after the
     * package, so a backup and a restore of one package use one directory.
     */
    public static File getBackupPkgTmpDir(Context context, String pkgName) {
        return new File(context.getExternalCacheDir(), pkgName);
    }

    public static File getRestorePkgTmpDir(Context context, String pkgName) {
        return new File(context.getExternalCacheDir(), pkgName);
    }

    public static File getRecordTmpDir(Context context) {
        return new File(context.getFilesDir(), RECORD_TMP_BASE_DIR_SUFFIX);
    }

    /**
     * Returns null when the package is not installed; getSignaturesMD5 accepts that null.
     */
    public static Signature[] getSignatures(Context context, String pkgName) {
        Signature[] apkSigs = null;
        try {
            apkSigs = context.getPackageManager().getPackageInfo(pkgName,
                    PackageManager.GET_SIGNATURES).signatures;
        } catch (NameNotFoundException e) {
            // Do nothing
        }
        return apkSigs;
    }

    /**
     * Produces the same output as getDateString. A new SimpleDateFormat per call means the
     * formatter, which is not thread-safe, is never shared. It formats in the default locale and
     * time zone.
     */
    public static String getTimeString(long utcTime) {
        SimpleDateFormat sdf = new SimpleDateFormat(DATE_FORMAT_STRING);
        Date date = new Date(utcTime);
        return sdf.format(date);
    }

    public static int getVersionCode(Context context, String pkgName) {
        PackageInfo pkgInfo = getPkgInfo(context, pkgName);
        return pkgInfo == null ? -1 : pkgInfo.versionCode;
    }

    public static String getVersionName(Context context, String pkgName) {
        PackageInfo pkgInfo = getPkgInfo(context, pkgName);
        return pkgInfo == null ? null : pkgInfo.versionName;
    }

    /**
     * Hashes only the first signature's char string with Coder.encodeMD5; a null or empty array
     * gives null.
     */
    public static String getSignaturesMD5(Signature[] sigs) {
        String signaturesMd5 = null;
        if (sigs != null && sigs.length != 0) {
            signaturesMd5 = Coder.encodeMD5(sigs[0].toCharsString());
        }
        return signaturesMd5;
    }

    /**
     * sourceDir is the path of the installed base APK; null when the package is missing.
     */
    public static String getAppFilePath(Context context, String pkgName) {
        String path = null;
        try {
            path = context.getPackageManager().getPackageInfo(pkgName,
                    PackageManager.GET_META_DATA).applicationInfo.sourceDir;
        } catch (NameNotFoundException e) {
            // Do nothing
        }
        return path;
    }

    public static String getDateString(long utcTime) {
        SimpleDateFormat sdf = new SimpleDateFormat(DATE_FORMAT_STRING);
        Date date = new Date(utcTime);
        return sdf.format(date);
    }

    /**
     * Returns null when the package is missing; otherwise the label the package manager resolves
     * for the application.
     */
    public static String getLabel(Context context, String pkgName) {
        String label = null;
        try {
            ApplicationInfo ai = context.getPackageManager().getApplicationInfo(
                    pkgName, 0);
            label = context.getPackageManager().getApplicationLabel(ai)
                    .toString();
        } catch (NameNotFoundException e) {
            // Do nothing
        }
        return label;
    }

    /**
     * Uses decimal units with strict comparisons and truncating division. 1,500,000 gives "1M" and
     * 999,999 gives "999K". Exactly 1000 is not above the K threshold, so it gives "1000B".
     * Negative sizes fall through to the byte branch.
     */
    public static String formatSize(long size) {
        long base = 1_000_000;
        String suffix = "M";

        long t;

        if (size > base) {
            t = size / base;
            return t + suffix;
        }

        base = 1000;
        suffix = "K";
        if (size > base) {
            t = size / base;
            return t + suffix;
        }

        base = 1;
        suffix = "B";
        t = size / base;
        return t + suffix;
    }

    public static Drawable getDrawable(Context context, String pkgName) {
        Drawable drawable = null;
        try {
            drawable = context.getPackageManager()
                    .getApplicationIcon(pkgName);
        } catch (NameNotFoundException e) {
            // Do nothing
        }
        return drawable;
    }

    /**
     * Checks that the active network is connected and not metered, so any unmetered connection
     * counts, not only Wi-Fi. Returns false when there is no active network.
     */
    public static boolean isWifiConnected(Context context) {
        ConnectivityManager mgr = (ConnectivityManager) context.getSystemService(
                Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = mgr.getActiveNetworkInfo();
        return info != null && !mgr.isActiveNetworkMetered() && info.isConnected();
    }

    /**
     * Unlike isWifiConnected, a network that is still connecting counts, and metering is ignored.
     */
    public static boolean isConnected(Context context) {
        ConnectivityManager mgr = (ConnectivityManager) context.getSystemService(
                Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = mgr.getActiveNetworkInfo();
        return info != null && info.isConnectedOrConnecting();
    }

    /**
     * Requires a drawable with a positive intrinsic size, because Bitmap.createBitmap rejects zero
     * or negative dimensions, such as the -1 reported by drawables without one. Opaque drawables
     * use RGB_565, half the memory of ARGB_8888; anything with transparency keeps the alpha
     * channel.
     */
    public static Bitmap drawableToBitmap(Drawable drawable) {
        int width = drawable.getIntrinsicWidth();
        int height = drawable.getIntrinsicHeight();
        Bitmap bitmap = Bitmap.createBitmap(
                width, height,
                drawable.getOpacity() != PixelFormat.OPAQUE ? Bitmap.Config.ARGB_8888
                        : Bitmap.Config.RGB_565);
        Canvas canvas = new Canvas(bitmap);
        // setBounds must come before draw; otherwise the drawable paints into whatever bounds it
        // had before, which may be empty.
        drawable.setBounds(0, 0, width, height);
        drawable.draw(canvas);
        return bitmap;
    }

    /**
     * An existing file is left untouched and reported as success, so the first icon written under
     * a name is kept. Returns false only for null arguments or when opening or writing the file
     * throws. For PNG the quality value 100 is ignored by the compressor.
     */
    public static boolean writeBitmapToPngFile(Bitmap bm, File pngFile) {
        if (bm == null || pngFile == null) {
            return false;
        }
        boolean success = true;
        try {
            if (!pngFile.exists()) {
                FileOutputStream fos = new FileOutputStream(pngFile);
                bm.compress(Bitmap.CompressFormat.PNG, 100, fos);
                fos.flush();
                fos.close();
            }
        } catch (FileNotFoundException e) {
            e.printStackTrace();
            success = false;
        } catch (IOException e) {
            e.printStackTrace();
            success = false;
        }
        return success;
    }

    /**
     * Relies on getPackageInfo throwing NameNotFoundException for packages that are not installed.
     */
    public static boolean isPkgInstalled(Context context, String pkgName) {
        try {
            context.getPackageManager().getPackageInfo(pkgName,
                    0);
            return true;
        } catch (NameNotFoundException e) {
            // Do nothing
        }
        return false;
    }

    /**
     * Two null accounts count as the same; otherwise Account.equals compares name and type.
     */
    public static boolean isSameAccout(Account acc1, Account acc2) {
        if (acc1 == null && acc2 == null) {
            return true;
        } else if (acc1 == null || acc2 == null) {
            return false;
        }
        return acc1.equals(acc2);
    }

    public static Account getXiaomiAccount(Context ctx) {
        return ExtraAccountManager.getXiaomiAccount(ctx);
    }

    /**
     * An interrupt ends the sleep early and is only logged.
     */
    public static void sleep(long period) {
        try {
            Thread.sleep(period);
        } catch (InterruptedException e) {
            XLogger.loge("InterruptedException in cloudbackuputils sleep" + e);
        }
    }

    /**
     * The large icon is decoded and set on the built notification only when largeIcon is positive;
     * the shorter overload passes -1 to skip it. Ongoing notifications are not auto-cancelled on
     * tap, and non-ongoing ones are. Posting with an id that is already shown replaces that
     * notification.
     */
    public static void showNotification(Context context, int largeIcon,
            int smallIcon, String tickerText,
            String contentTitle, String contentText,
            PendingIntent contentIntent, boolean ongoing, int id) {
        Notification.Builder builder = new Notification.Builder(context);
        builder.setWhen(System.currentTimeMillis());
        builder.setSmallIcon(smallIcon);
        builder.setTicker(tickerText);
        builder.setContentTitle(contentTitle);
        builder.setContentText(contentText);
        builder.setAutoCancel(!ongoing);
        builder.setOngoing(ongoing);
        builder.setContentIntent(contentIntent);

        Notification nf = builder.getNotification();

        if (largeIcon > 0) {
            nf.largeIcon = BitmapFactory.decodeResource(context.getResources(),
                    largeIcon);
        }

        NotificationManager nm = (NotificationManager) context
                .getSystemService(Context.NOTIFICATION_SERVICE);
        nm.notify(id, nf);
    }

    public static void showNotification(Context context,
            int smallIcon, String tickerText,
            String contentTitle, String contentText,
            PendingIntent contentIntent, boolean ongoing, int id) {
        showNotification(context, -1, smallIcon, tickerText,
                contentTitle, contentText, contentIntent, ongoing, id);
    }

    /**
     * Adds one file as a STORED (uncompressed) entry named srcRootDir to a stream the caller owns
     * and keeps open. A STORED entry must carry its size and CRC before putNextEntry, which is why
     * the file is read twice. Any exception turns into false; both input streams are closed either
     * way.
     */
    public static boolean zip(ZipOutputStream out, File file, String srcRootDir) {
        boolean success = true;
        CheckedInputStream in = null;
        BufferedInputStream bin = null;
        String zipEntryName = srcRootDir;
        try {
            byte[] buf = new byte[4096];
            int len;
            CRC32 crc32 = new CRC32();
            // First pass only computes the CRC required for a STORED entry
            in = new CheckedInputStream(new BufferedInputStream(
                    new FileInputStream(file), 8192), crc32);
            while ((len = in.read(buf)) != -1) {
            }
            // The entry is left open; the next putNextEntry, or closing the stream, finishes it.
            ZipEntry entry = new ZipEntry(zipEntryName);
            entry.setMethod(ZipEntry.STORED);
            entry.setSize(file.length());
            entry.setCrc(crc32.getValue());
            out.putNextEntry(entry);
            bin = new BufferedInputStream(new FileInputStream(file), 8192);
            while ((len = bin.read(buf)) != -1) {
                out.write(buf, 0, len);
            }
        } catch (Exception e) {
            success = false;
        } finally {
            IoUtils.closeQuietly(in);
            IoUtils.closeQuietly(bin);
        }
        return success;
    }

    /**
     * Builds newZipFile from src. For a directory, every regular file found recursively becomes an
     * entry named by its path relative to src. For example, src "/x/d" and file "/x/d/a/b.txt"
     * give "a/b.txt". Empty directories produce no entry. A single file is stored under its own
     * name. Returns false if src is null or missing.
     */
    public static boolean zip(File newZipFile, File src) {
        if (src == null || !src.exists()) {
            return false;
        }
        boolean success = false;
        if (src.isDirectory()) {
            ArrayList<File> fileList = new ArrayList<File>();
            getAllFilesFromFolder(src, fileList);
            ArrayList<String> filePathsArrayList = new ArrayList<String>();
            ArrayList<String> fileNameArrayList = new ArrayList<String>();

            // The + 1 in the substring below skips the separator that follows the src path.
            int filePathBasLen = src.getAbsolutePath().length();

            for (File f : fileList) {
                String curFilePath = f.getAbsolutePath();
                filePathsArrayList.add(curFilePath);
                String curFileName = curFilePath.substring(filePathBasLen + 1,
                        curFilePath.length());
                fileNameArrayList.add(curFileName);
            }

            ZipOutputStream out = null;
            try {
                out = new ZipOutputStream(new FileOutputStream(newZipFile));
                // failed stays true once any file fails, so one failure makes the result false
                // even if later files succeed. If no files are found, the loop never runs and
                // success stays false.
                boolean failed = false;
                for (int index = 0; index < filePathsArrayList.size(); index++) {
                    if (filePathsArrayList.get(index) == null) {
                        continue;
                    }
                    File curFile = new File(filePathsArrayList.get(index));
                    if (!curFile.exists()) {
                        continue;
                    }
                    if (!zip(out, curFile, fileNameArrayList.get(index))) {
                        failed = true;
                    }
                    success = !failed;
                }
            } catch (IOException e) {
                success = false;
            } finally {
                // Closing writes the zip's central directory; an error there is swallowed and does
                // not change success.
                IoUtils.closeQuietly(out);
            }
        } else {
            ZipOutputStream out = null;
            try {
                out = new ZipOutputStream(new FileOutputStream(newZipFile));
                success = zip(out, src, src.getName());
            } catch (IOException e) {
                success = false;
            } finally {
                if (null != out) {
                    try {
                        out.close();
                    } catch (IOException e) {
                        // do nothing
                    }
                }
            }
        }
        return success;
    }

    /**
     * Works like zip(File, File), but for a directory src it also appends data after the directory
     * contents, as a root-level entry under its own name. For a single-file src, data is not
     * added.
     */
    public static boolean zip(File newZipFile, File src, File data) {
        if (src == null || !src.exists()) {
            return false;
        }
        boolean success = false;
        if (src.isDirectory()) {
            ArrayList<File> fileList = new ArrayList<File>();
            getAllFilesFromFolder(src, fileList);
            ArrayList<String> filePathsArrayList = new ArrayList<String>();
            ArrayList<String> fileNameArrayList = new ArrayList<String>();

            int filePathBasLen = src.getAbsolutePath().length();

            for (File f : fileList) {
                String curFilePath = f.getAbsolutePath();
                filePathsArrayList.add(curFilePath);
                String curFileName = curFilePath.substring(filePathBasLen + 1,
                        curFilePath.length());
                fileNameArrayList.add(curFileName);
            }

            ZipOutputStream out = null;
            try {
                out = new ZipOutputStream(new FileOutputStream(newZipFile));
                for (int index = 0; index < filePathsArrayList.size(); index++) {
                    if (filePathsArrayList.get(index) == null) {
                        continue;
                    }
                    File curFile = new File(filePathsArrayList.get(index));
                    if (!curFile.exists()) {
                        continue;
                    }
                    // success is reassigned for each file, so the value returned reflects only the
                    // last zip call made, which is the data file when it exists.
                    success = zip(out, curFile, fileNameArrayList.get(index));
                }
                if (data != null && data.exists()) {
                    success = zip(out, data, data.getName());
                }
            } catch (IOException e) {
                XLogger.logv(e.getMessage());
                success = false;
            } finally {
                closeQuietly(out);
            }
        } else {
            ZipOutputStream out = null;
            try {
                out = new ZipOutputStream(new FileOutputStream(newZipFile));
                success = zip(out, src, src.getName());
            } catch (IOException e) {
                success = false;
            } finally {
                closeQuietly(out);
            }
        }
        return success;
    }

    /**
     * Measures free space on the volume holding the external cache dir. Unmounted storage, or any
     * failure building StatFs such as a null cache dir, gives false. The check is strict: with
     * 4096-byte blocks and 1000 available blocks (4,096,000 bytes), a required size of exactly
     * 4,096,000 returns false.
     */
    public static boolean enoughSpaceOnSdCard(Context context, long requiredSize) {
        if (!Environment
                .isExternalStorageMounted()) {
            return false;
        }
        StatFs stats;
        try {
            stats = new StatFs(context.getExternalCacheDir().getPath());
        } catch (Exception e) {
            return false;
        }
        long blockSize = stats.getBlockSize();
        long blockCount = stats.getAvailableBlocks();
        // Both values are already longs, so the product does not overflow int on large volumes.
        return requiredSize < blockCount * blockSize;
    }

    /**
     * A depth-first walk that appends only regular files, never directories, to fileList in
     * listing order.
     */
    private static void getAllFilesFromFolder(File curFolder,
            ArrayList<File> fileList) {
        File[] childFile = curFolder.listFiles();
        for (File f : childFile) {
            if (f.isDirectory()) {
                getAllFilesFromFolder(f, fileList);
            } else {
                fileList.add(f);
            }
        }
    }

    /**
     * Extracts every file entry into baseDir, creating it and any parent directories as needed.
     * Directory entries are skipped, since the files inside them create their own parents. Entries
     * that would land outside baseDir are logged and skipped. An entry whose write throws
     * IOException is skipped silently, and extraction moves on to the next one.
     */
    public static void unzip(ZipFile file, File baseDir) {
        if (baseDir == null) {
            XLogger.loge("base dir is null");
            return;
        } else if (!baseDir.exists()) {
            baseDir.mkdirs();
        }
        for (Enumeration<?> entries = file.entries(); entries
                .hasMoreElements();) {
            ZipEntry entry = ((ZipEntry) entries.nextElement());
            if (entry.isDirectory()) {
                continue;
            }
            File target = new File(baseDir, entry.getName());
            // Example: baseDir "/out" with entry "../etc/x" resolves to "/etc/x", which fails the
            // prefix check and is not written.
            if (!isInsideDir(baseDir, target)) {
                XLogger.loge("zip entry outside base dir: " + entry.getName());
                continue;
            }
            File parentDir = target.getParentFile();
            if (parentDir != null && !parentDir.exists()) {
                parentDir.mkdirs();
            }
            try {
                writeTo(file.getInputStream(entry), target);
            } catch (IOException e) {
                // Do nothing
            }
        }
    }

    /**
     * Compares canonical paths, which resolve ".." and symbolic links. The appended separator
     * stops a sibling such as "/out2/x" from matching dir "/out". A file equal to dir itself also
     * fails, since its canonical path lacks the trailing separator. Any IOException while
     * resolving counts as outside.
     */
    private static boolean isInsideDir(File dir, File file) {
        try {
            String dirPath = dir.getCanonicalPath();
            if (!dirPath.endsWith(File.separator)) {
                dirPath += File.separator;
            }
            return file.getCanonicalPath().startsWith(dirPath);
        } catch (IOException e) {
            return false;
        }
    }

    /**
     * Extracts only entries whose name equals src exactly, writing each one to baseDir/newName. An
     * empty src or newName, or a null baseDir, does nothing. If the archive holds several entries
     * with that name, each one overwrites the previous. IOExceptions are swallowed.
     */
    public static void unzip(ZipFile file, String src, String newName,
            File baseDir) {
        if (TextUtils.isEmpty(src) || TextUtils.isEmpty(newName)) {
            return;
        }
        if (baseDir == null) {
            XLogger.loge("base dir is null");
            return;
        } else if (!baseDir.exists()) {
            baseDir.mkdirs();
        }

        for (Enumeration<?> entries = file.entries(); entries
                .hasMoreElements();) {
            ZipEntry entry = ((ZipEntry) entries.nextElement());
            if (src.equals(entry.getName()) && !entry.isDirectory()) {
                File parentDir = new File(baseDir.getAbsolutePath()
                        + File.separator
                        + newName).getParentFile();
                if (parentDir != null && !parentDir.exists()) {
                    parentDir.mkdirs();
                }
                try {
                    writeTo(file.getInputStream(entry),
                            new File(baseDir, newName));
                } catch (IOException e) {
                    // Do nothing
                }
            }
        }
    }

    /**
     * Replaces out with the full contents of in. An existing file is deleted first, then the
     * stream is copied to its end; the length -1 tells InputStreamEntity the size is unknown. The
     * modification time is set to now rather than taken from the source. The output stream is
     * always closed, and IOExceptions from reading or writing propagate to the caller.
     */
    public static void writeTo(InputStream in, File out) throws IOException {
        BufferedOutputStream bos = null;
        try {
            if (out.exists()) {
                out.delete();
            }
            InputStreamEntity ise = new InputStreamEntity(
                    new BufferedInputStream(in), -1);
            bos = new BufferedOutputStream(new FileOutputStream(out));
            ise.writeTo(bos);
            out.setLastModified(System.currentTimeMillis());
        } finally {
            IOUtils.closeQuietly(bos);
        }
    }

    /**
     * Deletes everything under dir depth-first, emptying each subdirectory before deleting it, but
     * keeps dir itself. A null listing, as for a missing dir or a plain file, does nothing. Failed
     * deletes are ignored.
     */
    public static void deleteContents(File dir) {
        File[] files = dir.listFiles();
        if (files != null) {
            for (File file : files) {
                if (file.isDirectory()) {
                    deleteContents(file);
                }
                file.delete();
            }
        }
    }

    /**
     * Overwrites destFile with srcFile's bytes in 1 KB chunks and returns true only when the whole
     * copy finished. Any IOException is logged and gives false, possibly leaving a partial
     * destFile. Both streams are closed in every case.
     */
    public static boolean copy(File srcFile, File destFile) {
        boolean result = false;
        InputStream in = null;
        OutputStream out = null;
        try {
            in = new FileInputStream(srcFile);
            out = new FileOutputStream(destFile);
            byte[] buf = new byte[1024];
            int length;
            while ((length = in.read(buf)) > 0) {
                out.write(buf, 0, length);
            }
            result = true;
        } catch (IOException e) {
            XLogger.loge("IOException");
        } finally {
            if (in != null) {
                try {
                    in.close();
                } catch (IOException e) {
                    // Do nothing
                }
            }
            if (out != null) {
                IOUtils.closeQuietly(out);
            }
        }
        return result;
    }

    /**
     * Swallows checked exceptions from close but rethrows RuntimeException, so programming errors
     * still surface. A null argument is ignored.
     */
    public static void closeQuietly(AutoCloseable closeable) {
        if (closeable != null) {
            try {
                closeable.close();
            } catch (RuntimeException rethrown) {
                throw rethrown;
            } catch (Exception ignored) {
            }
        }
    }

    /**
     * Round-trips the receiver through a Parcel. writeToParcel stores only its binder, so the
     * object read back is a plain ResultReceiver. It forwards send calls through that binder to
     * actualReceiver's onReceiveResult, without carrying any subclass with it. The parcel is
     * rewound before reading and recycled afterwards.
     */
    public static ResultReceiver receiverForSending(ResultReceiver actualReceiver) {
        Parcel parcel = Parcel.obtain();
        actualReceiver.writeToParcel(parcel, 0);
        parcel.setDataPosition(0);
        ResultReceiver receiverForSending =
                ResultReceiver.CREATOR.createFromParcel(parcel);
        parcel.recycle();
        return receiverForSending;
    }

    /**
     * Inserts one row describing a package's restore progress into the dbcache provider, under a
     * URI ending in the package name. Returns the id the provider puts at the end of the returned
     * URI. ContentUris.parseId fails if that last segment is not a number.
     */
    public static long updateDatabase(Context context, String pkgName,
            String udid, String title,
            String iconUri, long curr,
            long total, int status, boolean isUpdate) {
        final ContentResolver resolver = context.getContentResolver();
        final Uri uri = Uri.parse("content://com.miui.cloudbackup.dbcache/restore/" + pkgName);
        final ContentValues values = new ContentValues();
        values.put("udid", udid);
        values.put("pkg_name", pkgName);
        values.put("title", title);
        values.put("icon_uri", iconUri);
        values.put("current_bytes", curr);
        values.put("total_bytes", total);
        values.put("status", status);
        values.put("is_update", isUpdate);
        Uri reUri = resolver.insert(uri, values);
        return ContentUris.parseId(reUri);
    }

    /**
     * Issues an update with no selection, with the account name placed in the values. Nothing
     * happens when ExtraAccountManager returns no account. setTaskState, setCloudBackupState and
     * setCoverCloudBackupFlag write in the same shape.
     */
    public static void setLastBackupTime(Context context, long lastBackupTime) {
        Account act = ExtraAccountManager.getXiaomiAccount(context);
        if (act != null) {
            ContentValues values = new ContentValues();
            values.put("account_name", act.name);
            values.put("cloud_backup_time", lastBackupTime);
            context.getContentResolver().update(CloudConstants.URI_CLOUD_BACKUP_INFO,
                    values, null, null);
        }
    }

    public static void setTaskState(Context context, String taskState) {
        Account act = ExtraAccountManager.getXiaomiAccount(context);
        if (act != null) {
            ContentValues values = new ContentValues();
            values.put("account_name", act.name);
            values.put("cloud_backup_task_state", taskState);
            context.getContentResolver().update(CloudConstants.URI_CLOUD_BACKUP_INFO,
                    values, null, null);
        }
    }

    /**
     * Unlike the other writers, this takes the account name from default shared preferences, so it
     * needs no account object, only that preference. A null name skips the update.
     */
    public static void handleCoverCloudBackup(Context context) {
        XLogger.logv("handle cover cloudbackup");
        String acountName = getAccountName(context);
        if (acountName != null) {
            ContentValues values = new ContentValues();
            values.put("account_name", acountName);
            values.put("cloud_backup_no_restore", 1);
            context.getContentResolver().update(CloudConstants.URI_CLOUD_BACKUP_INFO,
                    values, null, null);
        }
    }

    public static String getAccountName(Context ctx) {
        return PreferenceManager.getDefaultSharedPreferences(ctx)
                .getString("account_name", null);
    }

    /**
     * The query uses a null projection, so column 2 is taken by position from the provider's full
     * column order. With no account, no cursor or no matching row, "idle" is returned.
     */
    public static String getTaskState(Context ctx) {
        Account xmAcc = ExtraAccountManager.getXiaomiAccount(ctx);
        if (xmAcc != null) {
            ContentResolver resolver = ctx.getContentResolver();
            Cursor cursor = null;
            try {
                cursor = resolver.query(CloudConstants.URI_CLOUD_BACKUP_INFO,
                        null, "account_name=?",
                        new String[] { xmAcc.name }, null);
                if (cursor != null && cursor.moveToFirst()) {
                    return cursor.getString(2);
                }
            } finally {
                if (cursor != null) {
                    cursor.close();
                }
            }
        }
        return "idle";
    }

    /**
     * Setting the package limits the intent to that one app's components.
     */
    public static Intent getIntent(String packageName, String action) {
        Intent intent = new Intent(action).setPackage(packageName);
        return intent;
    }

    public static long localTimeNow() {
        return System.currentTimeMillis();
    }

    /**
     * Synchronized on the class, like the other scheduling entry points, so enable checks and
     * alarm changes from different threads do not interleave. When backup is enabled the alarm is
     * (re)scheduled; when disabled it is cancelled.
     */
    public static synchronized void checkBackupState(Context context) {
        if (isCloudBackupEnabled(context)) {
            XLogger.logv("cloudBackup is open");
            checkAlarm(context);
        } else {
            XLogger.logv("cloudBackup is closed");
            stopAlarm(context);
        }
    }

    /**
     * Without metadata for this device, or with an updateTime of 0 (no recorded backup), the next
     * time comes from AppUsageUtils.getUploadTime. Otherwise it is derived from the last backup
     * time and the interval from getBackupInterval.
     */
    private static void checkAlarm(Context context) {
        long nextBackupTime;
        Metadata selfMetadata = MetadataManager.getInstance().getMetadata(
                CloudUtils.Device.getUDID());
        if (selfMetadata == null || selfMetadata.updateTime == 0) {
            XLogger.logv("checkAlarm():selfMetadata is null");
            nextBackupTime = AppUsageUtils.getUploadTime();
        } else {
            long lastBackupTime = selfMetadata.updateTime;
            nextBackupTime = AppUsageUtils.getUploadTimeForSeveralDaysLater(lastBackupTime,
                    getBackupInterval(context));
        }
        startAlarm(context, nextBackupTime);
    }

    /**
     * Differs from checkAlarm in two ways. Only a null metadata falls back to getUploadTime; an
     * updateTime of 0 does not. The next time is counted from now instead of from the last backup.
     * When backup is disabled nothing happens, and any existing alarm is left as is.
     */
    public static synchronized void checkAlarmForTimeChange(Context context) {
        if (isCloudBackupEnabled(context)) {
            long nextBackupTime;
            XLogger.logv("checkAlarmForTimeChange():cloudBackup is open");
            Metadata selfMetadata = MetadataManager.getInstance().getMetadata(
                    CloudUtils.Device.getUDID());
            if (selfMetadata == null) {
                XLogger.logv("checkAlarmForTimeChange():selfMetadata is null");
                nextBackupTime = AppUsageUtils.getUploadTime();
                startAlarm(context, nextBackupTime);
            } else {
                XLogger.logv("currentDate:" + getDateString(localTimeNow())
                        + ", lastBackupDate:" + getDateString(selfMetadata.updateTime));
                nextBackupTime = AppUsageUtils.getUploadTimeForSeveralDaysLater(
                        localTimeNow(), getBackupInterval(context));
                startAlarm(context, nextBackupTime);
            }
        }
    }

    /**
     * The order of checks matters. An existing restore task, or a metered or missing network, each
     * push the alarm CloudConstants.HOU ahead and return. User mode 1 returns without setting any
     * alarm. Otherwise a fallback alarm is set 12 × HOU ahead before backupApplist starts, so
     * another alarm fires unless backupSuccess replaces it. When backup is disabled, the alarm is
     * stopped.
     */
    public static void backupNow(Context context) {
        if (isCloudBackupEnabled(context)) {
            if (CloudTaskManager.getInstance().existRestoreTask()) {
                XLogger.logv("restore task exists, delay an hour and try agian");
                startAlarm(context, CloudBackupUtils.localTimeNow() + CloudConstants.HOU);
                return;
            }
            if (!isWifiConnected(context)) {
                XLogger.logv("wifi is not connected, delay an hour and try agian");
                startAlarm(context, CloudBackupUtils.localTimeNow() + CloudConstants.HOU);
                return;
            }
            if (miui.os.Build.getUserMode() == 1) {
                XLogger.logv("in lite mode, do not set alarm");
                return;
            }
            XLogger.logv("start to backup, set alarm reminds 12h later if "
                    + "backup is somehow failed");
            startAlarm(context, CloudBackupUtils.localTimeNow()
                    + CloudConstants.HOU * 12);
            backupApplist();
        } else {
            XLogger.logv("backupNow(),but cloudBackup has been turned off.");
            stopAlarm(context);
        }
    }

    /**
     * Counts the interval from now; because startAlarm reuses one PendingIntent, this replaces the
     * 12 × HOU fallback set by backupNow.
     */
    public static synchronized void backupSuccess(Context context) {
        XLogger.logv("backupSuccess()");
        long nextBackupTime = AppUsageUtils.getUploadTimeForSeveralDaysLater(
                CloudBackupUtils.localTimeNow(), getBackupInterval(context));
        startAlarm(context, nextBackupTime);
    }

    /**
     * Each call builds the same PendingIntent (request code 0, action back_up_now,
     * CloudBackupService), and AlarmManager.set replaces any alarm already registered for it, so
     * only the latest time is kept. RTC_WAKEUP wakes the device at that wall-clock time. The time
     * is also saved under "next_back_up_time".
     */
    private static void startAlarm(Context context, long time) {
        XLogger.logv("startAlarm():" + getDateString(time));
        AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        Intent intent = new Intent("back_up_now");
        intent.setClass(context, CloudBackupService.class);
        PendingIntent pi = PendingIntent.getService(context, 0, intent,
                PendingIntent.FLAG_UPDATE_CURRENT);
        am.set(AlarmManager.RTC_WAKEUP, time, pi);
        PrefUtils.saveLong(context, "next_back_up_time", time);
    }

    /**
     * Cancels the alarm that startAlarm registers, since the same intent yields the same
     * PendingIntent, and clears the saved time. CloudBackupService is stopped only when the task
     * manager exists and reports no restore task.
     */
    public static synchronized void stopAlarm(Context context) {
        XLogger.logv("stopAlarm");
        AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        Intent intent = new Intent("back_up_now");
        intent.setClass(context, CloudBackupService.class);
        PendingIntent pi = PendingIntent.getService(context, 0, intent,
                PendingIntent.FLAG_UPDATE_CURRENT);
        if (pi != null) {
            am.cancel(pi);
        }
        PrefUtils.remove(context, "next_back_up_time");
        if (CloudTaskManager.getInstance() != null
                && !CloudTaskManager.getInstance().existRestoreTask()) {
            context.stopService(intent);
        }
    }

    /**
     * Returns 1 only when the "isVIP" flag in the "sp" preferences is true and "freqence_normal"
     * is false; every other combination returns 7. Example: VIP with freqence_normal true gives 7.
     */
    public static int getBackupInterval(Context context) {
        boolean vip = context.getSharedPreferences("sp", Context.MODE_PRIVATE)
                .getBoolean("isVIP", false);
        return vip && !PrefUtils.getBoolean(context,
                "freqence_normal", false)
                        ? 1
                        : 7;
    }

    /**
     * Does nothing when CloudTaskManager has no instance.
     */
    private static void backupApplist() {
        if (CloudTaskManager.getInstance() != null) {
            CloudTaskManager.getInstance().backupApplist();
        }
    }

    /**
     * Skipped entirely on international builds; otherwise schedules the upload alarm for
     * AppUsageUtils.getUploadTime.
     */
    public static void initAlarmForUpload(Context context) {
        if (Build.IS_INTERNATIONAL_BUILD) {
            XLogger.logv("IsInternationalBuild, Return");
            return;
        }
        XLogger.logv("initAlarmForUpload()");
        startAlarmForUpload(context, "com.miui.cloudbackup.alarm_for_upload",
                AppUsageUtils.getUploadTime());
    }

    /**
     * FLAG_CANCEL_CURRENT cancels any earlier PendingIntent for the same action and class before
     * creating a new one, so an alarm holding the old one no longer delivers. RTC does not wake
     * the device; a time that passes while the device sleeps is delivered when it next wakes.
     */
    public static void startAlarmForUpload(Context context, String action, long onTime) {
        XLogger.logv("startAlarmForUpload onTime = " + getDateString(onTime));
        AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        Intent intent = new Intent(action);
        intent.setClass(context, AppUsageIntentService.class);
        PendingIntent pi = PendingIntent.getService(context, 0, intent,
                PendingIntent.FLAG_CANCEL_CURRENT);
        am.set(AlarmManager.RTC, onTime, pi);
    }

    /**
     * FLAG_NO_CREATE returns null when no matching PendingIntent exists, so only alarms that were
     * actually scheduled get cancelled, for each of the two upload actions.
     */
    public static void stopAlarmForUpload(Context context) {
        XLogger.logv("stopAlarmForUpload");
        AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        Intent intent = new Intent("com.miui.cloudbackup.alarm_for_upload");
        intent.setClass(context, AppUsageIntentService.class);
        PendingIntent pi = PendingIntent.getService(context, 0, intent,
                PendingIntent.FLAG_NO_CREATE);
        if (pi != null) {
            am.cancel(pi);
        }
        Intent intent2 = new Intent("com.miui.cloudbackup.alarm_for_upload_server");
        intent2.setClass(context, AppUsageIntentService.class);
        pi = PendingIntent.getService(context, 0, intent2,
                PendingIntent.FLAG_NO_CREATE);
        if (pi != null) {
            am.cancel(pi);
        }
    }

    /**
     * Bundles account, callback and condition into a new TaskFileInfo; none of them is checked
     * here.
     */
    public static TaskFileInfo getTaskFileInfo(Account account,
            IBackupRestoreTransport.Callback taskCallback,
            CloudBackupCondition condition) {
        TaskFileInfo mTaskFileInfo = new TaskFileInfo();
        mTaskFileInfo.setAccount(account);
        mTaskFileInfo.setCallback(taskCallback);
        mTaskFileInfo.setCondition(condition);
        return mTaskFileInfo;
    }

    /**
     * A missing setting reads as 0, so an unknown provisioning state counts as not provisioned.
     */
    public static boolean deviceProvisioned(Context context) {
        return Settings.Global.getInt(context.getContentResolver(),
                Settings.Global.DEVICE_PROVISIONED, 0) != 0;
    }

    /**
     * Stores is_open true for the account before starting CloudBackupService with the open action;
     * with no account nothing happens. closeCloudBackup mirrors this with false and the close
     * action.
     */
    public static void openCloudBackup(Context mContext, final String TAG) {
        Account mAccount = ExtraAccountManager.getXiaomiAccount(mContext);
        if (mAccount != null) {
            setCloudBackupState(mContext, mAccount, true);
            Intent backupIntent = new Intent(mContext, CloudBackupService.class);
            backupIntent.setAction("open_cloud_back_up");
            mContext.startService(backupIntent);
        }
    }

    public static void closeCloudBackup(Context mContext, final String TAG) {
        Account mAccount = ExtraAccountManager.getXiaomiAccount(mContext);
        if (mAccount != null) {
            setCloudBackupState(mContext, mAccount, false);
            Intent backupIntent = new Intent(mContext, CloudBackupService.class);
            backupIntent.setAction("close_cloud_back_up");
            mContext.startService(backupIntent);
        }
    }

    private static void setCloudBackupState(Context mContext, Account mAccount, boolean open) {
        ContentValues values = new ContentValues();
        values.put("account_name", mAccount.name);
        values.put("is_open", open);
        mContext.getContentResolver().update(CloudConstants.URI_CLOUD_BACKUP_INFO,
                values, null, null);
    }

    /**
     * Column 0, read by position under a null projection, is taken as the enabled flag; any
     * positive value means enabled. No account, no cursor or no row gives false.
     */
    public static boolean isCloudBackupEnabled(Context ctx) {
        Account xmAcc = ExtraAccountManager.getXiaomiAccount(ctx);
        if (xmAcc != null) {
            ContentResolver resolver = ctx.getContentResolver();
            Cursor cursor = null;
            try {
                cursor = resolver.query(CloudConstants.URI_CLOUD_BACKUP_INFO, null,
                        "account_name=?", new String[] { xmAcc.name }, null);
                if (cursor != null && cursor.moveToFirst()) {
                    return cursor.getInt(0) > 0;
                }
            } finally {
                if (cursor != null) {
                    cursor.close();
                }
            }
        }
        return false;
    }

    public static void cancelNotification(Context ctx, int id) {
        NotificationManager notificationManager = (NotificationManager) ctx
                .getSystemService(Context.NOTIFICATION_SERVICE);
        notificationManager.cancel(id);
    }

    /**
     * Reads column 4 by position for acct's row; a positive value counts as handled. acct must not
     * be null, since its name is read directly.
     */
    public static boolean hasHandledCoverBackup(Context context, Account acct) {
        ContentResolver resolver = context.getContentResolver();
        Cursor cursor = null;
        try {
            cursor = resolver.query(CloudConstants.URI_CLOUD_BACKUP_INFO, null,
                    "account_name=?",
                    new String[] { acct.name }, null);
            if (cursor != null && cursor.moveToFirst()) {
                return cursor.getInt(4) > 0;
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return false;
    }

    /**
     * Stores 1 for open and -1 for closed, never 0. With no account, only an error is logged.
     */
    public static void setCoverCloudBackupFlag(Context context, boolean isOpen) {
        XLogger.logv("set cover cloudbackup flag");
        Account xmAcc = ExtraAccountManager.getXiaomiAccount(context);
        if (xmAcc == null) {
            XLogger.loge("account is null");
            return;
        }
        ContentValues values = new ContentValues();
        values.put("account_name", xmAcc.name);
        values.put("cloud_backup_flag", isOpen ? 1 : -1);
        context.getContentResolver().update(CloudConstants.URI_CLOUD_BACKUP_INFO,
                values, null, null);
    }

    /**
     * Shares one PendingIntent identity (action queryMeta, QueryMetaIntentService, request code 0)
     * with cancelNextNotifyAlarm, so a new time replaces the previous alarm and cancel removes it.
     */
    public static void setNextNotifyAlarm(Context mContext, long mNextNotifyTime) {
        XLogger.logv("set next notify alarm");
        AlarmManager am = (AlarmManager) mContext.getSystemService(Context.ALARM_SERVICE);
        Intent intent = new Intent("com.miui.cloudbackup.queryMeta");
        intent.setClass(mContext, QueryMetaIntentService.class);
        PendingIntent pi = PendingIntent.getService(mContext, 0, intent,
                PendingIntent.FLAG_UPDATE_CURRENT);
        am.set(AlarmManager.RTC_WAKEUP, mNextNotifyTime, pi);
    }

    public static void cancelNextNotifyAlarm(Context mContext) {
        AlarmManager am = (AlarmManager) mContext.getSystemService(Context.ALARM_SERVICE);
        Intent intent = new Intent("com.miui.cloudbackup.queryMeta");
        intent.setClass(mContext, QueryMetaIntentService.class);
        PendingIntent pi = PendingIntent.getService(mContext, 0, intent,
                PendingIntent.FLAG_UPDATE_CURRENT);
        am.cancel(pi);
    }

    /**
     * The "again" flag is stored per account, with the name from PrefUtils prefixed to the key.
     * Clearing it also cancels the pending notify alarm. The remaining steps run in order: cancel
     * the notification, mark the cover backup handled in the provider, then turn cloud backup on.
     */
    public static void clearAntiCoverBackupState(Context context, int id, final String TAG) {
        String mAccountName = PrefUtils.getString(context,
                "account_name");
        if (PrefUtils.getBoolean(context, mAccountName
                + "notify_cover_backup_again", false)) {
            XLogger.logv("cancel notify again flag, cancel next notify alarm");
            PrefUtils.saveBoolean(context, mAccountName
                    + "notify_cover_backup_again", false);
            cancelNextNotifyAlarm(context);
        }

        cancelNotification(context, id);
        handleCoverCloudBackup(context);
        openCloudBackup(context, TAG);
    }

    /**
     * True for any default locale whose language is not Chinese, whatever its country.
     */
    private static boolean isForeignLanguage() {
        Locale locale = Locale.getDefault();
        return !Locale.CHINA.getLanguage().equals(locale.getLanguage());
    }

    /**
     * Never returns null: an IllegalDeviceException is logged, and an empty or null id becomes "".
     */
    public static String getIMEI(Context context) {
        String deviceId = "";
        try {
            deviceId = CloudTelephonyManager.blockingGetDeviceId(context);
        } catch (IllegalDeviceException e) {
            XLogger.loge("Illegal Device Exception");
        }
        return TextUtils.isEmpty(deviceId) ? "" : deviceId;
    }

    /**
     * Hashes the id's bytes in the platform default charset; with no id, returns "" instead of a
     * digest.
     */
    public static String getHashedIMEI(Context context) {
        String deviceId = getIMEI(context);
        if (TextUtils.isEmpty(deviceId)) {
            return "";
        }
        return CloudCoder.getDataMd5Digest(deviceId.getBytes());
    }

    /**
     * For non-Chinese locales, hides view, shows btnGlobal and returns btnGlobal. Otherwise
     * returns view and changes no visibility.
     */
    public static View getProvsionBtnView(View view, View btnGlobal) {
        if (isForeignLanguage()) {
            view.setVisibility(View.GONE);
            btnGlobal.setVisibility(View.VISIBLE);
        } else {
            btnGlobal = view;
        }

        return btnGlobal;
    }
}
