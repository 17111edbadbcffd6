package com.miui.cloudbackup.task;

/**
 * Contract for tasks that report size progress against a total and notify a listener typed by the
 * task.
 */
public interface SizeProgressUpdateTask {
  long getSizeProgress();

  long getTotalSize();

  void setSizeProgressListener(SizeProgressChangeListener listener);

  public interface SizeProgressChangeListener<T extends CloudBackupTask> {
    void onSizeProgressUpdate(T task);
  }
}
