/*
 * Handles a response holding one JSON item rather than an array, reusing BloxSectionHandler's
 * operations for it. Without a section hash no link row is written, and parse sets the
 * notification URI to the item's own content URI.
 */
package com.lee.news.sync;

import android.content.ContentProviderOperation;
import android.content.Context;

import com.google.common.collect.Lists;
import com.lee.news.provider.NewsReaderContract.Content;
import com.lee.util.LogUtils;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.util.ArrayList;

/**
 * Stores one item, linking it on top of a section when a section hash is given.
 */
public class BloxSingleItemHandler extends BloxSectionHandler {

    private static final String TAG = LogUtils.makeLogTag("BloxSingleItemHandler");

    public BloxSingleItemHandler(Context context) {
        this(context, null);
    }

    public BloxSingleItemHandler(Context context, String sectionHash) {
        super(context, sectionHash);
    }

    @Override
    protected void init() {
        // With no section there is no section URI to notify, so notificationUri stays unset here
        // and parse fills it from the item id.
        if (sectionHash != null) {
            super.init();
        }
    }

    @Override
    public ArrayList<ContentProviderOperation> parse(String json) throws IOException {
        try {
            JSONObject item = new JSONObject(json);
            ContentProviderOperation.Builder op = mapBloxValuesToOperation(item,
                    ContentProviderOperation.newInsert(Content.CONTENT_URI));
            if (op == null) {
                LogUtils.LOGD(TAG, "item rejected");
                // A rejected item gives an empty batch, not an error.
                return Lists.newArrayList();
            }
            // Unset only when init skipped the parent, that is, when no section hash was given.
            if (notificationUri == null) {
                notificationUri = Content.buildContentUri(item.getString("id"));
            }
            // The newest pushed item goes on top of the section.
            return itemOperations(item, op, getTime());
        } catch (JSONException e) {
            throw new IOException(e);
        }
    }
}
