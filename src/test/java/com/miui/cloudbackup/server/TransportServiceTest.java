/*
 * Exercises a TransportService round trip against a CloudServer running in a folder under target.
 * The test points the client at the server through the cloudbackup.server system property and adds
 * the account to the AccountManager shadow. It initialises Request, CloudBackupManager and
 * TransportService before the first transfer. One file under the metadatas directory is then
 * checked missing, uploaded, listed, downloaded, replaced in place and batch-deleted. Each step is
 * judged by its ErrorCode and by the bytes read back. TaskFileInfo carries the account, local
 * file, remote path and FileStat for every call.
 */
package com.miui.cloudbackup.server;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Application;

import cloudserver.CloudServer;

import com.miui.cloudbackup.IBackupRestoreTransport;
import com.miui.cloudbackup.manager.CloudBackupManager;
import com.miui.cloudbackup.network.ErrorCode;
import com.miui.cloudbackup.network.FileStat;
import com.miui.cloudbackup.network.TransportService;
import com.miui.cloudbackup.task.TaskFileInfo;
import com.xiaomi.micloudsdk.request.Request;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The older file transfer through TransportService against the cloud server stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class TransportServiceTest {
    /**
     * The remote directory that holds the file. getFileInfo looks a name up in it, while uploads
     * use the full path DIR/dev.md.
     */
    private static final String DIR = "/app_backup/metadatas";

    private final Application app = RuntimeEnvironment.getApplication();
    private final Account account = new Account("10001", "com.xiaomi");
    /**
     * nanoTime gives each run its own folder under target.
     */
    private final File work = new File("target/transport-test-" + System.nanoTime());
    private CloudServer server;

    @After
    public void stopServer() {
        server.stop();
    }

    @Test
    public void uploadsListsDownloadsReplacesAndBatchDeletesAFile() throws Exception {
        server = CloudServer.start(new File(work, "server"));
        System.setProperty("cloudbackup.server", server.baseUrl());
        shadowOf(AccountManager.get(app)).addAccount(account);
        Request.init(app);
        CloudBackupManager.init(app, account);
        TransportService ts = TransportService.init();

        // Before any upload, the lookup by name reports REMOTE_FILE_NON_EXIST.
        TaskFileInfo info = task(null, DIR, new FileStat("dev.md", null));
        assertEquals(ErrorCode.REMOTE_FILE_NON_EXIST, ts.getFileInfo(info));

        // 5 MiB plus 3 bytes, 5,242,883 in all, so the size is not a round number. Seed 7 makes
        // the content the same on every run.
        byte[] first = new byte[5 * 1024 * 1024 + 3];
        new java.util.Random(7).nextBytes(first);
        TaskFileInfo upload = task(write("up.md", first), DIR + "/dev.md", new FileStat("dev.md", null));
        assertEquals(ErrorCode.OK, ts.backupData(upload));
        // The upload fills in the FileStat's server id, which the later steps use to download,
        // replace and delete.
        String id = upload.getFileStat().id;

        List<FileStat> listed = new ArrayList<>();
        // listDir appends the entries it finds to the given list.
        assertEquals(ErrorCode.OK, ts.listDir(account, DIR, listed));
        assertEquals(1, listed.size());
        assertEquals("dev.md", listed.get(0).name);
        assertEquals(id, listed.get(0).id);
        assertEquals(first.length, listed.get(0).size);

        // The download by id must return the upload byte for byte.
        assertArrayEquals(first, download(ts, id));

        // A replace first looks the file up, which fills in the version it replaces.
        info = task(null, DIR, new FileStat("dev.md", null));
        assertEquals(ErrorCode.OK, ts.getFileInfo(info));
        byte[] second = "second version".getBytes(StandardCharsets.UTF_8);
        info.setFile(write("up.md", second));
        info.setRemoteFilePath(DIR + "/dev.md");
        // Replace keeps the same id, so a download by the old id gets the new bytes.
        assertEquals(ErrorCode.OK, ts.replace(info));
        assertEquals(id, info.getFileStat().id);
        assertArrayEquals(second, download(ts, id));

        // batchRemove takes ids, not names. Afterwards, both the listing and the lookup by name
        // find nothing.
        assertEquals(ErrorCode.OK, ts.batchRemove(account, Collections.singletonList(id)));
        listed.clear();
        assertEquals(ErrorCode.OK, ts.listDir(account, DIR, listed));
        assertTrue(listed.isEmpty());
        assertEquals(ErrorCode.REMOTE_FILE_NON_EXIST, ts.getFileInfo(task(null, DIR, new FileStat("dev.md", null))));
    }

    /**
     * Downloads by id only: the FileStat has no name and the task has no remote path. The bytes
     * land in a new file under work.
     */
    private byte[] download(TransportService ts, String id) throws Exception {
        File file = new File(work, "down-" + System.nanoTime());
        assertEquals(ErrorCode.OK, ts.restoreData(task(file, null, new FileStat(null, id))));
        return Files.readAllBytes(file.toPath());
    }

    /**
     * Files.write truncates an existing file, so up.md can be reused for both versions.
     */
    private File write(String name, byte[] content) throws Exception {
        File file = new File(work, name);
        Files.write(file.toPath(), content);
        return file;
    }

    /**
     * Builds a TaskFileInfo whose callback ignores progress and file-id reports, so results come
     * only from the returned ErrorCode and the FileStat.
     */
    private TaskFileInfo task(File file, String remotePath, FileStat stat) {
        TaskFileInfo task = new TaskFileInfo();
        task.setAccount(account);
        task.setFile(file);
        task.setRemoteFilePath(remotePath);
        task.setFileStat(stat);
        task.setCallback(new IBackupRestoreTransport.Callback() {
            @Override
            public void onDataSended(long size, long startTime) {
            }

            @Override
            public void onDataReceived(long size, long startTime) {
            }

            @Override
            public void OnFeedBackupFileID(String newBackupFileID) {
            }
        });
        return task;
    }
}
