/*
 * Base for backup tasks that turn one source file into a goal file in two steps driven by
 * runTaskAtStep. The first call, with a null step, only returns TRANSFORM_INIT. That step checks
 * that the source exists and runs the subclass init hook, then returns TRANSFORM_FILE.
 * TRANSFORM_FILE runs the subclass transform and returns null to end the task. Subclasses supply
 * onStartTransformFile and may override onInitTransformFile.
 */
package com.miui.cloudbackup.task;

import common.FileUtils;

import java.io.File;

public abstract class FileTransformTask extends CloudBackupTask {

  private final File mSourceFile;
  private final File mGoalFile;

  public FileTransformTask(TaskContext taskContext, File sourceFile, File goalFile) {
    super(taskContext);
    this.mSourceFile = sourceFile;
    this.mGoalFile = goalFile;
  }

  @Override
  protected RunTaskStep runTaskAtStep(RunTaskStep currentStep) {
    // Any step other than null and the two listed here falls through to the IllegalStateException.
    if (currentStep == null) {
      return FileTransformTaskStep.TRANSFORM_INIT;
    } else {
      if (FileTransformTaskStep.TRANSFORM_INIT == currentStep) {
        initTransformFile();
        return FileTransformTaskStep.TRANSFORM_FILE;
      } else if(FileTransformTaskStep.TRANSFORM_FILE == currentStep) {
        startTransformFile();
        return null;
      }
    }
    throw new IllegalStateException("should not reach here");
  }

  private void startTransformFile() {
    onStartTransformFile(this.mSourceFile, this.mGoalFile);
  }

  protected abstract void onStartTransformFile(File sourceFile, File goalFile);

  /**
   * Empty by default, so subclasses that need no preparation can leave it alone.
   */
  protected void onInitTransformFile(File sourceFile, File goalFile) {
  }

  protected void initTransformFile() {
    // A missing source is reported as FileNotExistException through breakTaskByException, before
    // the subclass hook is called.
    if (FileUtils.notExists(this.mSourceFile)) {
      breakTaskByException(new FileNotExistException("source file "
          + this.mSourceFile.getAbsolutePath() + " not exist"));
    }
    onInitTransformFile(this.mSourceFile, this.mGoalFile);
  }

  /**
   * Step markers are compared by identity in runTaskAtStep, and the private constructor limits
   * them to these two.
   */
  public static final class FileTransformTaskStep extends RunTaskStep {
    private FileTransformTaskStep(String flag) {
      super(flag);
    }

    public static final FileTransformTaskStep TRANSFORM_INIT =
        new FileTransformTaskStep("TRANSFORM_INIT");

    public static final FileTransformTaskStep TRANSFORM_FILE =
        new FileTransformTaskStep("TRANSFORM_FILE");
  }

  public static class FileNotExistException extends Exception {
    public FileNotExistException(String message) {
      super(message);
    }
  }
}
