/*
 * Moves a source file to a goal path by renaming it, as the transform step of a file-transform
 * task. During init the goal file is prepared through FileUtils.prepareFile, and during the
 * transform step the file is renamed; a failure in either step goes to breakTaskByException.
 */
package com.miui.cloudbackup.task;

import logging.Logger;
import common.FileUtils;

import java.io.File;
import java.io.IOException;

public class FileRenameTask extends FileTransformTask {
  public FileRenameTask(TaskContext taskContext, File sourceFile, File goalFile) {
    super(taskContext, sourceFile, goalFile);
  }

  @Override
  protected void onStartTransformFile(File sourceFile, File goalFile) {
    Logger.info(
        "rename file "
            + sourceFile.getAbsolutePath()
            + " to "
            + goalFile.getAbsolutePath());
    // File.renameTo reports failure only by returning false, so the failure is wrapped in an
    // IOException naming both paths.
    if (!sourceFile.renameTo(goalFile)) {
      CloudBackupTask.breakTaskByException(
          new IOException(
              "failed to rename file "
                  + sourceFile.getAbsolutePath()
                  + " to "
                  + goalFile.getAbsolutePath()));
    }
  }

  @Override
  protected void onInitTransformFile(File sourceFile, File goalFile) {
    super.onInitTransformFile(sourceFile, goalFile);
    try {
      FileUtils.prepareFile(goalFile);
    } catch (IOException e) {
      CloudBackupTask.breakTaskByException(e);
    }
  }
}
