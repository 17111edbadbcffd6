/*
 * Keeps a per-package record of signature MD5, version code and package-file MD5, persisted as XML
 * in the record temp directory. A single instance is created by init and returned by getInstance.
 * The constructor loads any existing file into an in-memory map. Each mutator changes the map and
 * then rewrites the whole file. Every access to the map and file goes through the static sLock, so
 * concurrent callers see one consistent state.
 */
package com.miui.cloudbackup.recorder;

import android.content.Context;
import android.util.Xml;

import com.miui.cloudbackup.utils.CloudBackupUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.StringWriter;
import java.util.HashMap;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;

import miui.cloud.common.XLogger;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;
import org.xmlpull.v1.XmlSerializer;

public class CloudBackupRecorder {

    private static final String TAG = "CloudBackupRecorder";

    private static final String XML_BACKUP_RECORD = "backupRecord";

    private static final String XML_PACKAGE = "package";

    private static final String XML_NAME = "name";

    private static final String XML_SIGN_MD5 = "signMD5";

    private static final String XML_VERSION_CODE = "versionCode";

    private static final String XML_PKG_FILE_MD5 = "pkgFileMD5";

    /**
     * Sentinel text written for a null MD5 and turned back into null on read, so null and empty
     * values stay distinct.
     */
    private static final String XML_NULL = "null";

    private Map<String, Item> mBackupInfoMap;

    private File mRecordFile;

    private static final String RECORD_FILE = "backup_record.xml";

    private static CloudBackupRecorder sSelf = null;

    private static Object sLock = new Object();

    /**
     * Returns null until init has been called once.
     */
    public static CloudBackupRecorder getInstance() {
        return sSelf;
    }

    /**
     * Synchronized on the class, so two threads calling init at once still produce a single
     * instance.
     */
    public static synchronized CloudBackupRecorder init(Context context) {
        if (sSelf == null) {
            sSelf = new CloudBackupRecorder(context);
        }

        return sSelf;
    }

    private CloudBackupRecorder(Context context) {
        mBackupInfoMap = new HashMap<String, Item>();
        mRecordFile = new File(CloudBackupUtils.getRecordTmpDir(context), RECORD_FILE);

        // create the record dir
        if (!CloudBackupUtils.getRecordTmpDir(context).exists()) {
            CloudBackupUtils.getRecordTmpDir(context).mkdirs();
        }

        if (mRecordFile.exists()) {
            synchronized (sLock) {
                read();
            }
        }
    }

    /**
     * Returns the cached package-file MD5 only when both the signature and the version match what
     * was saved. Otherwise it returns null. For example, after saving (sig A, version 5, md5 X), a
     * call with (A, 5) returns X, while (A, 6) or a null signature returns null.
     */
    public String getMD5(String pkgName, String signMD5, int newVersion) {
        synchronized (sLock) {
            String ret = null;
            Item item = mBackupInfoMap.get(pkgName);
            if (item != null
                    && signMD5 != null
                    && signMD5.equals(item.mSignMD5)
                    && newVersion == item.mVersionCode) {
                ret = item.mPkgFileMD5;
            }
            return ret;
        }
    }

    /**
     * Overwrites or creates the package's entry, then persists the entire map at once.
     */
    public void saveBaseInfo(String pkgName, String signMD5, int versionCode, String pkgFileMD5) {
        synchronized (sLock) {
            Item item = mBackupInfoMap.get(pkgName);
            if (item == null) {
                item = new Item();
            }

            item.mSignMD5 = signMD5;
            item.mVersionCode = versionCode;
            item.mPkgFileMD5 = pkgFileMD5;
            mBackupInfoMap.put(pkgName, item);
            write();
        }
    }

    public void remove(String pkgName) {
        synchronized (sLock) {
            mBackupInfoMap.remove(pkgName);
            write();
        }
    }

