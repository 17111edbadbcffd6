/*
 * Streams persisted scan results to a consumer. It opens a line reader on the persistence file,
 * parses each line into a ScanResult, puts the result on a shared blocking queue and posts a
 * notification to the listener thread. The consumer reacts to onDataDispatch by calling
 * pollDataOrNull, which takes from the same queue without waiting. The steps run PREPARE and then
 * DISPATCH_DATA, so the reader is open before the first read. onFinish closes the handler whatever
 * the isStopped flag is.
 */
package com.miui.cloudbackup.task.backup;

import com.miui.cloudbackup.infos.appdata.PersistenceFileHandler;
import com.miui.cloudbackup.infos.appdata.ScanResult;
import com.miui.cloudbackup.task.CloudBackupTask;
import com.miui.cloudbackup.task.DataDispatchTask;

import java.util.concurrent.LinkedBlockingQueue;

public class DispatchObtainAppDataTask extends CloudBackupTask implements DataDispatchTask<ScanResult> {
    public static class DispatchObtainAppDataTaskStep extends CloudBackupTask.RunTaskStep {
        public static final DispatchObtainAppDataTaskStep PREPARE = new DispatchObtainAppDataTaskStep("PREPARE");
        public static final DispatchObtainAppDataTaskStep DISPATCH_DATA = new DispatchObtainAppDataTaskStep("DISPATCH_DATA");

        public DispatchObtainAppDataTaskStep(String name) {
            super(name);
        }
    }

    /**
     * Set and read only on the listener thread, because the setter checks the thread and
     * notifications run there, so the field needs no volatile.
     */
    private DataDispatchListener mDispatchListener;

    private final PersistenceFileHandler mScanResultPersistHandler;
    private final LinkedBlockingQueue<ScanResult> mScanResultQueue;

    /**
     * Checked before each line is read, so an abort takes effect after the current item is queued;
     * it does not wake a put that is already waiting.
     */
    private volatile boolean mAbortDispatch = false;

    public DispatchObtainAppDataTask(TaskContext context, PersistenceFileHandler scanResultPersistHandler, LinkedBlockingQueue<ScanResult> scanResultQueue) {
        super(context);
        mScanResultPersistHandler = scanResultPersistHandler;
        mScanResultQueue = scanResultQueue;
    }

    @Override
    public void abortDispatch() {
        mAbortDispatch = true;
    }

    @Override
    public boolean hasNextData() {
        // Counts only items already queued; lines still unread in the file do not count, so false
        // does not mean dispatch has finished.
        return !mScanResultQueue.isEmpty();
    }

    @Override
    protected void onFinish(boolean isStopped) {
        super.onFinish(isStopped);
        mScanResultPersistHandler.close();
    }

    private void dispatchData() {
        try {
            while (!mAbortDispatch) {
                String line = mScanResultPersistHandler.readLine();
                // Reaching end of file ends the step normally.
                if (line == null) {
                    return;
                }

                ScanResult scanResult = ScanResult.parse(line);
                // put blocks while a bounded queue is full, which holds back reading until the
                // consumer polls; an interrupt during the wait ends the task.
                mScanResultQueue.put(scanResult);
                // One notification is posted for each queued item, so a listener may find the
                // queue already drained by an earlier poll.
                postOnListenerThread(new Runnable() {
                    @Override
                    public void run() {
                        if (mDispatchListener != null) {
                            mDispatchListener.onDataDispatch();
                        }
                    }
                });
            }
        } catch (PersistenceFileHandler.FileHandleErrorException e) {
            CloudBackupTask.breakTaskByException(e);
        } catch (ScanResult.TransformFailedException e) {
            CloudBackupTask.breakTaskByException(e);
        } catch (InterruptedException e) {
            CloudBackupTask.breakTaskByException(e);
        }
    }

    private void prepare() {
        try {
            mScanResultPersistHandler.openReader();
        } catch (PersistenceFileHandler.FileHandleErrorException e) {
            CloudBackupTask.breakTaskByException(e);
        }
    }

    @Override
    protected RunTaskStep runTaskAtStep(RunTaskStep step) {

        if (step == null) {
            return DispatchObtainAppDataTaskStep.PREPARE;
        }

        if (DispatchObtainAppDataTaskStep.PREPARE == step) {
            prepare();
            return DispatchObtainAppDataTaskStep.DISPATCH_DATA;
        }

        if (DispatchObtainAppDataTaskStep.DISPATCH_DATA == step) {
            dispatchData();
            return null;
        }

        throw new IllegalStateException("should not reach here");
    }

    @Override
    public void setDataDispatchListener(DataDispatchListener listener) {
        // Must be called on the listener handler thread, the same thread that runs the posted
        // notifications.
        checkRunInListenerHandlerThread();
        mDispatchListener = listener;
    }

    @Override
    public ScanResult pollDataOrNull() {
        return mScanResultQueue.poll();
    }
}
