package com.lee.news.io;

import android.content.Context;
import android.os.Environment;

import java.io.File;

/**
 * Locates the app's disk cache directories.
 */
public class DiskLruImageCache {

    private DiskLruImageCache() {
    }

    /**
     * Returns {@code uniqueName} inside the external cache dir when storage is mounted, else
     * inside the internal cache dir.
     */
    public static File getDiskCacheDir(Context context, String uniqueName) {
        File cacheDir = null;
        // Even when storage is mounted, getExternalCacheDir may return null.
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            cacheDir = context.getExternalCacheDir();
        }
        // Null from either cause falls back to the internal cache dir.
        if (cacheDir == null) {
            cacheDir = context.getCacheDir();
        }
        return new File(cacheDir, uniqueName);
    }
}
