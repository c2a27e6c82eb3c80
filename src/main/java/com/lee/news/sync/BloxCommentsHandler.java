/*
 * Turns one item's JSON comments response into a batch of ContentProvider operations. The batch
 * holds a delete of every stored comment whose content_uuid is the item id, followed by one insert
 * per comment in array order. Applied in that order, the batch replaces the item's comments. init
 * points notificationUri at the item's comments directory.
 */
package com.lee.news.sync;

import android.content.ContentProviderOperation;
import android.content.Context;

import com.google.common.collect.Lists;
import com.lee.news.provider.NewsReaderContract.Comments;
import com.lee.news.provider.NewsReaderContract.Content;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.util.ArrayList;

/**
 * Replaces the stored comments of one item with the fetched ones.
 */
public class BloxCommentsHandler extends BloxJsonHandler {

    private final String contentId;

    public BloxCommentsHandler(Context context, String contentId) {
        super(context);
        this.contentId = contentId;
    }

    @Override
    protected void init() {
        notificationUri = Content.buildCommentsDirUri(contentId);
    }

    @Override
    public ArrayList<ContentProviderOperation> parse(String json) throws IOException {
        ArrayList<ContentProviderOperation> batch = Lists.newArrayList();
        try {
            // The array is parsed before the delete is queued, so a response with no "comments"
            // array throws and leaves the stored comments alone.
            JSONArray comments = new JSONObject(json).getJSONArray("comments");
            batch.add(ContentProviderOperation.newDelete(Comments.CONTENT_URI)
                    .withSelection("content_uuid=?", new String[]{contentId})
                    .build());
            for (int i = 0; i < comments.length(); i++) {
                JSONObject comment = comments.getJSONObject(i);
                // Missing text fields become empty strings, and a missing timestamp becomes 0.
                batch.add(ContentProviderOperation.newInsert(Comments.CONTENT_URI)
                        .withValue("content_uuid", contentId)
                        .withValue("username", comment.optString("username"))
                        .withValue("avatar", comment.optString("avatar"))
                        .withValue("body", comment.optString("body"))
                        .withValue("timestamp", comment.optLong("timestamp"))
                        .withValue("created_at", getTime())
                        .build());
            }
        } catch (JSONException e) {
            // JSON errors come out as IOException, the only checked exception that parse declares.
            throw new IOException(e);
        }
        return batch;
    }
}
