/*
 * Turns an installed app's icon into a PNG file, mapping each failing step to an exception: no
 * drawable or no bitmap becomes CreateBitmapFailedException, and a failed write becomes
 * IOException.
 */
package com.miui.cloudbackup.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;

import java.io.File;
import java.io.IOException;

public abstract class IconFileUtils {
    /**
     * Checked, so callers handle an icon that cannot become a bitmap apart from file errors.
     */
    public static class CreateBitmapFailedException extends Exception {
        public CreateBitmapFailedException(String message) {
            super(message);
        }
    }

    /**
     * Writes the app's icon to pngFile. An app without an icon, or an icon without a size, cannot
     * be drawn into a bitmap.
     */
    public static void saveAppIcon(Context context, String pkgName, File pngFile)
            throws CreateBitmapFailedException, IOException {
        Drawable drawable = CloudBackupUtils.getDrawable(context, pkgName);
        if (drawable == null) {
            throw new CreateBitmapFailedException("no icon of " + pkgName);
        }
        Bitmap bitmap;
        try {
            bitmap = CloudBackupUtils.drawableToBitmap(drawable);
        } catch (IllegalArgumentException e) {
            // Only the message of the IllegalArgumentException is kept; the exception itself is
            // not chained.
            throw new CreateBitmapFailedException("create bitmap of " + pkgName + " failed: " + e.getMessage());
        }
        // writeBitmapToPngFile reports failure by returning false, turned here into an IOException
        // naming the package and target file.
        if (!CloudBackupUtils.writeBitmapToPngFile(bitmap, pngFile)) {
            throw new IOException("write icon of " + pkgName + " to " + pngFile + " failed");
        }
    }
}
