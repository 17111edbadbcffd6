/*
 * Runs app data through a full backup session and a restore as if on another device of the
 * account, then compares every restored file byte for byte with a snapshot taken before the
 * backup. A second test hand-builds a batch tar that ends early, puts it where the download cache
 * expects it and runs the transfer task on it directly. Both tests share a NetworkTaskContext that
 * is rebuilt before each test.
 */
package com.miui.cloudbackup.backup;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.os.Handler;
import android.os.Looper;

import restorehelper.DownloadCacheFiles;

import backupinfo.BackupFileInfo;

import com.miui.cloudbackup.Host;
import com.miui.cloudbackup.infos.appdata.AppStoredInfo;
import com.miui.cloudbackup.server.transport.CloudBackupNetwork;
import com.miui.cloudbackup.task.CloudBackupRunOnNetworkTask.NetworkTaskContext;
import com.miui.cloudbackup.task.CloudBackupTask;
import com.miui.cloudbackup.task.restore.TransferAppDataTask;
import com.miui.cloudbackup.task.restore.TransferBatchAppDataTask;

import common.BackupSuccessRecorder;
import common.FileUtils;
import common.TaskCache;

import core.LauncherProgressProvider;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;
import java.util.TreeMap;
import java.util.stream.Stream;

import org.apache.commons.compress.archivers.tar.TarArchiveEntry;
import org.apache.commons.compress.archivers.tar.TarArchiveOutputStream;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import session.AutoBackupSession;

import protocol.RestoreParams;

