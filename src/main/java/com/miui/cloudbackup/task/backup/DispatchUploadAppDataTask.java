/*
 * Streams upload metadata, one serialized entry per line from a persistence file, into a shared
 * blocking queue that a consumer polls. The task runs as a step sequence. The null step yields
 * PREPARE, which opens the reader. DISPATCH_DATA then reads, parses and enqueues lines until the
 * file ends or the abort flag is set, and returns null to finish. After each enqueue the listener
 * is notified on the listener thread, and onFinish closes the file handler.
 */
package com.miui.cloudbackup.task.backup;

import com.miui.cloudbackup.infos.appdata.AppDataUploadMeta;
import com.miui.cloudbackup.infos.appdata.PersistenceFileHandler;
import com.miui.cloudbackup.task.CloudBackupTask;
import com.miui.cloudbackup.task.DataDispatchTask;

import java.util.concurrent.LinkedBlockingQueue;

public class DispatchUploadAppDataTask extends CloudBackupTask implements DataDispatchTask<AppDataUploadMeta> {

    public static class DispatchUploadAppDataTaskStep extends RunTaskStep {
        public DispatchUploadAppDataTaskStep(String name) {
            super(name);
        }

        public static final DispatchUploadAppDataTaskStep PREPARE = new DispatchUploadAppDataTaskStep("PREPARE");

        public static final DispatchUploadAppDataTaskStep DISPATCH_DATA = new DispatchUploadAppDataTaskStep("DISPATCH_DATA");
    }


    private final PersistenceFileHandler mMetaInfoPersistHandler;

    private final LinkedBlockingQueue<AppDataUploadMeta> mAppDataMetaQueue;

    public DispatchUploadAppDataTask(
            TaskContext context,
            PersistenceFileHandler metaInfoPersistHandler,
            LinkedBlockingQueue<AppDataUploadMeta> uploadMetaQueue
    ) {
        super(context);
        mMetaInfoPersistHandler = metaInfoPersistHandler;
        mAppDataMetaQueue = uploadMetaQueue;
    }

    /**
     * Runs on the task thread. put blocks while the queue is full, so a slow consumer throttles
     * reading, and the abort flag is only checked between lines. Any read, interrupt or parse
     * failure breaks the whole task rather than skipping that line.
     */
    private void dispatchData() {
        try {
            while (!mAbortDispatch) {
                String line = mMetaInfoPersistHandler.readLine();
                if (line == null) {
                    break;
                }
                AppDataUploadMeta uploadMeta = AppDataUploadMeta.parse(line);
                mAppDataMetaQueue.put(uploadMeta);

                // The listener field is read inside the posted runnable, so it is only touched on
                // the listener thread, matching the thread check in setDataDispatchListener.
                postOnListenerThread(new Runnable() {
                    @Override
                    public void run() {
                        if (mDataDispatchListener != null) {
                            mDataDispatchListener.onDataDispatch();
                        }
                    }
                });
            }
        } catch (PersistenceFileHandler.FileHandleErrorException e) {
            breakTaskByException(e);
        } catch (InterruptedException e) {
            breakTaskByException(e);
        } catch (AppDataUploadMeta.TransformFailedException e) {
            breakTaskByException(e);
        }
    }

    private void prepare() {
        try {
            mMetaInfoPersistHandler.openReader();
        } catch (PersistenceFileHandler.FileHandleErrorException e) {
            breakTaskByException(e);
        }
    }

    private DataDispatchListener mDataDispatchListener;

    /**
     * Volatile so that a write made by abortDispatch from another thread is seen by the dispatch
     * loop.
     */
    private volatile boolean mAbortDispatch = false;


    @Override
    public void setDataDispatchListener(DataDispatchListener dispatchListener) {
        checkRunInListenerHandlerThread();
        mDataDispatchListener = dispatchListener;
    }

    @Override
    public AppDataUploadMeta pollDataOrNull() {
        return mAppDataMetaQueue.poll();
    }

    @Override
    public void abortDispatch() {
        mAbortDispatch = true;
    }

    /**
     * Counts only what is already queued. Lines still unread in the file are not included, so this
     * can return false before dispatching has finished.
     */
    @Override
    public boolean hasNextData() {
        return !mAppDataMetaQueue.isEmpty();
    }

    @Override
    protected void onFinish(boolean isStopped) {
        super.onFinish(isStopped);
        mMetaInfoPersistHandler.close();
    }

    @Override
    protected RunTaskStep runTaskAtStep(RunTaskStep currentStep) {
        if (currentStep == null) {
            return DispatchUploadAppDataTaskStep.PREPARE;
        }
        if (DispatchUploadAppDataTaskStep.PREPARE == currentStep) {
            prepare();
            return DispatchUploadAppDataTaskStep.DISPATCH_DATA;
        }
        if (DispatchUploadAppDataTaskStep.DISPATCH_DATA == currentStep) {
            dispatchData();
            // finish
            return null;
        }
        throw new IllegalStateException("should not reach here");
    }
}
