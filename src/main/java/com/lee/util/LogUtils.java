/*
 * Static helpers that build log tags and pass messages to android.util.Log at the debug, verbose,
 * info and error levels.
 */
package com.lee.util;

import android.util.Log;

/**
 * Thin wrapper over {@link android.util.Log} with a common tag scheme.
 */
public class LogUtils {

    private static final int MAX_LOG_TAG_LENGTH = 23;

    private LogUtils() {
    }

    public static String makeLogTag(String str) {
        // Tags longer than 23 characters, the tag limit of android.util.Log on older Android
        // releases, are cut to their first 23; for example, a 27-character name loses its last 4.
        if (str.length() > MAX_LOG_TAG_LENGTH) {
            return str.substring(0, MAX_LOG_TAG_LENGTH);
        }
        return str;
    }

    public static void LOGD(String tag, String message) {
        Log.d(tag, message);
    }

    public static void LOGV(String tag, String message) {
        Log.v(tag, message);
    }

    public static void LOGI(String tag, String message) {
        Log.i(tag, message);
    }

    public static void LOGE(String tag, String message) {
        Log.e(tag, message);
    }
}
