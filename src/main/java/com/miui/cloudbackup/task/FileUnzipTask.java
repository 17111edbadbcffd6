/*
 * Extracts a source archive into a goal location with DirPacker.unzip, as the transform step of a
 * file-transform task. It adds no init work beyond the base source check.
 */
package com.miui.cloudbackup.task;

import files.DirPacker;
import logging.Logger;

import java.io.File;
import java.io.IOException;

public class FileUnzipTask extends FileTransformTask {
  public FileUnzipTask(TaskContext taskContext, File sourceFile, File goalFile) {
    super(taskContext, sourceFile, goalFile);
  }

  @Override
  protected void onStartTransformFile(File sourceFile, File goalFile) {
    try {
      Logger.info(
          "unzip file "
              + sourceFile.getAbsolutePath()
              + " to "
              + goalFile.getAbsolutePath());
      // An IOException from extraction goes to breakTaskByException, because the hook declares no
      // checked exceptions.
      DirPacker.unzip(sourceFile, goalFile);
    } catch (IOException e) {
      CloudBackupTask.breakTaskByException(e);
    }
  }
}
