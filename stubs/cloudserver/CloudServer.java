// Stand-in for the cloud backup server (an outside program): a small HTTP server on 127.0.0.1 that keeps what is
// uploaded under a data folder (data/users/<user id>/<namespace>/, user id from the cookie "userId") and answers from
// it. Serves the file namespaces as utils/CloudUtils and kuaipan/ spell them, the file transfer of the SDK
// stand-ins (/kss/...), the server time, the market lookup (catalogue: data/market/<package>.apk) and the device
// model names (data/device_models.json, product -> name), the backup centre's pack list and summary (/v2/...),
// the cloud-control config (data/cloud_config.json), the storage status, the device-info reports and the APK query.
package cloudserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.security.DigestInputStream;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CloudServer {
    private static final int CODE_RETRY = 50010;
    private static final int CODE_PARENT_ERROR = 50202;
    private static final int CODE_NOT_FOUND = 50404;
    private static final int CODE_CONFLICT = 50409;
    private static final int CODE_SPACE_FULL = 50413;
    private static final int RETRY_AFTER_SECONDS = 10;
    private static final String SFS = "/mic/sfs/v2/user/ns/([^/]+)/";

    private final HttpServer mServer;
    private final File mDataDir;
    private final List<Route> mRoutes = new ArrayList<>();
    private final Map<String, Upload> mUploads = new HashMap<>();

    private CloudServer(HttpServer server, File dataDir) {
        mServer = server;
        mDataDir = dataDir;
        route("POST", SFS + "info", true, this::info);
        route("POST", SFS + "dir", true, this::mkdir);
        route("GET", SFS + "dir/([^/]+)/list", true, this::listDir);
        route("POST", SFS + "file/([^/]+)/delete", true, this::delete);
        route("POST", SFS + "file/batchdelete", true, this::batchDelete);
        route("GET", SFS + "quota", true, this::quota);
        route("POST", SFS + "file", true, this::requestUpload);
        route("POST", SFS + "id/([^/]+)/replace", true, this::requestReplace);
        route("POST", SFS + "file/storage", true, this::commitUpload);
        route("POST", SFS + "file/([^/]+)/storage", true, this::requestDownload);
        route("PUT", "/kss/upload/([^/]+)", false, this::receiveUpload);
        route("GET", "/kss/download/([^/]+)/([^/]+)", true, this::sendDownload);
        route("GET", "/mic/find/v3/anonymous/time", false, this::time);
        route("GET", "/urlandsize", false, this::marketBackupVersion);
        route("GET", "/app/package", false, this::marketLatestVersion);
        route("GET", "/market/([A-Za-z0-9_.]+\\.apk)", false, this::marketApk);
        route("GET", "/passport/v1/device/models", false, this::deviceModels);
        route("POST", "/passport/v1/user/deviceinfo", true, this::deviceInfo);
        route("GET", "/cloudbackup/config", false, this::cloudConfig);
        route("GET", "/mic/status/v2/user/storage", true, this::storageStatus);
        route("POST", "/v2/apps/query", true, this::queryApps);
        route("GET", "/v2/packs", true, this::packs);
        route("GET", "/v2/summary", true, this::packSummary);
        route("POST", "/v2/backup/start", true, this::startBackup);
        route("POST", "/v2/task/(query|merge)/create", true, this::createTask);
        route("GET", "/v2/task/(query|merge)", true, this::pollTask);
        route("POST", "/v2/pack/delete", true, this::deletePack);
        route("GET", "/v2/appdata/summary", true, this::appDataSummary);
        route("POST", "/v2/appdata/files", true, this::appDataFiles);
        route("POST", "/v2/appdata/commit", true, this::appDataCommit);
        route("GET", "/v2/appdata/page", true, this::appDataPage);
        route("GET", "/v2/restore/apps", true, this::restoreApps);
        route("POST", "/v2/file/download", true, this::requestBackupDownload);
        route("GET", "/kss/blob/([^/]+)/([0-9a-f]+)", false, this::sendBlob);
    }

    /** Binds 127.0.0.1 on a free port; requests are served one at a time. */
    public static CloudServer start(File dataDir) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        CloudServer cloudServer = new CloudServer(server, dataDir);
        server.createContext("/", cloudServer::handle);
        server.start();
        return cloudServer;
    }

    public String baseUrl() {
        return "http://127.0.0.1:" + mServer.getAddress().getPort();
    }

    public void stop() {
        mServer.stop(0);
    }

    private void route(String method, String pattern, boolean needsUser, Action action) {
        mRoutes.add(new Route(method, Pattern.compile(pattern), needsUser, action));
    }

    private void handle(HttpExchange exchange) throws IOException {
        try {
            String path = exchange.getRequestURI().getPath();
            for (Route route : mRoutes) {
                Matcher matcher = route.pattern.matcher(path);
                if (route.method.equals(exchange.getRequestMethod()) && matcher.matches()) {
                    Call call = new Call(exchange, matcher);
                    if (route.needsUser && call.user == null) {
                        call.send(401, "text/plain", "no user".getBytes(StandardCharsets.UTF_8));
                    } else {
                        route.action.run(call);
                    }
                    return;
                }
            }
            new Call(exchange, null).send(404, "text/plain", ("no route " + path).getBytes(StandardCharsets.UTF_8));
        } catch (Exception e) {
            byte[] body = e.toString().getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(500, body.length);
            exchange.getResponseBody().write(body);
        } finally {
            exchange.close();
        }
    }

    // ---- file namespace ----

    private void info(Call call) throws Exception {
        JSONObject node = call.namespace().find(call.param("path"));
        if (node == null) {
            call.fail(CODE_NOT_FOUND, "no such path", false);
        } else {
            call.ok(new JSONObject().put("info", node));
        }
    }

    private void mkdir(Call call) throws Exception {
        Namespace ns = call.namespace();
        JSONObject node = ns.mkdirs(call.param("path"), "true".equals(call.param("recursive")));
        if (node == null) {
            call.fail(CODE_PARENT_ERROR, "parent missing or not a dir", false);
        } else {
            ns.save();
            call.ok(new JSONObject().put("info", node));
        }
    }

    private void listDir(Call call) throws Exception {
        Namespace ns = call.namespace();
        String id = call.group(2);
        if (!Namespace.isDir(ns.node(id))) {
            call.fail(CODE_NOT_FOUND, "no such dir", false);
        } else {
            call.ok(new JSONObject().put("list", ns.list(id)));
        }
    }

    private void delete(Call call) throws Exception {
        Namespace ns = call.namespace();
        if (!ns.delete(call.group(2))) {
            call.fail(CODE_NOT_FOUND, "no such file", false);
        } else {
            ns.save();
            call.ok(new JSONObject());
        }
    }

    /** Ids that are already gone are skipped. */
    private void batchDelete(Call call) throws Exception {
        Namespace ns = call.namespace();
        for (String id : call.param("file_ids").split(",")) {
            ns.delete(id);
        }
        ns.save();
        call.ok(new JSONObject());
    }

    private void quota(Call call) throws Exception {
        call.ok(new JSONObject().put("ns_used", call.namespace().used()));
    }

    private void requestUpload(Call call) throws Exception {
        Namespace ns = call.namespace();
        String parentId = call.param("parent_id");
        if (!Namespace.isDir(ns.node(parentId))) {
            call.fail(CODE_PARENT_ERROR, "no such parent dir", false);
            return;
        }
        startUpload(call, ns, parentId, "true".equals(call.param("mutable")), null);
    }

    /** A new version of a mutable file; base_ver, when sent, must be the file's current version. */
    private void requestReplace(Call call) throws Exception {
        Namespace ns = call.namespace();
        JSONObject target = ns.node(call.group(2));
        String baseVer = call.param("base_ver");
        if (target == null || Namespace.isDir(target)) {
            call.fail(CODE_NOT_FOUND, "no such file", false);
        } else if (!target.getBoolean("mutable") || (baseVer != null && !baseVer.equals(target.getString("ver")))) {
            call.fail(CODE_CONFLICT, "file is immutable or its version is not " + baseVer, false);
        } else {
            startUpload(call, ns, target.getString("parent_id"), true, target);
        }
    }

    /** Content the namespace already holds is stored at once; otherwise the answer says where to send it. */
    private void startUpload(Call call, Namespace ns, String parentId, boolean mutable, JSONObject target)
            throws Exception {
        String sha1 = call.param("sha1");
        String name = call.param("name");
        File blob = ns.blob(sha1);
        if (blob.exists()) {
            JSONObject node = ns.putFile(parentId, name, sha1, blob.length(), mutable, target);
            ns.save();
            call.ok(new JSONObject().put("info", node));
            return;
        }
        String uploadId = UUID.randomUUID().toString();
        mUploads.put(uploadId, new Upload(call.user, call.group(1), parentId, name, sha1, mutable,
                target == null ? null : target.getString("id")));
        call.ok(new JSONObject().put("upload_id", uploadId)
                .put("kss", new JSONObject().put("upload_url", baseUrl() + "/kss/upload/" + uploadId)));
    }

    /** The body must have the SHA-1 the upload was requested with. */
    private void receiveUpload(Call call) throws Exception {
        Upload upload = mUploads.get(call.group(1));
        if (upload == null) {
            call.send(404, "text/plain", new byte[0]);
            return;
        }
        Namespace ns = upload.namespace();
        File blob = ns.blob(upload.sha1);
        File tmp = new File(blob.getPath() + ".part");
        tmp.getParentFile().mkdirs();
        MessageDigest digest = MessageDigest.getInstance("SHA1");
        try (InputStream in = new DigestInputStream(call.exchange.getRequestBody(), digest)) {
            Files.copy(in, tmp.toPath(), StandardCopyOption.REPLACE_EXISTING);
        }
        if (!upload.sha1.equals(hex(digest.digest()))) {
            tmp.delete();
            call.send(400, "text/plain", "sha1 mismatch".getBytes(StandardCharsets.UTF_8));
            return;
        }
        Files.move(tmp.toPath(), blob.toPath(), StandardCopyOption.REPLACE_EXISTING);
        upload.received = true;
        call.ok(new JSONObject());
    }

    /** A commit before the content has arrived is answered with the retry code. */
    private void commitUpload(Call call) throws Exception {
        Upload upload = mUploads.get(call.param("upload_id"));
        if (upload == null) {
            call.fail(CODE_NOT_FOUND, "no such upload", false);
        } else if (!upload.received) {
            call.fail(CODE_RETRY, "content not received yet", true);
        } else {
            mUploads.remove(call.param("upload_id"));
            Namespace ns = upload.namespace();
            JSONObject node = ns.putFile(upload.parentId, upload.name, upload.sha1, ns.blob(upload.sha1).length(),
                    upload.mutable, ns.node(upload.targetId));
            ns.save();
            call.ok(new JSONObject().put("info", node));
        }
    }

    private void requestDownload(Call call) throws Exception {
        JSONObject node = call.namespace().node(call.group(2));
        if (node == null || Namespace.isDir(node)) {
            call.fail(CODE_NOT_FOUND, "no such file", false);
        } else {
            String url = baseUrl() + "/kss/download/" + call.group(1) + "/" + node.getString("id");
            call.ok(new JSONObject().put("kss", new JSONObject().put("download_url", url)));
        }
    }

    private void sendDownload(Call call) throws Exception {
        Namespace ns = new Namespace(call.userDir(call.group(1)));
        JSONObject node = ns.node(call.group(2));
        if (node == null || Namespace.isDir(node)) {
            call.send(404, "text/plain", new byte[0]);
        } else {
            call.sendFile(ns.blob(node.getString("sha1")));
        }
    }

    // ---- other calls ----

    private void time(Call call) throws Exception {
        call.ok(new JSONObject().put("timestamp", String.valueOf(System.currentTimeMillis())));
    }

    /** The catalogue's APK of the package, if it has the MD5 asked for. */
    private void marketBackupVersion(Call call) throws Exception {
        String pkg = call.param("packageName");
        File apk = marketApk(pkg);
        if (apk == null || !hex(MessageDigest.getInstance("MD5").digest(Files.readAllBytes(apk.toPath())))
                .equalsIgnoreCase(call.param("md5"))) {
            call.send(404, "application/json", "{}".getBytes(StandardCharsets.UTF_8));
        } else {
            call.json(new JSONObject().put("host", baseUrl()).put("url", "/market/" + apk.getName()));
        }
    }

    private void marketLatestVersion(Call call) throws Exception {
        JSONArray list = new JSONArray();
        for (String pkg : call.param("packages").split(",")) {
            File apk = marketApk(pkg);
            if (apk != null) {
                list.put(new JSONObject().put("packageName", pkg).put("apk", "/market/" + apk.getName()));
            }
        }
        if (list.length() == 0) {
            call.send(404, "application/json", "{}".getBytes(StandardCharsets.UTF_8));
        } else {
            call.json(new JSONObject().put("host", baseUrl()).put("listApp", list));
        }
    }

    private void marketApk(Call call) throws Exception {
        File apk = new File(mDataDir, "market/" + call.group(1));
        if (apk.isFile()) {
            call.sendFile(apk);
        } else {
            call.send(404, "text/plain", new byte[0]);
        }
    }

    /** The names device_models.json gives the products asked for; products it does not name are left out. */
    private void deviceModels(Call call) throws Exception {
        File file = new File(mDataDir, "device_models.json");
        JSONObject names = file.isFile()
                ? readJson(file) : new JSONObject();
        JSONObject models = new JSONObject();
        for (String product : call.param("products").split(",")) {
            models.putOpt(product, names.optString(product, null));
        }
        call.ok(new JSONObject().put("models", models));
    }

    // ---- backup centre packs: data/users/<user id>/packs/<name>.json, one pack record each ----

    /** Newest first; the offset is the index of the page's first pack. */
    private void packs(Call call) throws Exception {
        List<JSONObject> packs = storedPacks(call);
        int from = call.param("offset") == null ? 0 : Integer.parseInt(call.param("offset"));
        int to = Math.min(packs.size(), from + Integer.parseInt(call.param("limit")));
        call.ok(new JSONObject().put("packs", new JSONArray(packs.subList(Math.min(from, to), to)))
                .put("isLastPage", to >= packs.size()).put("nextOffset", String.valueOf(to)));
    }

    /** The account's pack count, and the backup time of the asking device's pack (0 when it has none). */
    private void packSummary(Call call) throws Exception {
        List<JSONObject> packs = storedPacks(call);
        long lastBackupTime = 0;
        for (JSONObject pack : packs) {
            if (pack.getString("deviceId").equals(call.param("deviceId"))) {
                lastBackupTime = Math.max(lastBackupTime, pack.getLong("backupTime"));
            }
        }
        call.ok(new JSONObject().put("packCount", packs.size()).put("lastBackupTime", lastBackupTime));
    }

    private List<JSONObject> storedPacks(Call call) throws Exception {
        List<JSONObject> packs = new ArrayList<>();
        File[] files = call.userDir("packs").listFiles((dir, name) -> name.endsWith(".json"));
        for (File file : files == null ? new File[0] : files) {
            packs.add(readJson(file));
        }
        packs.sort((p1, p2) -> Long.compare(p2.optLong("backupTime"), p1.optLong("backupTime")));
        return packs;
    }

    /** Keeps the device's latest report: data/users/<user id>/deviceinfo/<device id>.json. */
    private void deviceInfo(Call call) throws Exception {
        File file = new File(call.userDir("deviceinfo"), checkName(call.param("deviceId")) + ".json");
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), new JSONObject(call.param("data")).toString().getBytes(StandardCharsets.UTF_8));
        call.ok(new JSONObject());
    }

    /** The cloud-control config kept in data/cloud_config.json; empty when there is none. */
    private void cloudConfig(Call call) throws Exception {
        File file = new File(mDataDir, "cloud_config.json");
        call.ok(file.isFile()
                ? readJson(file) : new JSONObject());
    }

    private void storageStatus(Call call) throws Exception {
        long[] storage = storage(call);
        call.ok(new JSONObject().put("storage", new JSONObject().put("total", storage[0]).put("used", storage[1])));
    }

    /** Total: data/users/<user id>/storage_total (bytes), else 5 GiB; used: the files of all the user's namespaces. */
    private long[] storage(Call call) throws Exception {
        File userDir = call.userDir("storage_total").getParentFile();
        File totalFile = new File(userDir, "storage_total");
        long total = totalFile.isFile() ? Long.parseLong(new String(Files.readAllBytes(totalFile.toPath())).trim()) : 5L << 30;
        long used = 0;
        File[] dirs = userDir.listFiles(dir -> new File(dir, "index.json").isFile());
        for (File dir : dirs == null ? new File[0] : dirs) {
            used += new Namespace(dir).used();
        }
        return new long[] {total, used};
    }

    // ---- newer backups: users/<user id>/backups/<device id>/<working id>.json, files in the namespace "backup" ----

    /**
     * A backup of the device starts when the APKs that are not from the market fit in the free space; it
     * asks for all of them (the namespace keeps each content once).
     */
    private void startBackup(Call call) throws Exception {
        JSONArray apps = new JSONArray(call.param("apps"));
        JSONArray uploads = new JSONArray();
        long size = 0;
        for (int i = 0; i < apps.length(); i++) {
            JSONObject app = apps.getJSONObject(i);
            if (!app.getBoolean("fromMarket")) {
                uploads.put(app);
                size += app.getLong("apkSize");
            }
        }
        long[] storage = storage(call);
        if (size > storage[0] - storage[1]) {
            call.fail(CODE_SPACE_FULL, "not enough cloud space for " + size + " bytes", false);
            return;
        }
        long workingId = System.currentTimeMillis();
        File file = backupFile(call, call.param("deviceId"), workingId);
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), new JSONObject().put("deviceId", call.param("deviceId")).put("workingId", workingId)
                .put("apps", apps).put("uploads", uploads).toString().getBytes(StandardCharsets.UTF_8));
        call.ok(new JSONObject().put("workingId", workingId).put("weChatBackupSupported", true)
                .put("appInfoList", uploads));
    }

    /** A query (result of a backup) or merge (before a restore) task is named by the backup it is about. */
    private void createTask(Call call) throws Exception {
        call.ok(new JSONObject().put("taskId", call.param("deviceId") + "\n" + Long.parseLong(call.param("backupId")))
                .put("expireTime", System.currentTimeMillis() + 3600000L).put("pollInterval", 1000));
    }

    /**
     * The backup succeeds once every APK it asked for is in the namespace; it then becomes the device's pack.
     * A merge succeeds for a backup that succeeded.
     */
    private void pollTask(Call call) throws Exception {
        String[] task = call.param("taskId").split("\n", 2);
        File file = backupFile(call, task[0], Long.parseLong(task[1]));
        JSONObject answer = new JSONObject().put("timestamp", System.currentTimeMillis());
        JSONObject backup = file.isFile() ? readJson(file) : null;
        if (backup != null && !backup.has("successTime")) {
            Namespace ns = new Namespace(call.userDir("backup"));
            long size = 0;
            JSONArray uploads = backup.getJSONArray("uploads");
            for (int i = 0; i < uploads.length() && size >= 0; i++) {
                JSONObject apk = ns.find("/" + file.getParentFile().getName() + "/" + backup.getLong("workingId") + "/apk/"
                        + uploads.getJSONObject(i).getString("packageName") + ".apk");
                size = apk == null ? -1 : size + apk.getLong("size");
            }
            if (size >= 0) {
                JSONArray appData = new JSONArray();
                JSONObject appFiles = backup.optJSONObject("appFiles");
                for (Iterator<String> it = appFiles == null ? null : appFiles.keys(); it != null && it.hasNext(); ) {
                    String pkg = it.next();
                    long dataSize = 0;
                    for (Iterator<String> files = appFiles.getJSONObject(pkg).keys(); files.hasNext(); ) {
                        dataSize += appFiles.getJSONObject(pkg).getJSONObject(files.next()).getJSONObject("fileInfo")
                                .getLong("size");
                    }
                    appData.put(new JSONObject().put("packageName", pkg).put("dataSize", dataSize));
                    size += dataSize;
                }
                backup.put("successTime", System.currentTimeMillis()).put("size", size).put("appData", appData);
                Files.write(file.toPath(), backup.toString().getBytes(StandardCharsets.UTF_8));
                File pack = new File(call.userDir("packs"), file.getParentFile().getName() + ".json");
                pack.getParentFile().mkdirs();
                Files.write(pack.toPath(), new JSONObject().put("packageName", backup.getString("deviceId"))
                        .put("version", backup.getLong("workingId")).put("deviceId", backup.getString("deviceId"))
                        .put("isV1", false).put("backupTime", backup.getLong("successTime")).put("size", size).toString()
                        .getBytes(StandardCharsets.UTF_8));
            }
        }
        if (backup == null || !backup.has("successTime")) {
            answer.put("status", "FAILED").put("errorCode", CODE_NOT_FOUND);
        } else {
            answer.put("status", "SUCCESS").put("backupSize", backup.getLong("size"))
                    .put("backupSuccessTime", backup.getLong("successTime")).put("totalSize", appDataSize(backup));
        }
        call.ok(answer);
    }

    /**
     * A page of the apps of the device's pack: each with its size, the market's URL of its APK when the
     * catalogue has the one backed up, and the file of it the backup holds. A backup takes an icon of each
     * app it lists, so each is on the launcher.
     */
    private void restoreApps(Call call) throws Exception {
        String device = checkName(URLEncoder.encode(call.param("deviceId"), "UTF-8"));
        File pack = new File(call.userDir("packs"), device + ".json");
        if (!pack.isFile()) {
            call.fail(CODE_NOT_FOUND, "no backup of the device", false);
            return;
        }
        long backupId = readJson(pack).getLong("version");
        JSONArray apps = readJson(backupFile(call, call.param("deviceId"), backupId)).getJSONArray("apps");
        Namespace ns = new Namespace(call.userDir("backup"));
        int from = call.param("offset") == null || call.param("offset").isEmpty() ? 0 : Integer.parseInt(call.param("offset"));
        int to = Math.min(apps.length(), from + Integer.parseInt(call.param("limit")));
        JSONArray items = new JSONArray();
        for (int i = from; i < to; i++) {
            JSONObject app = apps.getJSONObject(i);
            String pkg = app.getString("packageName");
            JSONObject item = new JSONObject().put("packageName", pkg).put("versionCode", app.getLong("versionCode"))
                    .put("size", app.getLong("apkSize")).put("onLauncher", true);
            File apk = marketApk(pkg);
            if (apk != null && app.getString("hash").equals(hex(MessageDigest.getInstance("SHA1").digest(Files.readAllBytes(apk.toPath()))))) {
                item.put("publicResource", new JSONObject().put("uri", baseUrl() + "/market/" + apk.getName()));
            }
            JSONObject file = ns.find("/" + device + "/" + backupId + "/apk/" + pkg + ".apk");
            if (file != null) {
                item.put("cloud", new JSONObject().put("deviceId", call.param("deviceId")).put("backupId", backupId)
                        .put("fileId", file.getString("sha1")));
            }
            items.put(item);
        }
        call.ok(new JSONObject().put("items", items).put("hasMore", to < apps.length()).put("nextOffset", String.valueOf(to)));
    }

    /** Deletes the backup of this version and, when it is the device's pack, the pack. */
    private void deletePack(Call call) throws Exception {
        File file = backupFile(call, call.param("packageName"), Long.parseLong(call.param("version")));
        File pack = new File(call.userDir("packs"), file.getParentFile().getName() + ".json");
        if (!file.delete()) {
            call.fail(CODE_NOT_FOUND, "no such backup", false);
            return;
        }
        if (pack.isFile() && readJson(pack).getLong("version") == Long.parseLong(call.param("version"))) {
            pack.delete();
        }
        call.ok(new JSONObject());
    }

    /** The app data of the device's latest backup that succeeded ("appData": packageName, dataSize). */
    private void appDataSummary(Call call) throws Exception {
        File[] files = backupFile(call, call.param("deviceId"), 0).getParentFile().listFiles();
        JSONObject latest = null;
        for (File file : files == null ? new File[0] : files) {
            JSONObject backup = readJson(file);
            if (backup.has("successTime") && (latest == null || backup.getLong("successTime") > latest.getLong("successTime"))) {
                latest = backup;
            }
        }
        call.ok(new JSONObject().put("apps", latest == null ? new JSONArray() : latest.optJSONArray("appData") == null
                ? new JSONArray() : latest.getJSONArray("appData")));
    }

    private static long appDataSize(JSONObject backup) throws JSONException {
        long size = 0;
        JSONArray appData = backup.optJSONArray("appData");
        for (int i = 0; appData != null && i < appData.length(); i++) {
            size += appData.getJSONObject(i).getLong("dataSize");
        }
        return size;
    }

    // ---- app data: the backup lists its files per package ("appFiles": package -> key -> file info); what
    // restores them is kept per device and package in appdata/<device id>/<package>.json: "stored" entries, each
    // a stored info (single file, tar, or split parts) with the keys (path + "\n" + sha1) of the files it holds,
    // and "parts" of split files still coming. A file counts as held when a stored entry holds its key. ----

    private File appDataIndexFile(Call call, String deviceId, String pkg) throws Exception {
        return new File(call.userDir("appdata"), checkName(URLEncoder.encode(deviceId, "UTF-8")) + "/" + checkName(pkg)
                + ".json");
    }

    private JSONObject appDataIndex(Call call, String deviceId, String pkg) throws Exception {
        File file = appDataIndexFile(call, deviceId, pkg);
        return file.isFile() ? readJson(file) : new JSONObject().put("stored", new JSONArray()).put("parts", new JSONObject());
    }

    private static String fileKey(JSONObject fileInfo) throws JSONException {
        return fileInfo.getString("path") + "\n" + fileInfo.getJSONObject("fileInfo").getString("hash");
    }

    private static boolean isHeld(JSONObject index, String key) throws JSONException {
        JSONArray stored = index.getJSONArray("stored");
        for (int i = 0; i < stored.length(); i++) {
            JSONArray files = stored.getJSONObject(i).getJSONArray("files");
            for (int j = 0; j < files.length(); j++) {
                if (key.equals(files.getString(j))) {
                    return true;
                }
            }
        }
        return false;
    }

    /** Adds the files to the backup's list of the package and answers those not held yet. */
    private void appDataFiles(Call call) throws Exception {
        File file = backupFile(call, call.param("deviceId"), Long.parseLong(call.param("workingId")));
        JSONObject backup = readJson(file);
        String pkg = call.param("packageName");
        JSONObject index = appDataIndex(call, call.param("deviceId"), pkg);
        JSONObject appFiles = backup.optJSONObject("appFiles") == null ? new JSONObject() : backup.getJSONObject("appFiles");
        JSONObject listed = appFiles.optJSONObject(pkg) == null ? new JSONObject() : appFiles.getJSONObject(pkg);
        JSONArray files = new JSONArray(call.param("files"));
        JSONArray notExist = new JSONArray();
        for (int i = 0; i < files.length(); i++) {
            listed.put(fileKey(files.getJSONObject(i)), files.getJSONObject(i));
            if (!isHeld(index, fileKey(files.getJSONObject(i)))) {
                notExist.put(files.getJSONObject(i));
            }
        }
        backup.put("appFiles", appFiles.put(pkg, listed));
        Files.write(file.toPath(), backup.toString().getBytes(StandardCharsets.UTF_8));
        call.ok(new JSONObject().put("notExist", notExist));
    }

    /** Keeps what restores an uploaded file, tar or split part (once all parts are there) of the package. */
    private void appDataCommit(Call call) throws Exception {
        JSONObject meta = new JSONObject(call.param("meta"));
        JSONObject data = meta.getJSONObject("data");
        if (!new Namespace(call.userDir("backup")).blob(checkName(data.getJSONObject("storageInfo").getString("hash"))).isFile()) {
            call.fail(CODE_NOT_FOUND, "content not uploaded", false);
            return;
        }
        File file = appDataIndexFile(call, call.param("deviceId"), call.param("packageName"));
        JSONObject index = appDataIndex(call, call.param("deviceId"), call.param("packageName"));
        JSONArray files = new JSONArray();
        JSONObject stored = null;
        switch (meta.getString("type")) {
            case "single":
                files.put(data.getString("path") + "\n" + data.getJSONObject("storageInfo").getString("hash"));
                stored = new JSONObject().put("path", data.getString("path")).put("fileInfo", data.getJSONObject("storageInfo"));
                break;
            case "batch":
                for (int i = 0; i < data.getJSONArray("fileInfos").length(); i++) {
                    files.put(fileKey(data.getJSONArray("fileInfos").getJSONObject(i)));
                }
                stored = new JSONObject().put("tarInfo", data.getJSONObject("storageInfo"));
                break;
            case "split":
                String key = fileKey(data.getJSONObject("originInfo"));
                JSONObject parts = index.getJSONObject("parts").optJSONObject(key) == null ? new JSONObject()
                        : index.getJSONObject("parts").getJSONObject(key);
                parts.put(String.valueOf(data.getInt("index")), data.getJSONObject("storageInfo"));
                index.getJSONObject("parts").put(key, parts);
                if (parts.length() == data.getInt("groupSize")) {
                    JSONArray entries = new JSONArray();
                    for (int i = 0; i < parts.length(); i++) {
                        entries.put(new JSONObject().put("fileInfo", parts.getJSONObject(String.valueOf(i))));
                    }
                    index.getJSONObject("parts").remove(key);
                    files.put(key);
                    stored = new JSONObject().put("path", data.getJSONObject("originInfo").getString("path"))
                            .put("entries", entries);
                }
                break;
            default:
                call.fail(CODE_NOT_FOUND, "unknown meta type", false);
                return;
        }
        if (stored != null) {
            index.getJSONArray("stored").put(new JSONObject().put("info",
                    new JSONObject().put("type", meta.getString("type")).put("data", stored).toString()).put("files", files));
        }
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), index.toString().getBytes(StandardCharsets.UTF_8));
        call.ok(new JSONObject());
    }

    /** The stored entries that hold files the backup lists for the package, "limit" of them from "offset". */
    private void appDataPage(Call call) throws Exception {
        JSONObject backup = readJson(backupFile(call, call.param("deviceId"), Long.parseLong(call.param("backupId"))));
        JSONObject listed = backup.optJSONObject("appFiles") == null ? null
                : backup.getJSONObject("appFiles").optJSONObject(call.param("packageName"));
        JSONArray stored = appDataIndex(call, call.param("deviceId"), call.param("packageName")).getJSONArray("stored");
        JSONArray items = new JSONArray();
        for (int i = 0; listed != null && i < stored.length(); i++) {
            JSONArray files = stored.getJSONObject(i).getJSONArray("files");
            for (int j = 0; j < files.length(); j++) {
                if (listed.has(files.getString(j))) {
                    items.put(stored.getJSONObject(i).getString("info"));
                    break;
                }
            }
        }
        int offset = call.param("offset") == null || call.param("offset").isEmpty() ? 0 : Integer.parseInt(call.param("offset"));
        int end = Math.min(items.length(), offset + Integer.parseInt(call.param("limit")));
        JSONArray page = new JSONArray();
        for (int i = offset; i < end; i++) {
            page.put(items.get(i));
        }
        call.ok(new JSONObject().put("items", page).put("hasMore", end < items.length()).put("nextOffset", String.valueOf(end)));
    }

    /** A file of a backup, by its id (the content's SHA-1), when the namespace "backup" holds it. */
    private void requestBackupDownload(Call call) throws Exception {
        String sha1 = checkName(call.param("fileId"));
        if (!new Namespace(call.userDir("backup")).blob(sha1).isFile()) {
            call.fail(CODE_NOT_FOUND, "no such file", false);
        } else {
            call.ok(new JSONObject().put("kss", new JSONObject().put("download_url", baseUrl() + "/kss/blob/" + call.user + "/" + sha1)));
        }
    }

    private void sendBlob(Call call) throws Exception {
        call.sendFile(new Namespace(new File(mDataDir, "users/" + checkName(call.group(1)) + "/backup")).blob(call.group(2)));
    }

    private File backupFile(Call call, String deviceId, long workingId) throws Exception {
        return new File(call.userDir("backups"), checkName(URLEncoder.encode(deviceId, "UTF-8")) + "/" + workingId + ".json");
    }

    /** Per APK (package, SHA-1): the catalogue has it (data/market/), the user's namespace "backup" holds it. */
    private void queryApps(Call call) throws Exception {
        JSONArray apps = new JSONArray(call.param("apps"));
        JSONArray answer = new JSONArray();
        for (int i = 0; i < apps.length(); i++) {
            String pkg = apps.getJSONObject(i).getString("packageName");
            String sha1 = checkName(apps.getJSONObject(i).getString("sha1"));
            File apk = marketApk(pkg);
            boolean inMarket = apk != null
                    && sha1.equals(hex(MessageDigest.getInstance("SHA1").digest(Files.readAllBytes(apk.toPath()))));
            answer.put(new JSONObject().put("packageName", pkg).put("inMarket", inMarket)
                    .put("backedUp", new Namespace(call.userDir("backup")).blob(sha1).isFile()));
        }
        call.ok(new JSONObject().put("apps", answer));
    }

    private File marketApk(String pkg) {
        File apk = new File(mDataDir, "market/" + pkg + ".apk");
        return pkg != null && pkg.matches("[A-Za-z0-9_.]+") && apk.isFile() ? apk : null;
    }

    private static String hex(byte[] bytes) {
        StringBuilder sb = new StringBuilder();
        for (byte b : bytes) {
            sb.append(String.format("%02x", b));
        }
        return sb.toString();
    }

    private static JSONObject readJson(File file) throws IOException, JSONException {
        return new JSONObject(new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8));
    }

    /** Names from the request that become folder names. */
    private static String checkName(String name) {
        if (name == null || name.isEmpty() || name.startsWith(".") || name.contains("/") || name.contains("\\")) {
            throw new IllegalArgumentException("bad name: " + name);
        }
        return name;
    }

    private interface Action {
        void run(Call call) throws Exception;
    }

    private static class Route {
        final String method;
        final Pattern pattern;
        final boolean needsUser;
        final Action action;

        Route(String method, Pattern pattern, boolean needsUser, Action action) {
            this.method = method;
            this.pattern = pattern;
            this.needsUser = needsUser;
            this.action = action;
        }
    }

    private class Upload {
        final String user;
        final String ns;
        final String parentId;
        final String name;
        final String sha1;
        final boolean mutable;
        final String targetId;
        boolean received;

        Upload(String user, String ns, String parentId, String name, String sha1, boolean mutable, String targetId) {
            this.user = user;
            this.ns = ns;
            this.parentId = parentId;
            this.name = name;
            this.sha1 = sha1;
            this.mutable = mutable;
            this.targetId = targetId;
        }

        Namespace namespace() throws Exception {
            return new Namespace(new File(mDataDir, "users/" + checkName(user) + "/" + checkName(ns)));
        }
    }

    /** One request: path groups, form/query parameters, the user from the cookie, and the answer helpers. */
    private class Call {
        final HttpExchange exchange;
        final Matcher path;
        final String user;
        private Map<String, String> mParams;

        Call(HttpExchange exchange, Matcher path) throws IOException {
            this.exchange = exchange;
            this.path = path;
            this.user = cookie("userId");
        }

        String group(int i) {
            return path.group(i);
        }

        File userDir(String ns) {
            return new File(mDataDir, "users/" + checkName(user) + "/" + checkName(ns));
        }

        Namespace namespace() throws Exception {
            return new Namespace(userDir(group(1)));
        }

        String param(String name) throws IOException {
            if (mParams == null) {
                mParams = new HashMap<>();
                parseForm(exchange.getRequestURI().getRawQuery());
                if ("POST".equals(exchange.getRequestMethod())) {
                    parseForm(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
                }
            }
            return mParams.get(name);
        }

        private void parseForm(String form) throws IOException {
            if (form == null || form.isEmpty()) {
                return;
            }
            for (String pair : form.split("&")) {
                int eq = pair.indexOf('=');
                mParams.put(URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), "UTF-8"),
                        eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
            }
        }

        private String cookie(String name) throws IOException {
            String header = exchange.getRequestHeaders().getFirst("Cookie");
            if (header != null) {
                for (String part : header.split(";")) {
                    String[] kv = part.trim().split("=", 2);
                    if (kv.length == 2 && kv[0].equals(name)) {
                        return URLDecoder.decode(kv[1], "UTF-8");
                    }
                }
            }
            return null;
        }

        void ok(JSONObject data) throws Exception {
            json(new JSONObject().put("code", 0).put("data", data));
        }

        /** The error answer the client reads: code, description, and for the retry code retryAfter. */
        void fail(int code, String description, boolean retry) throws Exception {
            JSONObject answer = new JSONObject().put("code", code).put("description", description);
            if (retry) {
                answer.put("data", new JSONObject()).put("retryAfter", RETRY_AFTER_SECONDS);
            }
            json(answer);
        }

        void json(JSONObject answer) throws IOException {
            send(200, "application/json; charset=utf-8", answer.toString().getBytes(StandardCharsets.UTF_8));
        }

        void send(int status, String type, byte[] body) throws IOException {
            exchange.getResponseHeaders().set("Content-Type", type);
            exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        }

        void sendFile(File file) throws IOException {
            exchange.getResponseHeaders().set("Content-Type", "application/octet-stream");
            exchange.sendResponseHeaders(200, file.length() == 0 ? -1 : file.length());
            try (OutputStream out = exchange.getResponseBody()) {
                Files.copy(file.toPath(), out);
            }
        }
    }
}
