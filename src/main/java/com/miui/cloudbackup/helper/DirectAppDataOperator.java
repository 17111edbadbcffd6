package com.miui.cloudbackup.helper;

import android.content.Context;

import backupinfo.BackupFileInfo;

import common.FileUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.attribute.PosixFilePermission;
import java.util.EnumSet;
import java.util.Set;

import scan.DirScanInfo;
import scan.FileScanInfo;
import scan.ScanInfo;

/**
 * Lists, reads and copies app data by path in the file system. A path that cannot be read or
 * written gives no result (the callers skip that file); a copy that breaks off fails.
 */
public class DirectAppDataOperator implements AppDataOperator {
    private static final PosixFilePermission[] MODE_BITS = {
            PosixFilePermission.OTHERS_EXECUTE, PosixFilePermission.OTHERS_WRITE, PosixFilePermission.OTHERS_READ,
            PosixFilePermission.GROUP_EXECUTE, PosixFilePermission.GROUP_WRITE, PosixFilePermission.GROUP_READ,
            PosixFilePermission.OWNER_EXECUTE, PosixFilePermission.OWNER_WRITE, PosixFilePermission.OWNER_READ};

    @Override
    public String[] listAppFiles(Context context, String dirPath) throws OperateNoResultException {
        String[] names = new File(dirPath).list();
        if (names == null) {
            throw new OperateNoResultException("can not list " + dirPath);
        }
        return names;
    }

    @Override
    public ScanInfo queryAppInfo(Context context, String path) throws OperateNoResultException {
        File file = new File(path);
        if (file.isDirectory()) {
            return new DirScanInfo();
        }
        try {
            return new FileScanInfo(BackupFileInfo.BackupFileInfoFactory.create(path));
        } catch (IOException e) {
            throw new OperateNoResultException(e);
        }
    }

    /**
     * Copies the file at sourcePath to targetName under targetDir, replacing what is there, with the
     * permission bits of mode. With checkSource, a source whose size or time changed during the copy
     * gives FileChangedException. The owner stays this process: ownerPackage is not applied.
     */
    @Override
    public void copyAppData(Context context, String sourcePath, String targetDir, String targetName,
            String ownerPackage, int mode, boolean checkSource)
            throws OperateFailedException, InterruptedException, FileChangedException, OperateNoResultException {
        File source = new File(sourcePath);
        File target = new File(targetDir, targetName);
        long length = source.length();
        long modified = source.lastModified();
        try (InputStream in = new FileInputStream(source)) {
            FileUtils.delete(target);
            FileUtils.ensureDir(target.getParentFile());
            try (OutputStream out = new FileOutputStream(target)) {
                byte[] buffer = new byte[64 * 1024];
                for (int n; (n = in.read(buffer)) > 0; ) {
                    if (Thread.interrupted()) {
                        throw new InterruptedException("copy of " + sourcePath + " canceled");
                    }
                    out.write(buffer, 0, n);
                }
            }
            Set<PosixFilePermission> permissions = EnumSet.noneOf(PosixFilePermission.class);
            for (int bit = 0; bit < MODE_BITS.length; bit++) {
                if ((mode & (1 << bit)) != 0) {
                    permissions.add(MODE_BITS[bit]);
                }
            }
            Files.setPosixFilePermissions(target.toPath(), permissions);
        } catch (FileNotFoundException e) {
            throw new OperateNoResultException(e);
        } catch (IOException e) {
            throw new OperateFailedException(e);
        }
        if (checkSource && (source.length() != length || source.lastModified() != modified)) {
            throw new FileChangedException(sourcePath + " changed while copied");
        }
    }
}
