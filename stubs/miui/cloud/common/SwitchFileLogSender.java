// Stand-in for the cloud SDK's file log sender (not served by any registry): writes each line to rotating log files, then passes it on.
package miui.cloud.common;

import android.content.Context;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.Writer;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class SwitchFileLogSender implements XLogger.LogSender {
    private static final String PRIORITIES = "??VDIWEA";

    private final File mDir;
    private final String mName;
    private final long mMaxFileSize;
    private final int mMaxFileCount;
    private final XLogger.LogSender mNext;
    private final SimpleDateFormat mTimeFormat = new SimpleDateFormat("MM-dd HH:mm:ss.SSS", Locale.US);
    private int mIndex;

    /** Files are name.0.log ... name.(maxFileCount-1).log under the app's files/logs; writing resumes in the newest. */
    public SwitchFileLogSender(Context context, String name, int maxFileSize, int maxFileCount, XLogger.LogSender next) {
        mDir = new File(context.getFilesDir(), "logs");
        mName = name;
        mMaxFileSize = maxFileSize;
        mMaxFileCount = maxFileCount;
        mNext = next;
        for (int i = 1; i < maxFileCount; i++) {
            if (file(i).lastModified() > file(mIndex).lastModified()) {
                mIndex = i;
            }
        }
    }

    private File file(int index) {
        return new File(mDir, mName + "." + index + ".log");
    }

    @Override
    public void sendLog(int priority, String tag, String msg) {
        synchronized (this) {
            if (file(mIndex).length() >= mMaxFileSize) {
                // switch to the next file, dropping its old content
                mIndex = (mIndex + 1) % mMaxFileCount;
                file(mIndex).delete();
            }
            mDir.mkdirs();
            try (Writer out = new FileWriter(file(mIndex), true)) {
                out.write(mTimeFormat.format(new Date()) + " " + PRIORITIES.charAt(priority & 7) + "/" + tag + ": "
                        + msg + "\n");
            } catch (IOException e) {
                // the log file is best effort; the next sender still gets the line
            }
        }
        if (mNext != null) {
            mNext.sendLog(priority, tag, msg);
        }
    }
}
