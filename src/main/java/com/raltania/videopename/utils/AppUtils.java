package com.raltania.videopename.utils;

import android.content.Context;
import android.graphics.Bitmap;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.HashMap;

/**
 * Entry points to the thumbnail folder cache kept by VideoEditor, and bitmap saving.
 */
public class AppUtils {

    public static void addCachedVideoThumbnail(Context context, String src, String dir) {
        HashMap<String, String> thumbnails = VideoEditor.cachedVideoThumbnails(context);
        thumbnails.put(src, dir);
        VideoEditor.setCachedVideoThumbnails(context, thumbnails);
    }

    /**
     * Returns the cached thumbnail folder for src, or null when none is cached or the folder is
     * gone.
     */
    public static String getCachedVideoThumbnailDirectory(Context context, String src) {
        return VideoEditor.cachedVideoThumbnails(context).get(src);
    }

    public static void saveBitmapToFile(Bitmap bitmap, File file) throws IOException {
        FileOutputStream out = new FileOutputStream(file);
        try {
            bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
        } finally {
            out.close();
        }
    }
}
