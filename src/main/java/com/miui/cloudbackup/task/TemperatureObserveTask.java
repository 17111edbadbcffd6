/*
 * Polls the device temperature, sleeping five seconds between reads, on the thread that runs the
 * task. It keeps the current, first observed and highest readings in volatile fields that other
 * threads read through the getters. Each change in the reading posts a notification to the
 * listener on the listener thread. The loop runs as the single START_OBSERVE step and ends when
 * finishObserve sets the finish mark and cancels the task.
 */
package com.miui.cloudbackup.task;

import thermal.TemperatureReader;

public class TemperatureObserveTask extends CloudBackupTask {
  private static final long TEMP_REFRESH_INTERVAL = 5000L;
  private TemperatureObserveListener mListener;
  /**
   * Integer.MIN_VALUE means no reading yet, so the first reading counts as a change unless the
   * reader itself returns MIN_VALUE.
   */
  private volatile int mCurTemp = Integer.MIN_VALUE;
  private volatile boolean mFinishMark;
  private volatile int mHighestTemp = Integer.MIN_VALUE;
  private volatile int mStartTemp = Integer.MIN_VALUE;

  public TemperatureObserveTask(TaskContext taskContext) {
    super(taskContext);
  }

  private void startObserve() {
    TemperatureReader reader = TemperatureReader.getInstance();
    while (true) {
      int lastTemp = this.mCurTemp;
      this.mCurTemp = reader.getTemperature();
      if (lastTemp != this.mCurTemp) {
        // MIN_VALUE is negative, so the first changed reading becomes the start temperature; e.g.
        // a first read of 35 sets mStartTemp to 35.
        if (this.mStartTemp < 0) {
          this.mStartTemp = this.mCurTemp;
        }
        if (this.mCurTemp > this.mHighestTemp) {
          this.mHighestTemp = this.mCurTemp;
        }
        postOnListenerThread(new Runnable() {
          @Override
          public void run() {
            if (TemperatureObserveTask.this.mListener != null) {
              TemperatureObserveTask.this.mListener.onTemperatureChanged();
            }
          }
        });
      }
      // An interrupt caused by finishObserve() is an expected stop, so its flag is cleared.
      if (Thread.currentThread().isInterrupted()) {
        if (this.mFinishMark) {
          Thread.interrupted();
        }
        return;
      }
      try {
        Thread.sleep(TEMP_REFRESH_INTERVAL);
      } catch (InterruptedException e) {
        if (this.mFinishMark) {
          return;
        }
        CloudBackupTask.breakTaskByException(e);
      }
    }
  }

  @Override
  protected RunTaskStep runTaskAtStep(RunTaskStep currentStep) {
    if (currentStep == null) {
      return TemperatureObserveTaskStep.START_OBSERVE;
    }
    if (TemperatureObserveTaskStep.START_OBSERVE == currentStep) {
      startObserve();
    } else {
      throw new IllegalStateException("should not reach here");
    }
    return null;
  }

  public void setTemperatureObserveListener(TemperatureObserveListener listener) {
    // The listener is read only inside the runnable posted to the listener thread, so setting it
    // on that thread keeps all access on one thread.
    checkRunInListenerHandlerThread();
    this.mListener = listener;
  }

  public int getTemperature() {
    return this.mCurTemp;
  }

  public int getStartTemp() {
    return this.mStartTemp;
  }

  public int getHighestTemp() {
    return this.mHighestTemp;
  }

  public void finishObserve() {
    // The mark is set before cancel() so that any interrupt the loop sees afterwards is treated as
    // an expected stop.
    this.mFinishMark = true;
    cancel();
  }

  public interface TemperatureObserveListener {
    void onTemperatureChanged();
  }

  public static final class TemperatureObserveTaskStep extends RunTaskStep {
    public static final TemperatureObserveTaskStep START_OBSERVE =
        new TemperatureObserveTaskStep("START_OBSERVE");

    private TemperatureObserveTaskStep(String str) {
      super(str);
    }
  }
}
