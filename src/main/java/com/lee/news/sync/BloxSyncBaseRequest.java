/*
 * A Volley string request fixed to GET that delivers the response body as text to the listener.
 * The shorter constructor supplies an error listener that only logs the URL and the error.
 */
package com.lee.news.sync;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.lee.util.LogUtils;

/**
 * A GET request for a Blox feed url that hands the response body to its listener.
 */
public class BloxSyncBaseRequest extends StringRequest {

    private static final String TAG = LogUtils.makeLogTag("BloxSyncBaseRequest");

    public BloxSyncBaseRequest(final String url, Response.Listener<String> listener) {
        // url is declared final so this anonymous error listener can put it in the log message.
        this(url, listener, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                LogUtils.LOGE(TAG, "request failed: " + url + " - " + error);
            }
        });
    }

    public BloxSyncBaseRequest(String url, Response.Listener<String> listener,
            Response.ErrorListener errorListener) {
        super(Request.Method.GET, url, listener, errorListener);
    }
}
