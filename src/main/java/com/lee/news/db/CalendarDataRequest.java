/*
 * Preloads calendar data: one request is queued for each configured calendar category. When a
 * response arrives, a BloxSectionHandler parses the JSON and applies it under that category's
 * hash. Failures are only logged.
 */
package com.lee.news.db;

import android.content.Context;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.lee.news.NewsApplication;
import com.lee.news.config.TNConfig;
import com.lee.news.sync.BloxSectionHandler;
import com.lee.news.sync.BloxSyncBaseRequest;
import com.lee.news.sync.RequestQueueManager;
import com.lee.util.LogUtils;

import java.util.List;

/**
 * Fetches the events of each calendar category and stores them under the category's hash.
 */
public class CalendarDataRequest {

    private static final String TAG = LogUtils.makeLogTag("CalendarDataRequest");

    /**
     * Private, as the class has only static methods.
     */
    private CalendarDataRequest() {}

    public static void preload(List<TNConfig.TNCategory> categories) {
        final Context context = NewsApplication.getContext();
        // Every request is queued within this loop, so responses can come back in any order; an
        // empty list queues nothing.
        for (final TNConfig.TNCategory category : categories) {
            final String url = category.getUrl(context);
            LogUtils.LOGD(TAG, "Preloading calendar category " + category.getHashCode() + " - " + url);
            RequestQueueManager.getInstance().add(new BloxSyncBaseRequest(url,
                    new Response.Listener<String>() {
                        @Override
                        public void onResponse(String json) {
                            // A new handler is created for each response, tied to the hash of the
                            // category that made the request.
                            new BloxSectionHandler(context, category.getHashCode()).parseAndApply(json);
                        }
                    }, new Response.ErrorListener() {
                        @Override
                        public void onErrorResponse(VolleyError error) {
                            // Logs the url and the error; the shown code does not retry.
                            LogUtils.LOGE(TAG, "Calendar preload failed: " + url + " - " + error);
                        }
                    }));
        }
    }
}
