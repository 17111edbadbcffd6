/*
 * Names the two storage areas an app's data can live in, each tied to the character used in
 * AppDataPath's encoded form. resolveDir finds the directory for another package by taking this
 * app's own directory and replacing this app's package name with the target package name.
 */
package com.miui.cloudbackup.infos.appdata;

import android.content.Context;

import java.io.File;
import java.io.IOException;

public enum AppDataRegion {
    INTERNAL('I'),
    EXTERNAL('E');

    private final char code;

    AppDataRegion(char code) {
        this.code = code;
    }

    public static class CreateRegionFailedException extends Exception {
        public CreateRegionFailedException(String msg) {
            super(msg);
        }
    }

    public static AppDataRegion fromCode(char code) throws CreateRegionFailedException {
        for (AppDataRegion region : values()) {
            if (region.code == code) {
                return region;
            }
        }
        throw new CreateRegionFailedException("unknown region value " + code);
    }

    public File resolveDir(Context context, String packageName) throws IOException {
        if (INTERNAL == this) {
            File dataDir = context.getDataDir();
            // The result is built only from the path text; whether that directory exists is not
            // checked.
            return new File(dataDir.getPath().replaceAll(context.getPackageName(), packageName));
        } else if (EXTERNAL == this) {
            File externalDir = context.getExternalFilesDir(null);
            if (externalDir == null) {
                throw new IOException("External dir not found. ");
            }
            // The parent of the external files dir is the package's external data directory, so
            // "files" and its siblings lie under it.
            File externalDataDir = externalDir.getParentFile();
            return new File(externalDataDir.getPath().replaceAll(context.getPackageName(), packageName));
        } else {
            throw new IllegalArgumentException("unknown app data region. " + this);
        }
    }

    @Override
    public String toString() {
        // fromCode's counterpart; AppDataPath.getEncoded depends on this returning only the code.
        return String.valueOf(this.code);
    }
}
