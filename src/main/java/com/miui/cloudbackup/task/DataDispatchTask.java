/*
 * Contract for a task that hands out data items by polling, with a dispatch listener and an abort.
 */
package com.miui.cloudbackup.task;

public interface DataDispatchTask<T> {
  T pollDataOrNull();

  boolean hasNextData();

  void setDataDispatchListener(DataDispatchListener listener);

  void abortDispatch();

  public interface DataDispatchListener {
    void onDataDispatch();
  }
}
