// Part of the cloud server stand-in: one file namespace of one user, kept in a folder as index.json (the tree of
// dirs and files, root id "0") and blobs/<sha1> (contents, shared by files with equal content).
package cloudserver;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

class Namespace {
    static final String ROOT_ID = "0";

    private final File mDir;
    private final JSONObject mIndex;

    Namespace(File dir) throws IOException, JSONException {
        mDir = dir;
        File index = new File(dir, "index.json");
        if (index.exists()) {
            mIndex = new JSONObject(new String(Files.readAllBytes(index.toPath()), StandardCharsets.UTF_8));
        } else {
            mIndex = new JSONObject().put("next_id", 1).put("nodes", new JSONObject());
            newNode(ROOT_ID, null, "", "dir");
        }
    }

    void save() throws IOException {
        new File(mDir, "blobs").mkdirs();
        Files.write(new File(mDir, "index.json").toPath(), mIndex.toString().getBytes(StandardCharsets.UTF_8));
    }

    File blob(String sha1) {
        return new File(mDir, "blobs/" + sha1);
    }

    JSONObject node(String id) throws JSONException {
        return id == null ? null : mIndex.getJSONObject("nodes").optJSONObject(id);
    }

    static boolean isDir(JSONObject node) {
        return node != null && "dir".equals(node.optString("type"));
    }

    /** The node at an absolute path such as "/app_backup/metadatas/x.md", or null. */
    JSONObject find(String path) throws JSONException {
        JSONObject node = node(ROOT_ID);
        for (String name : path.split("/")) {
            if (!name.isEmpty()) {
                node = isDir(node) ? child(node.getString("id"), name) : null;
            }
        }
        return node;
    }

    /** Makes the dir at path; missing parents too when recursive. Null when a parent is missing or is a file. */
    JSONObject mkdirs(String path, boolean recursive) throws JSONException {
        JSONObject node = node(ROOT_ID);
        String[] names = path.split("/");
        for (int i = 0; i < names.length; i++) {
            if (names[i].isEmpty()) {
                continue;
            }
            JSONObject next = child(node.getString("id"), names[i]);
            if (next == null && (recursive || i == names.length - 1)) {
                next = newNode(null, node.getString("id"), names[i], "dir");
            }
            if (!isDir(next)) {
                return null;
            }
            node = next;
        }
        return node;
    }

    /** Stores content sha1 as the file name in parentId, or as a new version of target / of a file of that name. */
    JSONObject putFile(String parentId, String name, String sha1, long size, boolean mutable, JSONObject target)
            throws JSONException {
        JSONObject node = target != null ? target : child(parentId, name);
        String oldSha1 = null;
        if (node == null) {
            node = newNode(null, parentId, name, "file").put("mutable", mutable);
        } else {
            oldSha1 = node.getString("sha1");
            node.put("ver", String.valueOf(Long.parseLong(node.getString("ver")) + 1))
                    .put("modify_time", System.currentTimeMillis());
        }
        node.put("sha1", sha1).put("size", size);
        dropBlobIfUnused(oldSha1);
        return node;
    }

    JSONArray list(String dirId) throws JSONException {
        JSONArray list = new JSONArray();
        for (JSONObject node : nodes()) {
            if (dirId.equals(node.optString("parent_id", null))) {
                list.put(node);
            }
        }
        return list;
    }

    /** Removes the node, and everything under it when it is a dir. False when there is no such node. */
    boolean delete(String id) throws JSONException {
        JSONObject node = node(id);
        if (node == null || ROOT_ID.equals(id)) {
            return false;
        }
        JSONArray children = list(id);
        for (int i = 0; i < children.length(); i++) {
            delete(children.getJSONObject(i).getString("id"));
        }
        mIndex.getJSONObject("nodes").remove(id);
        dropBlobIfUnused(node.optString("sha1", null));
        return true;
    }

    /** Bytes used by the files of the namespace. */
    long used() throws JSONException {
        long used = 0;
        for (JSONObject node : nodes()) {
            used += node.optLong("size");
        }
        return used;
    }

    private JSONObject child(String parentId, String name) throws JSONException {
        for (JSONObject node : nodes()) {
            if (parentId.equals(node.optString("parent_id", null)) && name.equals(node.getString("name"))) {
                return node;
            }
        }
        return null;
    }

    private JSONObject newNode(String id, String parentId, String name, String type) throws JSONException {
        if (id == null) {
            long next = mIndex.getLong("next_id");
            mIndex.put("next_id", next + 1);
            id = String.valueOf(next);
        }
        long now = System.currentTimeMillis();
        JSONObject node = new JSONObject().put("id", id).put("name", name).put("type", type)
                .put("create_time", now).put("modify_time", now).put("ver", "1");
        if (parentId != null) {
            node.put("parent_id", parentId);
        }
        mIndex.getJSONObject("nodes").put(id, node);
        return node;
    }

    private List<JSONObject> nodes() throws JSONException {
        JSONObject nodes = mIndex.getJSONObject("nodes");
        List<JSONObject> result = new ArrayList<>();
        for (Iterator<String> it = nodes.keys(); it.hasNext(); ) {
            result.add(nodes.getJSONObject(it.next()));
        }
        return result;
    }

    private void dropBlobIfUnused(String sha1) throws JSONException {
        if (sha1 == null) {
            return;
        }
        for (JSONObject node : nodes()) {
            if (sha1.equals(node.optString("sha1", null))) {
                return;
            }
        }
        blob(sha1).delete();
    }
}
