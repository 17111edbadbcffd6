/*
 * Stores text records in a file, one per line, each Base64-encoded without wrapping so that a
 * record containing newlines still fills a single line. A caller opens one side with openWriter or
 * openReader, calls writeLine or readLine, and finally calls close. Read and write calls throw
 * until the matching open has succeeded. Every method is synchronized on the handler, so calls
 * from several threads run one at a time.
 */
package com.miui.cloudbackup.infos.appdata;

import android.text.TextUtils;
import android.util.Base64;

import libcore.io.IoUtils;

import common.FileUtils;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;

public class PersistenceFileHandler {
    private final File file;
    private volatile BufferedReader reader;
    private volatile BufferedWriter writer;

    public static class FileHandleErrorException extends Exception {
        public FileHandleErrorException(String msg) {
            super(msg);
        }
    }

    public PersistenceFileHandler(File file) {
        this.file = file;
    }

    public synchronized void close() {
        // Each stream is detached from its field before closing. isOpen then reports false, and a
        // later readLine or writeLine fails with "not init yet" instead of touching a closed
        // stream.
        BufferedWriter bufferedWriter = this.writer;
        if (bufferedWriter != null) {
            this.writer = null;
            IoUtils.closeQuietly(bufferedWriter);
        }
        BufferedReader bufferedReader = this.reader;
        if (bufferedReader != null) {
            this.reader = null;
            IoUtils.closeQuietly(bufferedReader);
        }
    }

    public synchronized boolean isOpen() {
        return this.writer != null || this.reader != null;
    }

    public synchronized String readLine() throws FileHandleErrorException {
        if (this.reader == null) {
            throw new FileHandleErrorException("reader not init yet");
        }
        try {
            String line = this.reader.readLine();
            // End of file and a blank line both return null, so a blank line ends reading even if
            // records follow it.
            if (TextUtils.isEmpty(line)) {
                return null;
            }
            // Undoes the encoding from writeLine; for example the line "YWJj" decodes to "abc".
            return new String(Base64.decode(line, Base64.NO_WRAP));
        } catch (IOException e) {
            throw new FileHandleErrorException("read error " + e);
        }
    }

    public synchronized void writeLine(String line) throws FileHandleErrorException {
        if (this.writer == null) {
            throw new FileHandleErrorException("writer not init yet");
        }
        try {
            // The writer is flushed after each record, so a failed write is reported here.
            this.writer.write(Base64.encodeToString(line.getBytes(), Base64.NO_WRAP));
            this.writer.newLine();
            this.writer.flush();
        } catch (IOException e) {
            throw new FileHandleErrorException("write error " + e);
        }
    }

    public synchronized void openReader() throws FileHandleErrorException {
        // Reading requires an existing file; nothing is created here.
        if (FileUtils.notExists(this.file)) {
            throw new FileHandleErrorException("file not exist ");
        }
        FileReader fileReader = null;
        BufferedReader bufferedReader = null;
        try {
            try {
                fileReader = new FileReader(this.file);
                bufferedReader = new BufferedReader(fileReader);
                this.reader = bufferedReader;
            } catch (IOException e) {
                throw new FileHandleErrorException("create writer failed " + e);
            }
        } catch (Throwable e) {
            // the opened streams are kept on success and only released when opening failed
            if (bufferedReader == null) {
                if (fileReader != null) {
                    IoUtils.closeQuietly(fileReader);
                }
            } else {
                IoUtils.closeQuietly(bufferedReader);
            }
            throw e;
        }
    }

    public synchronized void openWriter() throws FileHandleErrorException {
        try {
            // Earlier contents are deleted first, so each openWriter starts an empty file, and the
            // parent directory is created if it is missing.
            FileUtils.delete(this.file);
            FileUtils.ensureDir(this.file.getParentFile());
            FileWriter fileWriter = null;
            BufferedWriter bufferedWriter = null;
            try {
                try {
                    fileWriter = new FileWriter(this.file);
                    bufferedWriter = new BufferedWriter(fileWriter);
                    this.writer = bufferedWriter;
                } catch (IOException e) {
                    throw new FileHandleErrorException("create writer failed " + e);
                }
            } catch (Throwable e) {
                // the opened streams are kept on success and only released when opening failed
                if (bufferedWriter == null) {
                    if (fileWriter != null) {
                        IoUtils.closeQuietly(fileWriter);
                    }
                } else {
                    IoUtils.closeQuietly(bufferedWriter);
                }
                throw e;
            }
        } catch (IOException e2) {
            // Only IOExceptions from deleting the file or preparing its directory reach this
            // catch; a failure to open the stream is already a FileHandleErrorException.
            throw new FileHandleErrorException("prepare write failed " + e2);
        }
    }
}
