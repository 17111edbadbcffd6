/*
 * Tests the file helpers used by backup and restore. It covers DirPacker's pack and unzip round
 * trip with FileUtils' prepare, clear, delete and existence checks, and TaskCache's reset and
 * clear of its internal and external directories. It also covers stored app data infos being
 * serialized, parsed back, and mapped by DownloadCacheFiles to cache files named by a part's hash.
 * Every file lives under the Robolectric app's files and cache directories, and the write helper
 * creates parent folders before writing.
 */
package common;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import restorehelper.DownloadCacheFiles;

import backupinfo.BackupFileInfo;

import com.miui.cloudbackup.infos.appdata.AppDataPath;
import com.miui.cloudbackup.infos.appdata.AppDataRegion;
import com.miui.cloudbackup.infos.appdata.AppDataServerStoredInfo;
import com.miui.cloudbackup.infos.appdata.AppStoredInfo;
import com.miui.cloudbackup.infos.appdata.SplitAppDataStoredInfo;

import files.DirPacker;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class FileUtilsTest {
    private final Context context = RuntimeEnvironment.getApplication();

    @Test
    public void folderSurvivesPackAndUnzip() throws IOException {
        File source = new File(context.getFilesDir(), "source");
        write(new File(source, "home.db"), "layout");
        write(new File(source, "icons/com.a.png"), "icon a");
        // The zip's name comes from BackupFileNames for the key home.
        File zip = new File(context.getCacheDir(), BackupFileNames.getFileName("home"));
        DirPacker.pack(source, zip);

        File target = new File(context.getFilesDir(), "target");
        FileUtils.prepareFile(new File(target, "stale"));
        write(new File(target, "stale"), "old");
        // clearDir must empty target but keep the folder itself, so list() returns zero entries
        // rather than null.
        FileUtils.clearDir(target);
        assertEquals(0, target.list().length);

        // unzip must rebuild the icons subfolder. The two entries checked below are home.db and
        // icons.
        DirPacker.unzip(zip, target);
        assertArrayEquals(read(new File(source, "home.db")), read(new File(target, "home.db")));
        assertArrayEquals(read(new File(source, "icons/com.a.png")), read(new File(target, "icons/com.a.png")));
        assertEquals(2, target.list().length);

        // delete removes source along with its icons subfolder.
        FileUtils.delete(source);
        assertTrue(FileUtils.notExists(source));
    }

    @Test
    public void taskCacheResetEmptiesAndClearRemoves() throws IOException {
        TaskCache cache = new TaskCache(context, "obtain");
        // reset creates both region directories, even on first use.
        cache.reset();
        File dir = cache.getDir(AppDataRegion.INTERNAL);
        assertTrue(dir.isDirectory());
        assertTrue(cache.getDir(AppDataRegion.EXTERNAL).isDirectory());

        write(new File(dir, "temp/part"), "data");
        // A second reset empties the directory, nested folders included, but keeps the directory
        // itself.
        cache.reset();
        assertEquals(0, dir.list().length);

        // clear removes both region directories.
        cache.clear();
        assertFalse(dir.exists());
        assertFalse(cache.getDir(AppDataRegion.EXTERNAL).exists());
    }

    @Test
    public void storedInfosReadBackAndFindTheirCacheFiles() throws Exception {
        TaskCache cache = new TaskCache(context, "download");
        cache.reset();
        File part = new File(context.getFilesDir(), "part");
        write(part, "part one");
        // A BackupFileInfo built from a real file. Its size, checked below, is 8, the UTF-8 length
        // of "part one".
        BackupFileInfo partInfo = BackupFileInfo.BackupFileInfoFactory.create(part.getPath());
        // Serialize then parse must give back the split type, its encoded data path and both parts
        // in their order.
        SplitAppDataStoredInfo split = (SplitAppDataStoredInfo) AppDataServerStoredInfo.parse(
                AppDataServerStoredInfo.serialize(new SplitAppDataStoredInfo(
                        AppDataPath.parse("Idatabases/big.db"), Arrays.asList(
                                new SplitAppDataStoredInfo.SplitFileEntry(new BackupFileInfo("a", 1, "aa")),
                                new SplitAppDataStoredInfo.SplitFileEntry(partInfo)))));
        assertEquals("Idatabases/big.db", split.dataInfo.getEncoded());
        // Part index 1 is partInfo, and its cache file is its hash inside the internal directory.
        assertEquals(new File(cache.getDir(AppDataRegion.INTERNAL), partInfo.hash),
                DownloadCacheFiles.getSplitFile(cache, split, 1));

        // An AppStoredInfo holding one tar part also survives the round trip and keeps the size 8.
        AppStoredInfo batch = (AppStoredInfo) AppDataServerStoredInfo.parse(
                AppDataServerStoredInfo.serialize(new AppStoredInfo(partInfo)));
        assertEquals(8, batch.tarInfo.size);
        // Tar files are looked up in the external directory, while split parts are looked up in
        // the internal one.
        assertEquals(new File(cache.getDir(AppDataRegion.EXTERNAL), partInfo.hash),
                DownloadCacheFiles.getTarFile(cache, batch));
    }

    /**
     * Creates the parent folders first, since Files.write does not create them.
     */
    private static void write(File file, String text) throws IOException {
        FileUtils.ensureDir(file.getParentFile());
        Files.write(file.toPath(), text.getBytes(StandardCharsets.UTF_8));
    }

    private static byte[] read(File file) throws IOException {
        return Files.readAllBytes(file.toPath());
    }
}
