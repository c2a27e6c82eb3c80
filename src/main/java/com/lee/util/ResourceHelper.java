/*
 * Static file helpers: parseResource reads a raw resource into one String, and deleteDirectory
 * empties a directory tree. Neither keeps any state.
 */
package com.lee.util;

import android.content.Context;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;

/**
 * Reads raw resources and clears cache directories.
 */
public class ResourceHelper {

    private ResourceHelper() {
    }

    /**
     * Returns the whole text of a raw resource, read as UTF-8.
     */
    public static String parseResource(Context context, int rawId) {
        InputStream in = context.getResources().openRawResource(rawId);
        try {
            Reader reader = new InputStreamReader(in, "UTF-8");
            StringBuilder text = new StringBuilder();
            // Reads in chunks of 4096 chars and appends only the count each read returns, since
            // the last read usually fills just part of the buffer.
            char[] buffer = new char[4096];
            int read;
            while ((read = reader.read(buffer)) != -1) {
                text.append(buffer, 0, read);
            }
            return text.toString();
        } catch (IOException e) {
            // Read failures become an unchecked exception, so callers need no try/catch.
            throw new IllegalStateException("Cannot read raw resource " + rawId, e);
        } finally {
            try {
                // Runs on success and on failure; errors from close are ignored so they cannot
                // replace the result or the read error.
                in.close();
            } catch (IOException ignored) {
            }
        }
    }

    /**
     * Deletes everything inside {@code dir}, recursively; the directory itself is kept.
     */
    public static void deleteDirectory(File dir) {
        if (dir == null) {
            return;
        }
        File[] files = dir.listFiles();
        // listFiles gives null when dir is not a directory or cannot be read, and then nothing is
        // deleted.
        if (files == null) {
            return;
        }
        for (File file : files) {
            if (file.isDirectory()) {
                // Children are emptied first because File.delete fails on a directory that is not
                // empty.
                deleteDirectory(file);
            }
            file.delete();
        }
    }
}
