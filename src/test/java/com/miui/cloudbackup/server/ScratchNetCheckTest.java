package com.miui.cloudbackup.server;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Application;

import cn.kuaipan.android.kss.KssMaster;
import cloudserver.CloudServer;
import com.xiaomi.micloudsdk.exception.CloudServerException;
import com.xiaomi.micloudsdk.kuaipan.MiCloudFileMasterRef;
import com.xiaomi.micloudsdk.kuaipan.MiCloudRequestorRef;
import com.xiaomi.micloudsdk.request.Request;
import com.xiaomi.opensdk.file.model.*;

import java.io.File;
import java.nio.file.Files;
import java.util.*;

import miui.cloud.net.*;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class ScratchNetCheckTest {
    static class Item implements KssMaster.IRemote {
        String id, parent, name, ver;
        public String getIdentity() { return name; }
    }
    static final String B = "http://sfsapi.micloud.xiaomi.net/mic/sfs/v2/user/ns/applist/";
    static class Req extends MiCloudRequestorRef<Item> {
        boolean replace;
        Req(Application a, boolean r) { super(a); replace = r; }
        protected String getRequestUploadURL(Item i, RequestUploadParameter p) { return replace ? B + "id/" + i.id + "/replace" : B + "file"; }
        protected Map<String, String> getRequestUploadParams(Item i, RequestUploadParameter p) throws org.json.JSONException {
            Map<String, String> m = new HashMap<>(); m.put("parent_id", i.parent); m.put("name", i.name); m.put("sha1", p.getFileSHA1());
            if (replace) m.put("base_ver", i.ver); else m.put("mutable", "true"); m.put("data", p.toJsonObject().toString()); return m; }
        protected Item handleRequestUploadResultJson(Item i, JSONObject r) { System.out.println("RU " + r); JSONObject d = r.optJSONObject("data"); if (d.has("upload_id")) return null; i.id = d.optJSONObject("info").optString("id"); return i; }
        protected String getCommitUploadURL(Item i, CommitParameter p) { return B + "file/storage"; }
        protected Map<String, String> getCommitUploadParams(Item i, CommitParameter p) throws org.json.JSONException { Map<String, String> m = new HashMap<>(); m.put("upload_id", p.getUploadId()); m.put("data", p.toJsonObject().toString()); return m; }
        protected Item handleCommitUploadResult(Item i, JSONObject r) { System.out.println("CU " + r); i.id = r.optJSONObject("data").optJSONObject("info").optString("id"); return i; }
        protected String getRequestDownloadURL(Item i) { return B + "file/" + i.id + "/storage"; }
        protected Map<String, String> getRequestDownloadParams(Item i) { Map<String, String> m = new HashMap<>(); m.put("extra", null); m.put("fileId", i.id); return m; }
        protected boolean handleRequestDownloadResultJson(Item i, JSONObject r) { System.out.println("RD " + r); return r.optInt("code") == 0; }
    }

    @Test
    public void roundTrip() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        CloudServer server = CloudServer.start(new File("target/scratch-net-" + System.nanoTime()));
        System.setProperty("cloudbackup.server", server.baseUrl());
        Request.init(app);
        try {
            Request.securePost(B + "info", Collections.singletonMap("path", "/a"));
            fail("expected 401");
        } catch (CloudServerException e) { assertEquals(401, e.getStatusCode()); }
        shadowOf(AccountManager.get(app)).addAccount(new Account("u1", "com.xiaomi"));
        System.out.println(Request.securePost(B + "info", Collections.singletonMap("path", "/a/b")));
        Map<String, String> p = new HashMap<>(); p.put("path", "/a/b"); p.put("recursive", "true");
        JSONObject dir = new JSONObject(Request.securePost(B + "dir", p));
        System.out.println(dir);
        String dirId = dir.getJSONObject("data").getJSONObject("info").getString("id");
        File f = new File("target/scratch-up.bin"); byte[] data = new byte[5 * 1024 * 1024 + 7]; new Random(1).nextBytes(data); Files.write(f.toPath(), data);
        Item it = new Item(); it.parent = dirId; it.name = "x.bin";
        List<String> prog = new ArrayList<>();
        MiCloudFileListener l = new MiCloudFileListener() { public void onDataSended(long a, long b) { prog.add(a + "/" + b); } public void onDataReceived(long a, long b) { prog.add("r" + a + "/" + b); } };
        new MiCloudFileMasterRef<>(app, new Req(app, false)).upload(it, f, l);
        System.out.println("id " + it.id + " progress " + prog.size() + " last " + prog.get(prog.size() - 1));
        System.out.println(Request.secureGet(B + "dir/" + dirId + "/list", Collections.singletonMap("priority", "idle")));
        File out = new File("target/scratch-down.bin");
        new MiCloudFileMasterRef<>(app, new Req(app, false)).download(it, out, l);
        assertArrayEquals(data, Files.readAllBytes(out.toPath()));
        // instant upload of same content, other name
        Item it2 = new Item(); it2.parent = dirId; it2.name = "y.bin";
        new MiCloudFileMasterRef<>(app, new Req(app, false)).upload(it2, f, l);
        // replace
        Files.write(f.toPath(), "hello".getBytes());
        it.ver = "1";
        new MiCloudFileMasterRef<>(app, new Req(app, true)).upload(it, f, l);
        System.out.println(Request.securePost(B + "info", Collections.singletonMap("path", "/a/b/x.bin")));
        System.out.println(Request.secureGet(B + "quota", Collections.singletonMap("skip_cache", "true")));
        Map<String, String> del = new HashMap<>(); del.put("file_ids", it.id + "," + it2.id); del.put("permanent", "true");
        System.out.println(Request.securePost(B + "file/batchdelete", del));
        System.out.println(Request.secureGet(B + "dir/" + dirId + "/list", null));
        System.out.println(Request.secureGet(B + "quota", null));
        XHttpClient c = new XHttpClient();
        c.setDataProcessorFactor(new XHttpClient.DataProcessorFactor() {
            public XHttpClient.ISendDataProcessor getSendDataProcessor(String e, Object d) { return new XUrlencodedProcessor(e); }
            public XHttpClient.IReceiveDataProcessor getReceiveDataProcessor(Map<String, List<String>> h, java.io.InputStream d) { return new XJSONProcessor("utf-8"); }
        });
        XHttpClient.HttpResponse r = c.syncGet("http://findapi.micloud.xiaomi.net/mic/find/v3/anonymous/time?ckey=abc");
        System.out.println("time " + r.stateCode + " " + r.content + " " + r.error);
        c.h(new XHttpClient.b_2() { public XHttpClient.e_2 a(Map h, java.io.InputStream in) { return new d_2("utf-8"); } public XHttpClient.g_2 b(String u, Object d) { return new g_2("utf-8"); } });
        XHttpClient.d_2 d = c.k("http://sfsapi.micloud.xiaomi.net/nope", new HashMap<>());
        System.out.println("k " + d.b + " " + d.g + " " + d.a);
        server.stop();
    }
}