/**
 * WeChat's data in the newer backup (scan, single file and batch tar, upload) and the restore that brings it back.
 * The large file has 3 MiB; -Dappdata.large=1572864001 (over 1500 MiB) takes the split path (parts of 1 GiB).
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {Host.DeviceStorage.class, Host.HeldSession.class})
public class AppDataBackupTest extends BackupTestBase {
    private static final String WECHAT = "com.tencent.mm";
    private final Account account = new Account(USER, "com.xiaomi");
    // Rebuilt by setUpContext for every test, with a handler on the main looper and any available
    // network.
    private NetworkTaskContext context;

    @Before
    public void setUpContext() {
        context = new NetworkTaskContext(app, account, new Handler(Looper.getMainLooper()),
                CloudBackupNetwork.createAnyNetwork(app));
    }

    @Test
    public void sessionBacksUpWeChatDataThatTheRestoreBringsBackByteForByte() throws Exception {
        Host.installSettings(app);
        Host.installApp(app, WECHAT, "WeChat", "wechat apk", 0);
        // Long.getLong reads the system property appdata.large; without it the size is 3L << 20 =
        // 3,145,728 bytes.
        File data = Host.appData(app, WECHAT, Long.getLong("appdata.large", 3L << 20));
        // The snapshot is taken before the session runs, so it is the reference the restored files
        // must match.
        Map<String, byte[]> backedUp = contents(data);
        BackupSuccessRecorder.setAppDataBackupEnabled(app, account, true);
        AutoBackupSession session = LauncherProgressProvider.startBackup(app, account, false, false, -1);
        session.start(app, () -> { });
        // The session runs asynchronously; the test polls for status DONE for up to 1800000.
        assertTrue(Host.runUntil(app, () -> session.getStatus() == AutoBackupSession.Status.DONE, 1800000));
        assertTrue(BackupSuccessRecorder.hasBackupSuccessRecord(app, account));

        // Another device of the account: no WeChat, no data folder.
        shadowOf(app.getPackageManager()).removePackage(WECHAT);
        // The data folder is deleted so the restore has to recreate every file from the server
        // copy.
        FileUtils.delete(data);
        // The server keeps one folder per device under users/<USER>/backups; with one device
        // backed up, the first file of the first entry is read as JSON for its deviceId.
        File[] devices = new File(serverDir, "users/" + USER + "/backups").listFiles();
        String deviceId = new JSONObject(new String(Files.readAllBytes(devices[0].listFiles()[0].toPath())))
                .getString("deviceId");
        LauncherProgressProvider.startRestore(app, account, deviceId, false, false, new RestoreParams(6, null), 0, false);
        // The restore counts as finished once the launcher provider reports no current state.
        assertTrue(Host.runUntil(app, () -> LauncherProgressProvider.getCurrentState() == null, 1800000));

        // getPackageInfo throws for a missing package, so this passes only if the restore
        // reinstalled the app.
        assertTrue(app.getPackageManager().getPackageInfo(WECHAT, 0) != null);
        Map<String, byte[]> restored = contents(data);
        // The restore's mark of a prepared folder stays beside the data.
        assertTrue(restored.remove(".restore") != null);
        // Equal key sets rule out missing or extra files before each file's bytes are compared.
        assertEquals(backedUp.keySet(), restored.keySet());
        for (String path : backedUp.keySet()) {
            assertArrayEquals(path, backedUp.get(path), restored.get(path));
        }
    }

    @Test
    public void truncatedBatchTarFailsItsTransfer() throws Exception {
        // The tar holds a single 10000-byte entry written in full.
        File tar = new File(app.getCacheDir(), "batch.tar");
        try (TarArchiveOutputStream out = new TarArchiveOutputStream(new FileOutputStream(tar))) {
            TarArchiveEntry entry = new TarArchiveEntry("Ifiles/big.dat");
            entry.setSize(10000);
            out.putArchiveEntry(entry);
            out.write(new byte[10000]);
            out.closeArchiveEntry();
        }
        try (RandomAccessFile file = new RandomAccessFile(tar, "rw")) {
            // A tar entry header takes 512 bytes, so the file keeps the header and only 2000 of
            // the 10000 content bytes.
            file.setLength(512 + 2000);
        }
        TaskCache downloads = new TaskCache(app, "downloads");
        AppStoredInfo info = new AppStoredInfo(BackupFileInfo.BackupFileInfoFactory.create(tar.getPath()));
        // Moving the tar to the path DownloadCacheFiles gives for this info lets the transfer find
        // it as already downloaded, with no network fetch.
        File cached = DownloadCacheFiles.getTarFile(downloads, info);
        cached.getParentFile().mkdirs();
        assertTrue(tar.renameTo(cached));

        // The factory picks the task type from the info; the next line checks it chose the batch
        // variant.
        TransferAppDataTask transfer = run(TransferAppDataTask.Factory.create(context, WECHAT, info,
                new TaskCache(app, "transfer"), downloads));
        assertTrue(transfer instanceof TransferBatchAppDataTask);
        assertTrue(transfer.getStopInfo().isFailed());
        // The read that runs past the cut end surfaces as an IOException wrapped in the stop
        // info's error.
        assertTrue(transfer.getStopInfo().error.getCause() instanceof IOException);
        // No partial big.dat may be left in the app's files folder after the failed transfer.
        assertFalse(new File(data(WECHAT), "files/big.dat").exists());
    }

    // Runs the task on the calling thread and returns it so its stop info can be inspected.
    private static <T extends CloudBackupTask> T run(T task) {
        task.run();
        return task;
    }

    private File data(String pkg) throws IOException {
        return com.miui.cloudbackup.infos.appdata.AppDataRegion.INTERNAL.resolveDir(app, pkg);
    }

    /** Each file under the folder by its relative path. */
    private static Map<String, byte[]> contents(File dir) throws IOException {
        // A missing folder yields an empty map; TreeMap keeps paths sorted, which makes failure
        // messages stable.
        Map<String, byte[]> contents = new TreeMap<>();
        if (!dir.exists()) {
            return contents;
        }
        try (Stream<Path> files = Files.walk(dir.toPath())) {
            // Only regular files are read, so empty directories do not show up in the comparison.
            for (Path file : (Iterable<Path>) files.filter(Files::isRegularFile)::iterator) {
                // Keys are relative to the folder, so the same file gets the same key before and
                // after the restore.
                contents.put(dir.toPath().relativize(file).toString(), Files.readAllBytes(file));
            }
        }
        return contents;
    }
}