    /**
     * Rebuilds the map from the file with a pull parser. Each END_TAG of package stores the fields
     * collected since its START_TAG, keyed by the name attribute, then resets them. Parse errors
     * are logged, and any entries read before the error stay in the map.
     */
    private void read() {
        InputStream is = null;
        try {
            is = new FileInputStream(mRecordFile);
            XmlPullParser parser;
            parser = XmlPullParserFactory.newInstance().newPullParser();
            parser.setInput(is, "UTF-8");

            String sequenceInfo = null;

            String pkgName = null;
            String signMD5 = null;
            int versionCode = -1;
            String pkgFilemd5 = null;

            // sequenceInfo holds the name of the most recent tag event. A TEXT event is therefore
            // assigned to the child element that opened just before it.
            for (int event = parser.next(); event != XmlPullParser.END_DOCUMENT; event = parser.next()) {
                if (event == XmlPullParser.END_TAG && XML_PACKAGE.equals(parser.getName())) {
                    Item item = new Item(signMD5, versionCode, pkgFilemd5);
                    mBackupInfoMap.put(pkgName, item);
                    pkgName = null;
                    signMD5 = null;
                    versionCode = 0;
                    pkgFilemd5 = null;
                } else if (event == XmlPullParser.START_TAG && XML_PACKAGE.equals(parser.getName())) {
                    // do not care about the extension
                    pkgName = parser.getAttributeValue(0);
                } else if (event == XmlPullParser.TEXT) {
                    String text = parser.getText();
                    // Newline-led text is the formatting whitespace that write inserts between
                    // tags, not a value.
                    if (text.startsWith("\n")) {
                        continue;
                    }
                    if (XML_SIGN_MD5.equals(sequenceInfo)) {
                        if (!XML_NULL.equals(text)) {
                            signMD5 = text;
                        }
                        continue;
                    } else if (XML_VERSION_CODE.equals(sequenceInfo)) {
                        versionCode = Integer.valueOf(text);
                        continue;
                    } else if (XML_PKG_FILE_MD5.equals(sequenceInfo)) {
                        if (!XML_NULL.equals(text)) {
                            pkgFilemd5 = text;
                        }
                        continue;
                    }
                } else {
                    sequenceInfo = parser.getName();
                }
            }
        } catch (IOException ex) {
            XLogger.loge("IOException when read", ex);
        } catch (XmlPullParserException ex) {
            XLogger.loge("XmlPullParserException when read", ex);
        } catch (ArrayIndexOutOfBoundsException ex) {
            XLogger.loge("ArrayIndexOutOfBoundsException when read", ex);
        } finally {
            if (is != null) {
                CloudBackupUtils.closeQuietly(is);
            }
        }
    }

    /**
     * Serialises into a StringWriter first and only then opens the file. A serializer error
     * therefore leaves the previous file untouched. An IO error during the file write itself can
     * still leave it partial.
     */
    private void write() {
        XmlSerializer serializer = Xml.newSerializer();
        StringWriter writer = new StringWriter();
        FileWriter out = null;
        try {
            serializer.setOutput(writer);
            //Write <?xml declaration with encoding (if encoding not null) and standalone flag (if standalone not null)
            serializer.startDocument("UTF-8", true);
            // The newline text after each tag is the whitespace that read() skips.
            serializer.text("\n");

            serializer.startTag("", XML_BACKUP_RECORD);
            serializer.text("\n");
            writeContent(serializer);
            serializer.endTag("", XML_BACKUP_RECORD);
            serializer.endDocument();

            out = new FileWriter(mRecordFile);
            out.write(writer.toString());
        } catch (IllegalArgumentException ex) {
            XLogger.loge("IllegalArgumentException when write", ex);
        } catch (IllegalStateException ex) {
            XLogger.loge("IllegalStateException when write", ex);
        } catch (IOException ex) {
            XLogger.loge("IOException when write", ex);
        } finally {
            if (out != null) {
                try {
                    out.close();
                } catch (IOException e) {
                    //ignore
                }
            }
        }
    }

    /**
     * Writes one child element followed by a newline. A null value becomes an empty element.
     */
    private void addNode(XmlSerializer serializer, String tag, String value)
            throws IllegalArgumentException, IllegalStateException, IOException {
        if (value == null) {
            value = "";
        }

        serializer.startTag("", tag);
        serializer.text(value);
        serializer.endTag("", tag);
        serializer.text("\n");
    }

    /**
     * Writes one package element per map entry. Null MD5 fields become the "null" sentinel, so
     * they never reach addNode as null.
     */
    private void writeContent(XmlSerializer writer)
            throws IllegalArgumentException, IllegalStateException, IOException {
        Set<Entry<String, Item>> entries = mBackupInfoMap.entrySet();
        for (Entry<String, Item> entry : entries) {
            writer.startTag("", XML_PACKAGE);
            writer.attribute("", XML_NAME, entry.getKey());
            writer.text("\n");
            Item item = entry.getValue();
            addNode(writer, XML_SIGN_MD5, item.mSignMD5 == null ? XML_NULL : item.mSignMD5);
            addNode(writer, XML_VERSION_CODE, String.valueOf(item.mVersionCode));
            addNode(writer, XML_PKG_FILE_MD5, item.mPkgFileMD5 == null ? XML_NULL : item.mPkgFileMD5);
            writer.endTag("", XML_PACKAGE);
            writer.text("\n");
        }
    }

    /**
     * Clears the map and the file under sLock, like the other mutators.
     */
    public void clearLocalRecord() {
        synchronized (sLock) {
            // Only the file is deleted, not its directory. The next saveBaseInfo or remove
            // recreates the file through write().
            if (mRecordFile != null && mRecordFile.exists()) {
                mRecordFile.delete();
            }
            mBackupInfoMap.clear();
            XLogger.logv("delete local record File and clear the backupInfoMap");
        }
    }

    /**
     * Mutable per-package holder. The no-argument form starts with version -1, which does not
     * match a real version code until the fields are set.
     */
    private class Item {
        private String mSignMD5;

        private int mVersionCode;

        private String mPkgFileMD5;

        public Item() {
            mSignMD5 = null;
            mVersionCode = -1;
            mPkgFileMD5 = null;
        }

        public Item(String signMD5, int versionCode, String pkgFileMD5) {
            mSignMD5 = signMD5;
            mVersionCode = versionCode;
            mPkgFileMD5 = pkgFileMD5;
        }
    }

}
