/*
 * Holds a path relative to an app's data directory together with its region, encoded as one
 * string: the region's code character followed by the path, as in "Ifiles/a.db" for INTERNAL with
 * "files/a.db". parse and getEncoded convert between the two forms. toFile places the path under
 * the directory the region resolves for a given package.
 */
package com.miui.cloudbackup.infos.appdata;

import android.content.Context;
import android.text.TextUtils;

import java.io.File;
import java.io.IOException;

public class AppDataPath {
    public final AppDataRegion region;

    public final String path;

    public AppDataPath(AppDataRegion region, String path) {
        if (region == null) {
            throw new IllegalArgumentException("region is null. ");
        }
        if (TextUtils.isEmpty(path)) {
            throw new IllegalArgumentException("path is empty. ");
        }
        this.region = region;
        this.path = path;
    }

    public static class BadContentException extends Exception {
        public BadContentException(String msg) {
            super(msg);
        }

        public BadContentException(Throwable cause) {
            super(cause);
        }
    }

    public static AppDataPath parse(String content) throws BadContentException {
        // At least two characters are needed so that a path remains after the region character,
        // since the constructor requires a non-empty path.
        if (TextUtils.isEmpty(content) || content.length() < 2) {
            throw new BadContentException("content can not be null or length < 2. ");
        }
        try {
            AppDataRegion region = AppDataRegion.fromCode(content.charAt(0));
            return new AppDataPath(region, content.substring(1));
        } catch (AppDataRegion.CreateRegionFailedException e) {
            throw new BadContentException(e);
        }
    }

    public File toFile(Context context, String packageName) throws IOException {
        File base = this.region.resolveDir(context, packageName);
        // Any ".." segment, split on either kind of slash, is refused: "files/../x" fails while
        // "files/..x" passes.
        if (hasParentReference(this.path)) {
            throw new IOException("path leaves app data dir: " + this.path);
        }
        return new File(base, this.path);
    }

    private static boolean hasParentReference(String path) {
        for (String segment : path.split("[/\\\\]")) {
            if ("..".equals(segment)) {
                return true;
            }
        }
        return false;
    }

    public String getEncoded() {
        // Relies on AppDataRegion.toString returning the bare code character, which makes this the
        // inverse of parse.
        return String.valueOf(this.region) + this.path;
    }

    @Override
    public String toString() {
        return getEncoded();
    }
}
