/*
 * Static holder for one Volley RequestQueue. init must run before getInstance, which returns null
 * until then, and calling init again replaces the queue.
 */
package com.lee.news.sync;

import android.content.Context;

import com.android.volley.RequestQueue;
import com.android.volley.toolbox.Volley;
import com.lee.util.LogUtils;

/**
 * Holds the application's single Volley request queue.
 */
public class RequestQueueManager {

    private static final String TAG = LogUtils.makeLogTag("RequestQueueManager");

    private static RequestQueue mRequestQueue;

    private RequestQueueManager() {}

    public static void init(Context context) {
        mRequestQueue = Volley.newRequestQueue(context);
        LogUtils.LOGD(TAG, "request queue created");
    }

    public static RequestQueue getInstance() {
        return mRequestQueue;
    }
}
