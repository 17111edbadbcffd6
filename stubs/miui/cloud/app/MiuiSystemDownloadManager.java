// Stand-in for the cloud SDK's system download manager (not served by any registry): android.app.DownloadManager plus force/pause/resume.
package miui.cloud.app;

import android.app.DownloadManager;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.provider.Downloads;

public class MiuiSystemDownloadManager {
    private final Context mContext;
    private final DownloadManager mDownloadManager;

    private MiuiSystemDownloadManager(Context context) {
        mContext = context;
        mDownloadManager = (DownloadManager) context.getSystemService(Context.DOWNLOAD_SERVICE);
    }

    public static MiuiSystemDownloadManager get(Context context) {
        return new MiuiSystemDownloadManager(context.getApplicationContext());
    }

    public long enqueue(DownloadManager.Request request) {
        return mDownloadManager.enqueue(request);
    }

    public Cursor query(DownloadManager.Query query) {
        return mDownloadManager.query(query);
    }

    /** Runs the downloads now, also where their network or size limits would hold them back. */
    public void forceDownloadIfSupport(long[] ids) {
        mDownloadManager.forceDownload(ids);
    }

    public void pauseDownload(long[] ids) {
        setControl(ids, Downloads.Impl.CONTROL_PAUSED);
    }

    public void resumeDownload(long[] ids) {
        setControl(ids, Downloads.Impl.CONTROL_RUN);
    }

    /** The download provider's control column pauses or runs a download. */
    private void setControl(long[] ids, int control) {
        ContentValues values = new ContentValues();
        values.put(Downloads.Impl.COLUMN_CONTROL, control);
        for (long id : ids) {
            mContext.getContentResolver().update(mDownloadManager.getDownloadUri(id), values, null, null);
        }
    }
}
