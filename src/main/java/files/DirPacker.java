/*
 * Turns a directory tree into one zip file and back. pack walks the tree recursively and writes
 * one entry per regular file. unzip recreates the files under a target directory, creating parent
 * dirs as needed. No entries are written for directories themselves, so empty directories are not
 * kept.
 */
package files;

import android.os.FileUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

/**
 * Packs a directory into a zip and unzips it back. Entry names are paths relative to the
 * directory.
 */
public final class DirPacker {
    private DirPacker() {
    }

    public static void pack(File dir, File zipFile) throws IOException {
        try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zipFile))) {
            packDir(out, dir, "");
        }
    }

    private static void packDir(ZipOutputStream out, File dir, String prefix) throws IOException {
        File[] files = dir.listFiles();
        // listFiles returns null when dir cannot be listed; this aborts the pack rather than
        // producing a zip that lacks a subtree.
        if (files == null) {
            throw new IOException("list dir failed: " + dir);
        }
        for (File file : files) {
            if (file.isDirectory()) {
                // Each subdirectory adds its name and "/" to the prefix, so file b.txt inside a
                // becomes entry "a/b.txt".
                packDir(out, file, prefix + file.getName() + "/");
                continue;
            }
            out.putNextEntry(new ZipEntry(prefix + file.getName()));
            try (InputStream in = new FileInputStream(file)) {
                FileUtils.copy(in, out);
            }
            out.closeEntry();
        }
    }

    /**
     * An entry that would land outside dir fails the whole unzip.
     */
    public static void unzip(File zipFile, File dir) throws IOException {
        // The trailing separator keeps a sibling such as /x/dir2 from passing the prefix check for
        // /x/dir.
        String dirPath = dir.getCanonicalPath() + File.separator;
        try (ZipInputStream in = new ZipInputStream(new FileInputStream(zipFile))) {
            ZipEntry entry;
            while ((entry = in.getNextEntry()) != null) {
                File target = new File(dir, entry.getName());
                if (!target.getCanonicalPath().startsWith(dirPath)) {
                    throw new IOException("zip entry outside dir: " + entry.getName());
                }
                if (entry.isDirectory()) {
                    target.mkdirs();
                    continue;
                }
                // A file's entry may come before its directory's entry, or with none at all, so
                // parents are created here.
                target.getParentFile().mkdirs();
                try (OutputStream out = new FileOutputStream(target)) {
                    // Copies only the current entry, since ZipInputStream reports end of stream at
                    // the end of each entry.
                    FileUtils.copy(in, out);
                }
            }
        }
    }
}
