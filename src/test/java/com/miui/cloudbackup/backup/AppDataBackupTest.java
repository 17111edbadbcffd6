package com.miui.cloudbackup.backup;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.os.Handler;
import android.os.Looper;

import b1.DownloadCacheFiles;

import backupinfo.BackupFileInfo;

import com.miui.cloudbackup.Host;
import com.miui.cloudbackup.infos.appdata.AppDataServerStoredInfo;
import com.miui.cloudbackup.infos.appdata.AppDataStoredInfo;
import com.miui.cloudbackup.infos.appdata.AppStoredInfo;
import com.miui.cloudbackup.infos.appdata.PersistenceFileHandler;
import com.miui.cloudbackup.infos.appdata.SplitAppDataStoredInfo;
import com.miui.cloudbackup.server.transport.CloudBackupNetwork;
import com.miui.cloudbackup.task.CloudBackupRunOnNetworkTask.NetworkTaskContext;
import com.miui.cloudbackup.task.CloudBackupTask;
import com.miui.cloudbackup.task.DataDispatchTask;
import com.miui.cloudbackup.task.restore.DownloadAppDataTask;
import com.miui.cloudbackup.task.restore.RestoreAppDataPrepareTask;
import com.miui.cloudbackup.task.restore.TransferAppDataPrepareTask;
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
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.function.Consumer;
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

/**
 * WeChat's data in the newer backup (scan, single file and batch tar, upload) and the restore steps that bring it
 * back. The large file has 3 MiB; -Dappdata.large=1572864001 (over 1500 MiB) takes the split path (parts of 1 GiB).
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {Host.DeviceStorage.class, Host.HeldSession.class})
public class AppDataBackupTest extends BackupTestBase {
    private static final String WECHAT = "com.tencent.mm";
    private final Account account = new Account(USER, "com.xiaomi");
    private NetworkTaskContext context;

    @Before
    public void setUpContext() {
        context = new NetworkTaskContext(app, account, new Handler(Looper.getMainLooper()),
                CloudBackupNetwork.createAnyNetwork(app));
    }

    @Test
    public void sessionBacksUpWeChatDataThatTheRestoreStepsBringBackByteForByte() throws Exception {
        Host.installSettings(app);
        String apkId = BackupFileInfo.BackupFileInfoFactory.create(
                Host.installApp(app, WECHAT, "WeChat", "wechat apk", 0).getPath()).hash;
        File data = Host.appData(app, WECHAT, Long.getLong("appdata.large", 3L << 20));
        Map<String, byte[]> backedUp = contents(data);
        BackupSuccessRecorder.setAppDataBackupEnabled(app, account, true);
        AutoBackupSession session = LauncherProgressProvider.startBackup(app, account, false, false, -1);
        session.start(app, () -> { });
        assertTrue(Host.runUntil(app, () -> session.getStatus() == AutoBackupSession.Status.DONE, 1800000));
        assertTrue(BackupSuccessRecorder.hasBackupSuccessRecord(app, account));

        // Another device of the account: no WeChat, no data folder.
        shadowOf(app.getPackageManager()).removePackage(WECHAT);
        FileUtils.delete(data);
        File[] devices = new File(serverDir, "users/" + USER + "/backups").listFiles();
        JSONObject backup = new JSONObject(new String(Files.readAllBytes(devices[0].listFiles()[0].toPath())));
        String deviceId = backup.getString("deviceId");
        long backupId = backup.getLong("workingId");
        Throwable[] failure = new Throwable[1];
        Thread restore = new Thread(() -> {
            try {
                restore(deviceId, backupId, apkId);
            } catch (Throwable e) {
                failure[0] = e;
            }
        });
        restore.start();
        assertTrue(Host.runUntil(app, () -> !restore.isAlive(), 1800000));
        if (failure[0] != null) {
            throw new AssertionError(failure[0]);
        }

        assertTrue(app.getPackageManager().getPackageInfo(WECHAT, 0) != null);
        Map<String, byte[]> restored = contents(data);
        // The restore's mark of a prepared folder stays beside the data.
        assertTrue(restored.remove(".restore") != null);
        assertEquals(backedUp.keySet(), restored.keySet());
        for (String path : backedUp.keySet()) {
            assertArrayEquals(path, backedUp.get(path), restored.get(path));
        }
    }

    @Test
    public void truncatedBatchTarFailsItsTransfer() throws Exception {
        File tar = new File(app.getCacheDir(), "batch.tar");
        try (TarArchiveOutputStream out = new TarArchiveOutputStream(new FileOutputStream(tar))) {
            TarArchiveEntry entry = new TarArchiveEntry("Ifiles/big.dat");
            entry.setSize(10000);
            out.putArchiveEntry(entry);
            out.write(new byte[10000]);
            out.closeArchiveEntry();
        }
        try (RandomAccessFile file = new RandomAccessFile(tar, "rw")) {
            file.setLength(512 + 2000);
        }
        TaskCache downloads = new TaskCache(app, "downloads");
        AppStoredInfo info = new AppStoredInfo(BackupFileInfo.BackupFileInfoFactory.create(tar.getPath()));
        File cached = DownloadCacheFiles.getTarFile(downloads, info);
        cached.getParentFile().mkdirs();
        assertTrue(tar.renameTo(cached));

        TransferAppDataTask transfer = run(TransferAppDataTask.Factory.create(context, WECHAT, info,
                new TaskCache(app, "transfer"), downloads));
        assertTrue(transfer instanceof TransferBatchAppDataTask);
        assertTrue(transfer.getStopInfo().isFailed());
        assertTrue(transfer.getStopInfo().error.getCause() instanceof IOException);
        assertFalse(new File(data(WECHAT), "files/big.dat").exists());
    }

    /**
     * As the restore runs them: the APK, the stored infos of the app's data and their files, then the APK
     * installed, its data folders prepared and each stored info transferred into them.
     */
    private void restore(String deviceId, long backupId, String apkId) {
        PersistenceFileHandler storedInfos = new PersistenceFileHandler(new File(app.getCacheDir(), "stored_infos"));
        TaskCache baseCache = new TaskCache(app, "base_dir");
        TaskCache downloads = new TaskCache(app, "downloads");
        File apk = new File(app.getCacheDir(), "wechat.apk");
        assertTrue(run(new DownloadAppDataTask(context, deviceId, backupId, apkId, apk, 10, false)).isSuccessed());
        drain(new RestoreAppDataPrepareTask(context, WECHAT, deviceId, backupId, false, storedInfos), info -> {
            List<File> files = new ArrayList<>();
            List<BackupFileInfo> fileInfos = new ArrayList<>();
            if (info instanceof AppDataStoredInfo) {
                files.add(DownloadCacheFiles.getDownloadFile(downloads, (AppDataStoredInfo) info));
                fileInfos.add(((AppDataStoredInfo) info).fileInfo);
            } else if (info instanceof AppStoredInfo) {
                files.add(DownloadCacheFiles.getTarFile(downloads, (AppStoredInfo) info));
                fileInfos.add(((AppStoredInfo) info).tarInfo);
            } else {
                SplitAppDataStoredInfo split = (SplitAppDataStoredInfo) info;
                for (int i = 0; i < split.entries.size(); i++) {
                    files.add(DownloadCacheFiles.getSplitFile(downloads, split, i));
                    fileInfos.add(split.entries.get(i).fileInfo);
                }
            }
            for (int i = 0; i < files.size(); i++) {
                assertTrue(run(new DownloadAppDataTask(context, deviceId, backupId, fileInfos.get(i).hash, files.get(i),
                        fileInfos.get(i).size, false)).isSuccessed());
            }
        });
        drain(new TransferAppDataPrepareTask(context, WECHAT, apk, baseCache, false, storedInfos),
                info -> assertTrue(run(TransferAppDataTask.Factory.create(context, WECHAT, info, baseCache, downloads))
                        .isSuccessed()));
    }

    /** Runs the task on its own thread and hands each stored info it dispatches to the consumer here. */
    private static <T extends CloudBackupTask & DataDispatchTask<AppDataServerStoredInfo>> void drain(T task,
            Consumer<AppDataServerStoredInfo> consumer) {
        Thread thread = new Thread(task);
        thread.start();
        while (thread.isAlive() || task.hasNextData()) {
            AppDataServerStoredInfo info = task.pollDataOrNull();
            if (info != null) {
                consumer.accept(info);
            }
        }
        assertTrue(String.valueOf(task.getStopInfo()), task.isSuccessed());
    }

    private static <T extends CloudBackupTask> T run(T task) {
        task.run();
        return task;
    }

    private File data(String pkg) throws IOException {
        return com.miui.cloudbackup.infos.appdata.AppDataRegion.INTERNAL.resolveDir(app, pkg);
    }

    /** Each file under the folder by its relative path. */
    private static Map<String, byte[]> contents(File dir) throws IOException {
        Map<String, byte[]> contents = new TreeMap<>();
        if (!dir.exists()) {
            return contents;
        }
        try (Stream<Path> files = Files.walk(dir.toPath())) {
            for (Path file : (Iterable<Path>) files.filter(Files::isRegularFile)::iterator) {
                contents.put(dir.toPath().relativize(file).toString(), Files.readAllBytes(file));
            }
        }
        return contents;
    }
}
